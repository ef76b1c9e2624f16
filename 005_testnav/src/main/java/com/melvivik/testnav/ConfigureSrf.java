package com.melvivik.testnav;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSArray;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configure the primary and alternate SRF locations from a JSON string.
 *
 */
public class ConfigureSrf extends ScriptCall {
	private static final Logger LOG = LoggerFactory
			.getLogger(ConfigureSrf.class);
	
	private String configJson;
	
	/**
	 * Default constructor.
	 * @param browser current browser instance
	 * @param executor executor service
	 */
	public ConfigureSrf(Browser browser, ExecutorService executor) {
		super(browser, executor);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.melvivik.testnav.ScriptCall#buildResult()
	 */
	@Override
	public final AgentResult buildResult() {

		// build a hashmap of the SRF keys
		HashMap<String, String> entriesMap = new HashMap<String, String>();

		JsonParser parser = new JsonParser();
		// A malformed string throws here, outside the try below, so parse errors are not turned
		// into a failed result.
		JsonElement elem = parser.parse(configJson);
		JsonObject rootObject = elem.getAsJsonObject();
		
		// Absent keys are stored as null entries, so the map always holds all six keys.
		entriesMap.put("srflinuxprimary", getJsonString(rootObject, "srflinuxprimary"));
		entriesMap.put("srfmacprimary", getJsonString(rootObject, "srfmacprimary"));
		entriesMap.put("srfwinprimary", getJsonString(rootObject, "srfwinprimary"));
		entriesMap.put("srflinuxalternate", getJsonString(rootObject, "srflinuxalternate"));
		entriesMap.put("srfmacalternate", getJsonString(rootObject, "srfmacalternate"));
		entriesMap.put("srfwinalternate", getJsonString(rootObject, "srfwinalternate"));
		
		// Apply the SRF entries to the application context
		try {
			SrfConfigurator srfConfigurator = SrfConfigurator.getInstance();
			srfConfigurator.applySrfConfig(entriesMap, AppController.getInstance().getContext());
		} catch (MessageException ex) {
			LOG.error(
					"Error while configuring SRF call in JS bridge : {}",
					ex.getMessage());
			JsonObject error = new JsonObject();
			error.addProperty("success", "no");
			error.addProperty("code", String.valueOf(ex.getDetail()));
			error.addProperty("msg", ex.getMessage());
			return new AgentResult(false, Integer.valueOf(requestId), error.toString());
		}
		
		// Locations are read back from the context after applying, so the response reflects what
		// was actually stored.
		String primarySRF = null;
		String altSRF = null;
		if (AppController.getInstance().getContext().getSrfSettings().getPrimarySrf() != null)
		{
			primarySRF =
					AppController.getInstance().getContext().getSrfSettings().getPrimarySrf().getLocation();
			// Each backslash is doubled so Windows paths survive inside the JSON string, e.g.
			// C:\srf becomes C:\\srf.
			primarySRF = primarySRF.replaceAll("\\\\", "\\\\\\\\");
		}
		if (AppController.getInstance().getContext().getSrfSettings().getAlternateSrf() != null)
		{
			altSRF =
					AppController.getInstance().getContext().getSrfSettings().getAlternateSrf().getLocation();
			altSRF = altSRF.replaceAll("\\\\", "\\\\\\\\");
		}
		// A missing location is written as the literal text null inside quotes.
		return new AgentResult(true, Integer.valueOf(requestId),
				"{\"success\":\"yes\",\"primarySRF\":\"" + primarySRF + "\",\"altSRF\":\""
						+ altSRF + "\"}");
	}

	/**
	 * Get the string attribute for a key or null if not present.
	 * @param jsonObject object to read from
	 * @param key attribute name
	 * @return attribute value as a string, or null
	 */
	private static String getJsonString(JsonObject jsonObject, String key) {
		String retVal = null;
		// A key mapped to JSON null counts as absent.
		if (jsonObject.get(key) != null && !jsonObject.get(key).isJsonNull())
		{
			retVal = jsonObject.get(key).getAsString();
		}
		return retVal;
	}

	/*
	 * (non-Javadoc)
	 * @see com.melvivik.testnav.ScriptCall#parseArgs(com.teamdev.jxbrowser.chromium.JSArray)
	 */
	@Override
	public final void parseArgs(JSArray args) {
		requestId = (int) args.get(0).getNumberValue();
		successCallback = args.get(1).getStringValue();
		errorCallback = args.get(2).getStringValue();
		
		// A null argument is replaced by an empty object so parsing yields all-null entries
		// instead of failing.
		if (args.get(3).isNull())
		{
			configJson = "{}";
		} else {
			configJson = args.get(3).getStringValue();
		}		
	}
}
