package com.melvivik.testnav;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Encapsulation of an agent command result that tracks a result and additional
 * optional data.
 */
public final class AgentResult {
	
	/**
	 * Boolean indicating success. Initialized to false until explicitly set.
	 */
	private boolean result = false;
	
	/**
	 * Identifies the specific command call that issued the request.
	 */
	private Integer callbackId;
	
	private String message;

        /**
         * Optional Map of per-item headers keyed by item, such as the results
         * of a preload.
         */
        private Map resultHeaders;
	
	/**
	 * Leaves result false and callbackId, message and headers null until set.
	 */
	public AgentResult () {
		/* noop */
	}
	
	public AgentResult (boolean result, Integer callbackId, String message) {
            this(result, callbackId, message, null);
        }
        
    public AgentResult (boolean result, Integer callbackId, String message, Map resultHeaders) {
        this.result = result;
        this.callbackId = callbackId;
        this.message = message;
        this.resultHeaders = resultHeaders;
    }
	
	/**
	 * Construct a JSON string from this result. Returns an empty string if
	 * the conversion fails.
	 */
	public final String toJson(boolean htmlEscaped)
	{
		Gson gson = new Gson();
		JsonObject jo = new JsonObject();
		try 
                {
                    jo.addProperty("callbackId", callbackId);
                    /*
                    * Add the per-item headers, sorted by header name, when present
                    */
                    if( resultHeaders != null ) {
                        JsonArray itemHeaders = new JsonArray();
                        // Items follow the outer map's own iteration order, which is unordered
                        // when the map came from addItemHeaders. Each item becomes a one-key
                        // object, e.g. [{"a.js":{"Content-Type":"text/javascript"}}].
                        for( Object mKey : resultHeaders.keySet() )
                        {
                            JsonObject headerObj = new JsonObject();
                            JsonObject singleHeader = new JsonObject();
                            // Each value must be a Map of String names to String values. A null or
                            // differently typed value throws, and the whole call returns "".
                            Map hMap = (Map) resultHeaders.get(mKey);
                            // Sorting header names keeps the JSON identical for identical headers
                            // whatever the map order.
                            TreeSet keys = new TreeSet();
                            for( Object hKey : hMap.keySet() )
                                    keys.add(hKey);
                            for( Object hKey : keys )
                                    singleHeader.addProperty((String)hKey, (String)hMap.get(hKey));
                            headerObj.add((String)mKey, singleHeader);
                            itemHeaders.add(headerObj);
                        }
                        jo.add("itemHeaders", itemHeaders);
                    }
                    jo.addProperty("message", message);
                    jo.addProperty("result", result);
                    return gson.toJson(jo);
		} catch (Exception e) {
			// Any failure yields an empty string, never partial JSON, so callers must check for
			// it.
			return "";
		}
	}

	public final boolean getResult() {
		return result;
	}

	public final void setResult(boolean result) {
		this.result = result;
	}

	public final void setMessage(String message) {
		this.message = message;
	}

	public final Integer getCallbackId() {
		return callbackId;
	}

	public final void setCallbackId(Integer callbackId) {
		this.callbackId = callbackId;
	}
	
        /**
         * Associates a map of headers with an item key, creating the result
         * headers map on first use.
         */
        public final void addItemHeaders( String itemKey, Map itemHeaders ) {
            if( this.resultHeaders == null )
                resultHeaders = new HashMap();
            // A repeated item key replaces the headers stored for it earlier.
            resultHeaders.put(itemKey, itemHeaders);
        }

	@Override
	public final int hashCode() {
		final int prime = 31;
		int result1 = 1;
		// resultHeaders is left out of hashCode and equals, so results that differ only in headers
		// compare equal. 1231 and 1237 match Boolean.hashCode for true and false.
		result1 = prime * result1 + ((callbackId == null) ? 0 : callbackId.hashCode());
		result1 = prime * result1 + ((message == null) ? 0 : message.hashCode());
		result1 = prime * result1 + (result ? 1231 : 1237);
		return result1;
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AgentResult other = (AgentResult) obj;
		if (callbackId == null) {
			if (other.callbackId != null)
				return false;
		} else if (!callbackId.equals(other.callbackId))
			return false;
		if (message == null) {
			if (other.message != null)
				return false;
		} else if (!message.equals(other.message))
			return false;
		if (result != other.result)
			return false;
		return true;
	}

	@Override
	public final String toString() 
	{
		// message is not included in this text.
		return "AgentResult [result=" + result + ", callbackId=" + callbackId + ", resultHeaders=" + resultHeaders + "]";
	}

}
