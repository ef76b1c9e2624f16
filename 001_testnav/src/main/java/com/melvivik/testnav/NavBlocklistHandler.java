/*
 * Blocks browser navigation to listed hosts or host-and-path patterns. readArgs parses argument
 * "3" as a JSON array of strings and keeps argument "4" as an optional JavaScript callback.
 * respond stores the blocklist with an empty allowlist in the main frame's session storage, then
 * installs checkBlocked for navigation and openPopup for popups. checkBlocked lowercases and
 * parses the URL, then tests its host and path against each entry in list order. The first match
 * goes through block, which notifies the callback and ignores the navigation, while unparseable or
 * unmatched URLs start normally.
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
 * This class accepts a list of URLs which are not allowed to be navigated to
 * from the {@link Browser}.
 */
public class NavBlocklistHandler extends BaseHandler {

    private static final Logger LOG = LoggerFactory.getLogger(NavBlocklistHandler.class);

    private static final Gson GSON = new Gson();
    /**
     * The installed callbacks read this field on each navigation, and readArgs clears and refills
     * it in place.
     */
    private List<String> blocklist = new ArrayList();
    private JsFunction callback;

    public NavBlocklistHandler(Browser browser, ExecutorService exMain) {
        super(browser, exMain);
    }

    @Override
    public final void readArgs(JsObject args) {
        JsonArray array = GSON.fromJson((String) args.property("3").orElse(null), JsonArray.class);
        this.callback = (JsFunction) args.property("4").orElse(null);

        this.blocklist.clear();
        for (int i = 0; i < array.size(); i++) {
            this.blocklist.add(array.get(i).getAsString());
        }
    }

    @Override
    public final HandlerResponse respond() {

        if (this.blocklist != null) {
            LOG.info("Setting navigation blocklist: {}", this.blocklist.toString());

            // clear the allow list
            Frame mainFrame = browser.mainFrame().get();
            // Writing an empty allowlist keeps session storage showing only one mode, mirroring
            // NavAllowlistHandler.
            mainFrame.sessionStorage().putItem("com.melvivik.testnav.app.navAllowlist", GSON.toJson(new ArrayList<String>()));
            mainFrame.sessionStorage().putItem("com.melvivik.testnav.app.navBlocklist", GSON.toJson(blocklist));

            // This replaces any StartNavigationCallback set earlier, such as the allowlist check.
            browser.navigation().set(StartNavigationCallback.class, params -> checkBlocked(params));
            browser.set(OpenPopupCallback.class, (OpenPopupCallback) params -> openPopup(params));
        }

        JsonObject jo = new JsonObject();
        jo.addProperty("success", true);
        return new HandlerResponse(true, this.requestId, GSON.toJson(jo));
    }

    /**
     * block is the single exit for a match: it logs the URL, passes a BlockedUrl to the callback
     * if one was given, and refuses the navigation.
     */
    private StartNavigationCallback.Response block(String url) {
        LOG.info("Blocking URL {} for matching entry on blocklist",url);
        if (callback != null) {
            BlockedUrl nurl = new BlockedUrl(url);
            callback.invokeAsync(null, new Object[]{nurl});
        }
        return StartNavigationCallback.Response.ignore();//dont start navigation
    }

    private StartNavigationCallback.Response checkBlocked(StartNavigationCallback.Params params) {
        String sUrl = params.url().toLowerCase();
        URL curUrl;
        try {
            curUrl = new URI(sUrl).toURL();
        } catch (URISyntaxException | MalformedURLException ex) {
            LOG.warn("msg=\"Encountered malformed URL while checking navigation against forbidden URLs.\", url=\"{}\"",
                    (Object) null);
            // Unlike the allowlist check, a URL that cannot be parsed is allowed to start.
            return StartNavigationCallback.Response.start();
        }
        for (String curBlock : blocklist) {
            // Entries are lowercased on every check, so together with the lowercased URL the
            // comparison ignores case on both sides.
            curBlock = curBlock.toLowerCase();
            // Here "wildcard" means the entry has no slash and so names a host only. For example,
            // "a.test" is host-only, while "a.test/docs" splits into host "a.test" and path
            // "/docs".
            boolean wildcard = curBlock.indexOf("/") == -1;
            String host;
            if (!wildcard) {
                host = curBlock.substring(0, curBlock.indexOf("/"));
            } else {
                host = curBlock;
            }
            if (host.equals(curUrl.getHost())) {
                //domain matches
                if (curBlock.indexOf("*") != -1) {
                    String wildcardPath = curBlock.substring(curBlock.indexOf("/"), curBlock.indexOf("*"));
                    if (curUrl.getPath().length() > wildcardPath.length() && wildcardPath.equals(curUrl.getPath().substring(0, wildcardPath.length()))) {
                        return block(sUrl);
                    }
                } else if (wildcard && curUrl.getPath().equals("/")) {
                    //host-only entry, root path
                    return block(sUrl);
                } else if (wildcard && curUrl.getPath().isEmpty()) {
                    //no path specified
                    return block(sUrl);
                } else if (!wildcard && curUrl.getPath().endsWith("/")) {
                    //URL contains /, but specifies directory without /
                    if (curBlock.substring(curBlock.indexOf("/")).equals(curUrl.getPath().substring(0, curUrl.getPath().length() - 1))
                            || curBlock.substring(curBlock.indexOf("/")).equals(curUrl.getPath())) {
                        // A URL path ending in "/" matches an entry path with or without that
                        // slash, so "a.test/docs" and "a.test/docs/" both block "/docs/".
                        return block(sUrl);
                    }
                } else if (wildcard || curBlock.substring(curBlock.indexOf("/")).equals(curUrl.getPath())) {
                    //host-only entry or path matches
                    return block(sUrl);
                }
            }
        }

        //not blocked, will start
        return StartNavigationCallback.Response.start();
    }

    private OpenPopupCallback.Response openPopup(OpenPopupCallback.Params params) {
        //get the browser to open
        final Browser popup = params.popupBrowser();
        //modfy the browser to use same restrictions, so a window popup can't bypass them
        popup.navigation().set(StartNavigationCallback.class, p -> checkBlocked(p));
        popup.set(OpenPopupCallback.class, (OpenPopupCallback) p -> openPopup(p));
        // The popup gets the same checks before the default JavaFX popup handling opens it.
        return new DefaultOpenPopupCallback().on(params);
    }

}
