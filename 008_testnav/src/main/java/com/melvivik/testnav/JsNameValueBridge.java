package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to exchange data between the UI (via javascript) and the TestNav application.
 */
public class JsNameValueBridge extends AsyncBrowserCommand {
    /**
     * Receives a key and value from JavaScript and stores them in the app's data store.
     */
    private static final Logger logger = LoggerFactory.getLogger(JsNameValueBridge.class);
    // key to obtain data value from JS object
    private String dataKey;
    // data value to store
    private String dataValue;

    /**
     * Constructor.
     *
     * @param browser        browser instance associated with this bridge instance
     * @param executorService service that provides threading
     */
    public JsNameValueBridge(Browser browser, ExecutorService executorService) {
        super(browser, executorService);
    }

    @Override
    public final void readParams(JsObject obj) {
        // Arguments are read from properties "3" and "4" of the JS object; a non-string value
        // makes the cast throw.
        dataKey = (String) obj.property("3").get();
        dataValue = (String) obj.property("4").get();
    }

    /**
     * Stores the key and value through the app context's data store and returns its response.
     */
    @Override
    public final AgentResult buildResult() {
        // requestId goes along with the pair so the response can be matched to its JS call.
        return AppContext.getInstance().getServer().fetchFromServer(dataKey, dataValue, requestId);
    }

    @Override
    public final void onResult(AgentResult response) {
       // The response is returned to the page unchanged.
       sendResult(response);
    }
}
