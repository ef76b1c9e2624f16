/*
 * Holds the remote base URL, an ordered list of URL rules and the proxy settings. findRule picks
 * the first rule whose pattern matches a URL and falls back to a rule pointing at the base URL,
 * while getProxy prefers a custom proxy over the system one. reset recomputes the system proxy
 * from the base URL, so setBaseUrl has to come first for that step to run.
 */
package com.melvivik.testnav;

import java.net.Proxy;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteConfig {
    private static final Logger LOG = LoggerFactory.getLogger(RemoteConfig.class);
    
    private List rules;
    private String baseUrl;
    private Proxy customProxy;
    private Proxy systemProxy;
    public RemoteConfig()
    {
        rules = new ArrayList();
        baseUrl = null;
        customProxy = null;
        systemProxy = null;
    }

    /**
     * A rule with the same pattern string replaces the old one in its position, keeping its match
     * priority; otherwise the rule is appended and tried last. Example: [a, b] plus a new b gives
     * [a, new b].
     */
    public final void addRule(String s, String s1, String s2)
    {
        UrlRule urlrule = new UrlRule(s, s1, s2);
        int i = rules.size();
        for(int j = 0; j < rules.size(); j++)
            if(urlrule.getPattern().equals(((UrlRule)rules.get(j)).getPattern()))
            {
                rules.remove(j);
                i = j;
                break;
            }

        rules.add(i, urlrule);
    }

    public final void reset()
    {
        if(baseUrl != null)
            systemProxy = NetworkUtils.getProxyForUrl(baseUrl);
        rules.clear();
    }

    public final UrlRule findRule(String s)
    {
        UrlRule urlrule = null;
        for(Iterator iterator = rules.iterator(); iterator.hasNext();)
        {
            UrlRule urlrule1 = (UrlRule)iterator.next();
            String s1;
            if(!(s1 = urlrule1.getPattern()).startsWith("^"))
                s1 = (new StringBuilder("^(")).append(s1).append(")").toString();
            Pattern pattern = Pattern.compile(s1);
            Matcher matcher = pattern.matcher(s);
            if(matcher.find())
            {
                urlrule = urlrule1;
                break;
            }
        }

        // Fallback has an empty pattern and replacement and the current base URL, which may be
        // null.
        if(urlrule == null)
            urlrule = new UrlRule("", baseUrl, "");
        return urlrule;
    }

    public final void setBaseUrl(String s)
    {
        LOG.info("Set base remote URL to : {}", s);
        baseUrl = s;
    }

    public final String getBaseUrl()
    {
        return baseUrl;
    }

    /**
     * A non-null custom proxy always overrides the system proxy.
     */
    public final Proxy getProxy()
    {
        if(customProxy == null)
            return systemProxy;
        else
            return customProxy;
    }

    public final void setCustomProxy(Proxy proxy)
    {
        customProxy = proxy;
    }

    public final Proxy getSystemProxy()
    {
        return systemProxy;
    }

    public final void setSystemProxy(Proxy proxy)
    {
        systemProxy = proxy;
        // Proxy.NO_PROXY has a null address and is logged as NO PROXY; a null proxy is stored and
        // then throws here.
        LOG.info("System level proxy set to {}", proxy.address() != null ? proxy.toString() : "NO PROXY");
    }
}
