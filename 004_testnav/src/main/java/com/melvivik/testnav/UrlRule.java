/*
 * Holds a URL pattern, a base URL and a replacement string with no setters, compared by value;
 * RemoteConfig matches the pattern and hands the rule back.
 */
package com.melvivik.testnav;

public final class UrlRule {
    private String pattern;
    private String baseUrl;
    private String replacement;
    public UrlRule(String s, String s1, String s2)
    {
        pattern = s;
        baseUrl = s1;
        // Null or the literal text "null" becomes empty and anything else is trimmed, e.g. " /v2 "
        // becomes "/v2", so getReplacement never returns null.
        replacement = s2 == null || s2.equals("null") ? "" : s2.trim();
    }

    public final String getPattern()
    {
        return pattern;
    }

    public final String getBaseUrl()
    {
        return baseUrl;
    }

    public final String getReplacement()
    {
        return replacement;
    }

    /**
     * Hash and equals cover all three fields, so rules with the same pattern but different targets
     * differ.
     */
    public final int hashCode()
    {
        int i = 1;
        i = 31 * i + (replacement != null ? replacement.hashCode() : 0);
        i = 31 * i + (baseUrl != null ? baseUrl.hashCode() : 0);
        i = 31 * i + (pattern != null ? pattern.hashCode() : 0);
        return i;
    }

    public final boolean equals(Object obj)
    {
        if(this == obj)
            return true;
        if(obj == null)
            return false;
        if(getClass() != obj.getClass())
            return false;
        UrlRule urlrule = (UrlRule)obj;
        if(replacement == null)
        {
            if(urlrule.replacement != null)
                return false;
        } else
        if(!replacement.equals(urlrule.replacement))
            return false;
        if(baseUrl == null)
        {
            if(urlrule.baseUrl != null)
                return false;
        } else
        if(!baseUrl.equals(urlrule.baseUrl))
            return false;
        if(pattern == null)
        {
            if(urlrule.pattern != null)
                return false;
        } else
        if(!pattern.equals(urlrule.pattern))
            return false;
        return true;
    }
}
