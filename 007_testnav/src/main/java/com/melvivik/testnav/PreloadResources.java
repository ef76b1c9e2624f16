/*
 * Turns a comma-separated URL list from the page into one preload batch, logs the URLs, and hands
 * the batch to the server. It returns whatever the server returns.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreloadResources extends AsyncBrowserCommand {
    private static final Logger logger = LoggerFactory.getLogger(PreloadResources.class);
    private String[] urls;

    public PreloadResources(Browser jxBrowser, ExecutorService threadPool) {
        super(jxBrowser, threadPool);
    }

    @Override
    public final AgentResult buildResult() {
        PreloadBatch request = new PreloadBatch(AppContext.getInstance().getServer(), this.requestId);
        StringBuffer message = new StringBuffer();
        message.append("Preload request received for the following URLs : ");
        // This is the index of the final URL, so the loop adds ", " between entries but not after
        // the last one: "a,b" logs "a, b".
        int last = this.urls.length - 1;
        for(int ix = 0; ix < this.urls.length; ix++) {
            AgentEnvelope item = new AgentEnvelope(request, this.urls[ix]);
            // Every URL becomes an envelope tied to the same batch, so the server receives them
            // together under this request id.
            request.addItem(item);
            message.append(this.urls[ix]);
            if (ix != last) message.append(", ");
        }

        logger.debug(message.toString());

        return AppContext.getInstance().getServer().processPreloadBatch(request);
    }

    @Override
    public final void readParams(JsObject paramObj) {
        String urlList = (String)paramObj.property("3").get();  // comma-separated list of URLs
        // Splits on bare commas with no trimming: "a, b" yields "a" and " b", and an empty string
        // yields one empty entry.
        this.urls = urlList.split(",");
    }

}
