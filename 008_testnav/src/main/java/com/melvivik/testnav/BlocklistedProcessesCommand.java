/*
 * Reports to the page the names of blocklisted processes that AppContext says are running, as a
 * JSON object holding a success flag and an array of names.
 */
package com.melvivik.testnav;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.List;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlocklistedProcessesCommand extends BrowserFunction
{
    private static final Logger logger = LoggerFactory.getLogger(BlocklistedProcessesCommand.class);

    /**
     * Static, so one Gson instance is shared by every instance of this command.
     */
    private static final Gson gson = new Gson();

    public BlocklistedProcessesCommand(Browser browser, ExecutorService executor)
    {
        super(browser, executor);
    }

    @Override
    public final AgentResult buildResult()
    {
        List<String> blocklistedProcessesRunning = AppContext.getInstance().getBlocklistedProcessesRunning();

        JsonObject jobj = new JsonObject();

        JsonArray jprocs = new JsonArray();

        // An empty list gives an empty array, not a failure; e.g. ["a","b"] produces
        // {"success":true,"blocklistedProcessesRunning":["a","b"]}.
        for(String proc : blocklistedProcessesRunning)
        {
            jprocs.add(proc);
        }

        // Unlike the other commands here, success is a JSON boolean rather than a string.
        jobj.addProperty("success", true);
        jobj.add("blocklistedProcessesRunning", jprocs);

        return new AgentResult(true, requestId, gson.toJson(jobj));
    }

    @Override
    public final void readParams(JsObject jsObject)
    {

    }
}
