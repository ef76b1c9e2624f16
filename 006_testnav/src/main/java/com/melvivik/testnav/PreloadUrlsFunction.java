package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes a comma-separated list of URLs and requests that they be preloaded
 */
public class PreloadUrlsFunction extends ResponseBridgeAction {

    private static final Logger LOG = LoggerFactory.getLogger(PreloadUrlsFunction.class);

    private String[] urls;

    public PreloadUrlsFunction(Browser browser, ExecutorService pool) {
        super(browser, pool);
    }

    @Override
    public final AgentResult buildResult() {
        PreloadBatch batch = new PreloadBatch(AppContext.getInstance().getServer(), this.callbackId);
        StringBuffer sb = new StringBuffer();
        sb.append("Preload request received for the following URLs : ");
        // This is the last index, used to leave the trailing separator off the log line.
        int numUrls = urls.length - 1;
        for (int i = 0; i < urls.length; i++) {
            batch.addItem(new AgentEnvelope(batch, urls[i]));
            sb.append(urls[i]);
            if (i != numUrls) {
                sb.append(", ");
            }
        }
        LOG.debug(sb.toString());

        return AppContext.getInstance().getServer().processPreloadBatch(batch);
    }

    @Override
    public final void readArgs(JsObject argObj) {
        // '3', the first param, is the standard first argument
        // But in this case it is a comma-separated list of URLs        
        String urlList = (String) argObj.property("3").get();
        // Entries are not trimmed and empty entries are kept, so "a, b" yields " b". An empty
        // argument gives one empty URL.
        this.urls = urlList.split(",");
    }
}
