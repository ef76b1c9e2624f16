// Stand-in for the embedded browser library: a frame without JavaScript engine; it keeps its window object, answers the few scripts the program reads and logs every script.
package com.teamdev.jxbrowser.frame;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;
import com.teamdev.jxbrowser.js.JsPromise;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Frame {

    private static final Logger LOG = LoggerFactory.getLogger("jxbrowser.standin");
    private static final Pattern GET_ITEM = Pattern.compile("window\\.sessionStorage\\.getItem\\('(.*)'\\)");

    private final Browser browser;
    private final WebStorage sessionStorage;
    private final JsObject window = new JsObject();

    public Frame(Browser browser, WebStorage sessionStorage) {
        this.browser = browser;
        this.sessionStorage = sessionStorage;
    }

    @SuppressWarnings("unchecked")
    public <T> T executeJavaScript(String script) {
        LOG.info("exec[{}/main]: {}", browser, script.replaceAll("\\s*[\\r\\n]+\\s*", " "));
        if (script.equals("window")) {
            return (T) window;
        }
        if (script.contains("_native.initialize()")) {
            // the page's engine answers its initialize call with a number once it is ready
            return (T) Double.valueOf(1);
        }
        if (script.startsWith("fetch(")) {
            JsObject result = new JsObject();
            result.putProperty("success", Boolean.TRUE);
            return (T) new JsPromise(result);
        }
        Matcher getItem = GET_ITEM.matcher(script);
        if (getItem.matches()) {
            return (T) sessionStorage.getItem(getItem.group(1));
        }
        return null;
    }

    public boolean isMain() {
        return true;
    }

    public Browser browser() {
        return browser;
    }

    public void loadHtml(String html) {
        browser.navigation().loadHtml(html);
    }

    public WebStorage sessionStorage() {
        return sessionStorage;
    }
}
