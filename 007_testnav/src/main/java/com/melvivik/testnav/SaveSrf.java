package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Saves the named data to an SRF at the given path, optionally encrypted with the given key.
 */
public class SaveSrf extends AsyncBrowserCommand {

    private static final Logger logger = LoggerFactory.getLogger(SaveSrf.class);
    private String srfPath;
    private String srfName;
    private String srfKey;

    public SaveSrf(Browser jxBrowser, ExecutorService threadPool) {
        super(jxBrowser, threadPool);
    }

    @Override
    public final AgentResult buildResult() {
        return AppContext.getInstance().getServer().saveResponseFile(
                this.srfPath,  // path to SRF file
                this.srfName,  // name of whatever's stored in SRF
                this.srfKey,  // encryption key for an SRF if necessary
                this.requestId
        );
    }

    @Override
    public final void readParams(JsObject paramObj) {
        this.srfPath = (String)paramObj.property("3").get();
        this.srfName = (String)paramObj.property("4").get();  // name of whatever's stored in SRF
        // Unlike in LoadSrf, slot "5" is required here: get() throws when it is absent, so callers
        // must always pass a key slot.
        this.srfKey = (String)paramObj.property("5").get();  // encryption key for an SRF if necessary
    }

}
