/*
 * Carries the outcome of a command back to its caller: a success flag, the callback id of the
 * command, an optional message and optional per-item header maps. toJson turns these into JSON.
 * Headers can be passed whole to the constructor or added one key at a time with putResultHeaders,
 * which creates the map on first use.
 */
package com.melvivik.testnav;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class AgentResult {
    
    /**
     * Defaults to false, so an instance from the no-argument constructor reports failure until
     * setResult is called.
     */
    private boolean result = false;
    private Integer callbackId;
    /**
     * Maps an item key to a map of header name to header value; toJson casts each value to
     * Map<String, String>.
     */
    private Map resultHeaders;
    private String message;
    
    public AgentResult() {

    }
    
    public AgentResult(boolean result, Integer callbackId, String message) {
        this(result, callbackId, message, null);
    }
    
    public AgentResult(boolean result, Integer callbackId, String message, Map resultHeaders) {
        this.result = result;
        this.callbackId = callbackId;
        this.message = message;
        this.resultHeaders = resultHeaders;
    }
    
    /**
     * @return a string form of this object (callbackId is always included, other fields exist conditionally)-- serialized to json.
     */
    public final String toJson(boolean pretty) {
        Gson gson = new Gson();
        final JsonObject o = new JsonObject();
        try {
            o.addProperty("callbackId", callbackId);
            
            // When no headers were given, the itemHeaders member is left out of the JSON entirely.
            if (resultHeaders != null) {
                final JsonArray itemHeaders = new JsonArray();
                // Each key becomes its own single-member object in the array, in the iteration
                // order of the header map; with the HashMap from putResultHeaders that order is
                // unspecified.
                for (String key : (Set<String>) resultHeaders.keySet()) {
                    final JsonObject itemHeader = new JsonObject();
                    final JsonObject headerValues = new JsonObject();
                    Map<String, String> values = (Map<String, String>) resultHeaders.get(key);
                    // Header names are copied into a TreeSet so they come out sorted; for example
                    // {y=2, x=1} under key a becomes {"a":{"x":"1","y":"2"}}.
                    for (String s : new TreeSet<String>(values.keySet())) {
                        headerValues.addProperty(s, values.get(s));
                    }
                    itemHeader.add(key, headerValues);
                    itemHeaders.add(itemHeader);
                }
                o.add("itemHeaders", itemHeaders);
            }
            
            o.addProperty("message", message);
        
            o.addProperty("result", result);
            
            return pretty ? gson.toJson(o) : gson.toJson(o);
        } catch (Exception e) {
            
        }
        // Reached only when building the JSON throws, for instance when a header entry is null or
        // not a map, so callers get an empty string instead of an exception.
        return "";
    }
    
    /**
     * @return command result
     */
    public final boolean isResult() {
        return result;
    }
    
    /**
     * @param result the command result to set
     */
    public final void setResult(boolean result) {
        this.result = result;
    }
    
    /**
     * @param message the message to set
     */
    public final void setMessage(String message) {
        this.message = message;
    }

    /**
     * @return callbackId
     */
    public final Integer getCallbackId() {
        return callbackId;
    }

    /**
     * @param callbackId the callbackId to set
     */
    public final void setCallbackId(Integer callbackId) {
        this.callbackId = callbackId;
    }

    /**
     * Sets the headers for result at index key
     * @param key
     * @param headers
     */
    public final void putResultHeaders(String key, Map headers) {
        // The map is created on the first call; a later call with the same key replaces the
        // earlier headers.
        if (this.resultHeaders == null) {
            this.resultHeaders = new HashMap();
        }
        this.resultHeaders.put(key, headers);
    }

    @Override
    public final int hashCode() {
        // resultHeaders is left out of both hashCode and equals, so two results that differ only
        // in their headers are equal.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((callbackId == null) ? 0 : callbackId.hashCode());
        result = prime * result + ((message == null) ? 0 : message.hashCode());
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
        result = prime * result + (this.result ? 1231 : 1237);
        return result;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        AgentResult other = (AgentResult) obj;
        if (callbackId == null) {
            if (other.callbackId != null) {
                return false;
            }
        } else if (!callbackId.equals(other.callbackId)) {
            return false;
        }
        if (message == null) {
            if (other.message != null) {
                return false;
            }
        } else if (!message.equals(other.message)) {
            return false;
        }
        if (this.result != other.result) {
            return false;
        }
        return true;
    }

    @Override
    public final String toString() {
        // The message is not part of this text.
        return "AgentResult [result=" + result + ", callbackId=" + callbackId + ", resultHeaders=" + resultHeaders + "]";
    }
    
}
