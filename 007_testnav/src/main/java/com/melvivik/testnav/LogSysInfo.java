/*
 * Parses a session JSON string from the page and copies selected fields into a SystemInfo. It
 * writes the formatted entries to the info log, then replies with success.
 */
package com.melvivik.testnav;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogSysInfo extends BrowserFunction {

    private static final Logger logger = LoggerFactory.getLogger(LogSysInfo.class);
    private String sessionJson;

    public LogSysInfo(Browser jxBrowser, ExecutorService threadPool) {
        super(jxBrowser, threadPool);
    }

    /**
     * Logs session information to the system log.
     */
    @Override
    public final AgentResult buildResult() {
        JsonParser parser = new JsonParser();
        // The string must be a JSON object; a malformed string or a non-object makes Gson throw
        // here, so no result is built.
        JsonObject json = parser.parse(this.sessionJson).getAsJsonObject();

        SystemInfo session = new SystemInfo();

        session.setSessionToken(getJsonString(json, "sessionToken"));
        session.setEpatMode(getJsonString(json, "epatMode"));
        session.setLoginId(getJsonString(json, "loginId"));
        session.setContentUrl(getJsonString(json, "contentURL"));
        session.setFormId(getJsonString(json, "formId"));
        session.setFirstName(getJsonString(json, "firstName"));
        session.setLastName(getJsonString(json, "lastName"));
        // The key is "Customer Id" with the space, unlike the camel-case keys above it.
        session.setCustomerId(getJsonString(json, "Customer Id"));

        logger.info(session.formatEntries());

        return new AgentResult(true, this.requestId, "{\"success\":\"yes\"}");
    }

    private static String getJsonString(JsonObject json, String field)
    {
        // Absent keys give null, so missing fields stay unset. Present values are read with
        // getAsString, which turns a number such as 42 into "42".
        if (json.get(field) != null)
        {
            return json.get(field).getAsString();
        }
        else
        {
            return null;
        }
    }

    @Override
    public final void readParams(JsObject paramObj) {
        // Property "3" carries the whole session as a JSON string, not as an object.
        this.sessionJson = (String)paramObj.property("3").get();
    }

}
