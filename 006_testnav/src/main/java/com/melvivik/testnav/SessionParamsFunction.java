/*
 * Bridge action that receives session parameters as a JSON string and copies eight named fields
 * into a new SystemInfo. It logs the formatted entries and replies with a success payload. Parsing
 * happens in buildResult, so malformed JSON or a non-object value throws there rather than in
 * readArgs.
 */
package com.melvivik.testnav;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionParamsFunction extends BridgeAction {

    private static final Logger LOG = LoggerFactory.getLogger(SessionParamsFunction.class);

    private String sessionJson;

    public SessionParamsFunction(Browser browser, ExecutorService pool) {
        super(browser, pool);
    }

    @Override
    public final AgentResult buildResult() {
        JsonParser parser = new JsonParser();
        JsonObject params = parser.parse(this.sessionJson).getAsJsonObject();
        SystemInfo info = new SystemInfo();
        info.setSessionToken(getStringOrNull(params, "sessionToken"));
        info.setEpatMode(getStringOrNull(params, "epatMode"));
        info.setLoginId(getStringOrNull(params, "loginId"));
        info.setContentUrl(getStringOrNull(params, "contentURL"));
        info.setFormId(getStringOrNull(params, "formId"));
        info.setFirstName(getStringOrNull(params, "firstName"));
        info.setLastName(getStringOrNull(params, "lastName"));
        // This key contains a space, so the JSON sent must use exactly "Customer Id".
        info.setCustomerId(getStringOrNull(params, "Customer Id"));
        LOG.info(info.formatEntries());
        return new AgentResult(true, this.callbackId, "{\"success\":\"yes\"}");
    }

    /**
     * Returns null only for an absent key; for an explicit JSON null or a nested object,
     * getAsString throws instead.
     */
    private static String getStringOrNull(JsonObject jObj, String property) {
        if (jObj.get(property) != null) {
            return jObj.get(property).getAsString();
        } else {
            return null;
        }
    }

    @Override
    public final void readArgs(JsObject argObj) {
        // '3' is the standard first argument
        this.sessionJson = (String) argObj.property("3").get();
    }
}
