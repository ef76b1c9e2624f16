package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IsSrfLocationValid extends BaseBridgeFunction {

    private static final Logger logger = LoggerFactory.getLogger(IsSrfLocationValid.class);
    private String srfPath;

    public IsSrfLocationValid(Browser jxBrowser, ExecutorService threadPool) {
        super(jxBrowser, threadPool);
    }

    /**
     * Reports whether the specified SRF location passes validation.
     */
    @Override
    public final BridgeResponse execute() {
        BridgeResponse response;
        try {
            SrfFile testFile = new SrfFile(this.srfPath, true);
            testFile.validate();
            response = new BridgeResponse(true, this.requestId, "{\"success\":\"yes\"}");
        } catch (SrfException e) {
            response = new BridgeResponse(false, this.requestId, "{\"success\":\"no\"}");
        }

        return response;
    }

    @Override
    public final void readParams(JsObject paramObj) {
        this.srfPath = (String)paramObj.property("3").get();  // path to SRF
    }

}
