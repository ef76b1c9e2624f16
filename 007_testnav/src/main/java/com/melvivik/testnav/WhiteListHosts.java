package com.melvivik.testnav;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Bridge function to execute in order to get the white list per the
 * hostnames in the calling page.
 */
public class WhiteListHosts extends BrowserFunction {

    /**
     * The Logger.
     */
    private static final Logger LOG = LoggerFactory.getLogger(WhiteListHosts.class);
    /**
     * The Gson object through which JSon responses are constructed.
     */
    private static final Gson GSON = new Gson();
    /**
     * The list of white listed hosts.
     */
    private String whiteList;

    /**
     * Constructor.
     * @param instance The Browser.
     * @param threadPool The ExecutorService.
     */
    public WhiteListHosts(final Browser instance,
            final ExecutorService threadPool) {
        super(instance, threadPool);
    }

    @Override
    public final AgentResult buildResult() {
        // This reply is returned on success. A resolution failure replaces it with a failure
        // reply, although the whitelist has already been set.
        final AgentResult response = AppContext.getInstance().getServer()
                .setWhitelist(whiteList, requestId);

        // Refresh the hostname list.
        AppContext.getInstance().runStartupTasks();
        
        // Resolution blocks the bridge call for up to 60 seconds. A timeout or any other failure
        // returns success false.
        if (RuntimeEnvironment.isResolveHostnames()) {
            try {
                // Resolve the addresses for the hostnames:
                AppContext.getInstance().startHostnameResolution().get(
                        60L, TimeUnit.SECONDS);
            } catch (Exception e) {
                LOG.error("msg=\"An error occurred while resolving hostnames for white list entries.\"", e);
                final JsonObject jso = new JsonObject();
                jso.addProperty("success", false);
                return new AgentResult(false, requestId, GSON.toJson(jso));
            }
        }
        
        return response;
    }

    @Override
    public final void readParams(final JsObject input) {
        // Property "3" must be present; get() throws when it is absent.
        whiteList = input.<String> property("3").get();
    }
}
