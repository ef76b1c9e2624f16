package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PostToServer extends AsyncBrowserCommand {

    private static final Logger logger = LoggerFactory.getLogger(PostToServer.class);
    private String srfSource;
    private String srfTarget;
    private String backupPath;

    public PostToServer(Browser jxBrowser, ExecutorService threadPool) {
        super(jxBrowser, threadPool);
    }

    @Override
    public final AgentResult buildResult() {
        // The two paths and the request id are forwarded unchanged; backupPath may be null.
        return AppContext.getInstance().getServer().postToServer(
                this.srfSource,  // (path to) SRF that contains request data
                this.srfTarget,  // either data/SRF key for data posts or () to save SRF
                this.requestId,
                        this.backupPath);
    }

    @Override
    public final void readParams(JsObject paramObj) {
        this.srfSource = (String)paramObj.property("3").get();  // path to SRF
        this.srfTarget = (String)paramObj.property("4").get();  // either key or zero-length string for SRF save
        // Slot "5" is optional and becomes null when absent, unlike slots "3" and "4", whose get()
        // throws.
        this.backupPath = (String)paramObj.property("5").orElse(null);
    }

}
