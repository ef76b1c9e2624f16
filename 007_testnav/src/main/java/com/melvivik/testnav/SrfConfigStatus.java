/*
 * Reads a JSON object of per-platform SRF paths from JavaScript and has SrfLocator resolve it to a
 * primary and an alternate location, which it then applies to the server. It replies with both the
 * server's current store locations and the resolved ones. An ErrorCodeException instead yields a
 * failure reply with its code and message. readParams must run first, since buildResult parses the
 * srfJson it stores.
 */
package com.melvivik.testnav;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SrfConfigStatus extends BrowserFunction {
	
	/**
     * The logger.
     */
    private static final Logger LOG = LoggerFactory.getLogger(SrfConfigStatus.class);

    private String srfJson;

    public SrfConfigStatus(final Browser browser,
            final ExecutorService service) {
        super(browser, service);
    }

    @Override
    public final AgentResult buildResult() {
    	
    	HashMap<String,String> srfMap = new HashMap<String, String>();
		final JsonParser parser = new JsonParser();
		// A missing input arrives from readParams as "{}", which parses to an empty object;
		// getAsJsonObject throws if the text is valid JSON but not an object.
		final JsonObject configObj = parser.parse(srfJson).getAsJsonObject();
		
		// All six keys are always put, with null for any that are absent or JSON null.
		srfMap.put("srflinuxprimary",getStringOrNull(configObj, "srflinuxprimary"));
		srfMap.put("srfmacprimary",getStringOrNull(configObj, "srfmacprimary"));
		srfMap.put("srfwinprimary",getStringOrNull(configObj, "srfwinprimary"));
		srfMap.put("srflinuxalternate", getStringOrNull(configObj, "srflinuxalternate"));
		srfMap.put("srfmacalternate", getStringOrNull(configObj, "srfmacalternate"));
		srfMap.put("srfwinalternate",getStringOrNull(configObj, "srfwinalternate"));
		
		String srfPrimaryLoc = null;
		String srfAlternateLoc = null;
		
		try {
            final Map<String,String> srfLocations = SrfLocator.getInstance().resolveSrfLocations(srfMap);
            srfPrimaryLoc = srfLocations.get("srfPrimaryLoc");
            srfAlternateLoc = srfLocations.get("srfAlternateLoc");
            
            SrfLocator.getInstance().configureSrfLocations(AppContext.getInstance().getServer(), srfPrimaryLoc, srfAlternateLoc);
            
		} catch (ErrorCodeException srfEx) {
            LOG.error("Error while configuring SRF call in JS bridge : {}", srfEx.getMessage());
			JsonObject error = new JsonObject();
			error.addProperty("success", "no");
			error.addProperty("code", String.valueOf(srfEx.getCode()));
			error.addProperty("msg", srfEx.getMessage());
			return new AgentResult(false, requestId, error.toString());
		}
		
		String primarySRF = null;
		String altSRF = null;
		
		// Read after the configure step, so this reports the stores as they stand once it
		// returned; a null store leaves the value null.
		if(AppContext.getInstance().getServer().getResponseFiles().getPrimaryStore() != null){
			primarySRF = AppContext.getInstance().getServer().getResponseFiles().getPrimaryStore().getLocation();
			// Doubles each backslash so the path fits inside a JSON string literal; for example
			// C:\srf becomes C:\\srf.
			primarySRF = primarySRF.replaceAll("\\\\", "\\\\\\\\");
		}
		if(AppContext.getInstance().getServer().getResponseFiles().getAltStore() != null){
			altSRF = AppContext.getInstance().getServer().getResponseFiles().getAltStore().getLocation();
			altSRF = altSRF.replaceAll("\\\\", "\\\\\\\\");
		}
		
		if(srfPrimaryLoc != null){
			srfPrimaryLoc = srfPrimaryLoc.replaceAll("\\\\", "\\\\\\\\");
		}
		if(srfAlternateLoc != null){
			srfAlternateLoc = srfAlternateLoc.replaceAll("\\\\", "\\\\\\\\");
		}
		
        // A null value becomes the text null inside quotes, e.g. "altSRF":"null", not a JSON null.
        final String json = "{\"success\":\"yes\",\"primarySRF\":\"" + primarySRF +
    			"\",\"altSRF\":\"" + altSRF + "\",\"configuredPrimarySRF\":\"" + srfPrimaryLoc +
    			"\",\"configuredAltSRF\":\"" + srfAlternateLoc + "\"}";
    	return new AgentResult(true, requestId, json);

    }
    
    /**
     * Returns null both for an absent key and for a JSON null; otherwise getAsString gives the
     * string form, so the number 5 comes back as "5".
     */
    private static String getStringOrNull(JsonObject obj, String key) {
        if(obj.get(key) != null && !obj.get(key).isJsonNull()) {
        	return obj.get(key).getAsString();
        } else {
        	return null;
        }
    }

    
	@Override
    public final void readParams(final JsObject input) {
    	srfJson = input.<String> property("3").<String>orElse("{}");
    }

}
