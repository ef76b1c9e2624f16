/*
 * Restricts browser navigation to a list of host names. readArgs parses argument "3" as a JSON
 * array of strings and keeps argument "4" as an optional JavaScript callback. respond writes the
 * allowlist and an empty blocklist to the main frame's session storage, then installs checkAllowed
 * as the navigation callback and openPopup as the popup callback. checkAllowed lets a navigation
 * start if the list is empty or if the URL's host equals an entry, ignoring case. Otherwise it
 * passes a BlockedUrl to the callback and ignores the navigation, and openPopup wires each popup
 * the same way at any depth.
 */
package com.melvivik.testnav;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.callback.OpenPopupCallback;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.js.JsFunction;
import com.teamdev.jxbrowser.js.JsObject;
import com.teamdev.jxbrowser.navigation.callback.StartNavigationCallback;
import com.teamdev.jxbrowser.view.javafx.callback.DefaultOpenPopupCallback;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class accepts a list of hosts which are allowed
 * to be navigated to from the {@link Browser}.
 */
public class NavAllowlistHandler extends BaseHandler {

    private static final Logger LOG = LoggerFactory.getLogger(NavAllowlistHandler.class);

    private static final Gson GSON = new Gson();
    /**
     * The installed callbacks read this field on every navigation, and readArgs clears and refills
     * it in place, so a later readArgs on the same instance changes what those callbacks allow.
     */
    private List<String> allowlist = new ArrayList();
    private JsFunction callback;

    public NavAllowlistHandler(Browser browser, ExecutorService exMain) {
        super(browser, exMain);
    }

    @Override
    public final void readArgs(JsObject args) {
        // Argument "3" is a string holding a JSON array such as ["a.test","b.test"], and each
        // element is read with getAsString.
        JsonArray array = GSON.fromJson((String) args.property("3").orElse(null),JsonArray.class);
        this.callback = (JsFunction) args.property("4").orElse(null);

        this.allowlist.clear();
        for (int i = 0; i < array.size(); i++)
            this.allowlist.add(array.get(i).getAsString());
    }

    @Override
    public final HandlerResponse respond() {
        if (this.allowlist != null) {
            LOG.info("Setting navigation allowlist: {}", this.allowlist.toString());

            // clear the block list
            Frame mainFrame = browser.mainFrame().get();
            mainFrame.sessionStorage().putItem("com.melvivik.testnav.app.navAllowlist", GSON.toJson(allowlist));
            // Writing an empty blocklist keeps session storage showing only one mode; setting an
            // allowlist drops any blocklist stored earlier.
            mainFrame.sessionStorage().putItem("com.melvivik.testnav.app.navBlocklist", GSON.toJson(new ArrayList<String>()));

            // This replaces any StartNavigationCallback installed before, including the one set by
            // NavBlocklistHandler.
            browser.navigation().set(StartNavigationCallback.class, params -> checkAllowed(params));
            browser.set(OpenPopupCallback.class, (OpenPopupCallback) params -> openPopup(params));
        }

        JsonObject jo = new JsonObject();
        jo.addProperty("success", true);

        return new HandlerResponse(true, this.requestId, GSON.toJson(jo));
    }

    private StartNavigationCallback.Response checkAllowed(StartNavigationCallback.Params params) {
        if (allowlist.isEmpty()) {
            return StartNavigationCallback.Response.start(); //if allowlist is empty, let all through
        }

        URL curUrl = null;
        try {
            curUrl = new URI(params.url().toLowerCase()).toURL();
        } catch (MalformedURLException | URISyntaxException ex) {
            LOG.warn("msg=\"Encountered malformed URL while checking navigation against permitted domains.\", url=\"{}\"",
                    (Object) null);
        }

        // A URL that fails to parse leaves curUrl null and falls through to being blocked. toURL
        // also fails for schemes with no URL handler.
        if (curUrl != null) {
            for (String curAllowed : allowlist) {
                if (curAllowed.equalsIgnoreCase(curUrl.getHost()))
                {
                    return StartNavigationCallback.Response.start();
                }
            }
        }

        //if not in allowlist
        LOG.info("Blocking URL {} for not matching entry on allowlist",params.url().toLowerCase());
        if (callback != null) {
            BlockedUrl nurl = new BlockedUrl(params.url().toLowerCase());
            // invokeAsync does not wait for the JavaScript callback. The navigation is ignored
            // whether or not a callback was supplied.
            callback.invokeAsync(null, new Object[]{nurl});
        }
        return StartNavigationCallback.Response.ignore();//dont start navigation
    }

    private OpenPopupCallback.Response openPopup(OpenPopupCallback.Params params) {
        //get the browser to open
        final Browser popup = params.popupBrowser();
        //modfy the browser to use same restrictions, so a window popup can't bypass them
        popup.navigation().set(StartNavigationCallback.class, p -> checkAllowed(p));
        popup.set(OpenPopupCallback.class, (OpenPopupCallback) p -> openPopup(p));
        // Once the popup carries the same checks, the popup itself is opened by the default JavaFX
        // popup handling.
        return new DefaultOpenPopupCallback().on(params);
    }

}
