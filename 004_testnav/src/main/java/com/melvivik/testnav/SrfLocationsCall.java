package com.melvivik.testnav;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSArray;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for the SrfLocations call from the JS bridge. JS layer expects the following response:
 * { "success":"yes/no",
 *   "primarySRF":"string value",
 *   "altSRF":"string value",
 *   "configuredPrimarySRF":"string value",
 *   "configuredAltSRF":"string value"
 * }
 *
 * The primarySRF and altSRF values indicate the current config values for the primary and alternate
 * SRF locations. The configuredPrimarySRF and configuredAltSRF indicate the new configured values.
 *
 */
public class SrfLocationsCall extends JsCallbackTask {
   
   private static final Logger logger = LoggerFactory.getLogger(SrfLocationsCall.class);
   private String argumentsJson;
   

   /**
    * The JS bridge fills callbackId and the callback names through parseArguments before
    * buildResponse runs.
    */
   public SrfLocationsCall(Browser browser, ExecutorService pool) {
      super(browser, pool);
   }
   
   @Override
   public final AgentResult buildResponse() {
      AgentResult response = null;
      Map<String, String> resultMap = null;
      Map<String, String> argumentsMap = new HashMap<String, String>();
      String configuredPrimaryLocation = null;
      String configuredAltLocation = null;
     
      JsonParser parser = new JsonParser();
      // A null fourth argument was already turned into "{}" by parseArguments, so every key below
      // then maps to null.
      JsonObject argumentsJsonElement = parser.parse(argumentsJson).getAsJsonObject();
      
      // Keys absent from the arguments are stored as null rather than skipped, so all six keys are
      // always present in the map.
      argumentsMap.put("srflinuxprimary", getJsonString(argumentsJsonElement, "srflinuxprimary"));
      argumentsMap.put("srfmacprimary", getJsonString(argumentsJsonElement, "srfmacprimary"));
      argumentsMap.put("srfwinprimary", getJsonString(argumentsJsonElement, "srfwinprimary"));
      argumentsMap.put("srflinuxalternate", getJsonString(argumentsJsonElement, "srflinuxalternate"));
      argumentsMap.put("srfmacalternate", getJsonString(argumentsJsonElement, "srfmacalternate"));
      argumentsMap.put("srfwinalternate", getJsonString(argumentsJsonElement, "srfwinalternate"));
      
      try {
           resultMap = SrfLocator.getInstance().resolveSrfLocations(argumentsMap);
           configuredPrimaryLocation = resultMap.get("srfPrimaryLoc");
           configuredAltLocation = resultMap.get("srfAlternateLoc");
           // Applying happens before the current locations are read below, so primarySRF and
           // altSRF show the settings after this call.
           SrfLocator.getInstance().configureSrfLocations(AppContext.getInstance().getServer(), configuredPrimaryLocation, configuredAltLocation);
      }
      catch (ErrorCodeException e) {
          logger.error("Error while configuring SRF call in JS bridge : {}", e.getMessage());
          JsonObject error = new JsonObject();
          error.addProperty("success", "no");
          error.addProperty("code", String.valueOf(e.getCode()));
          error.addProperty("msg", e.getMessage());
          response = new AgentResult(false, callbackId, error.toString());
          return response;
      }
      
      String primarySrfLocation = null;
      String altSrfLocation = null;
      // A store that is not configured leaves its location null, which is written into the JSON as
      // the text "null" in quotes.
      if (AppContext.getInstance().getServer().getResponseFiles().getPrimaryStore() != null) {
         primarySrfLocation = AppContext.getInstance().getServer().getResponseFiles().getPrimaryStore().getLocation();
         // Escape any backslashes in the path so they don't cause JS parsing problems later
         primarySrfLocation = primarySrfLocation.replaceAll("\\\\", "\\\\\\\\"); // 2 JAVA escapes, then 4 for the RE
      }
      if (AppContext.getInstance().getServer().getResponseFiles().getAltStore() != null) {
         altSrfLocation = AppContext.getInstance().getServer().getResponseFiles().getAltStore().getLocation();
         // Escape any backslashes in the path so they don't cause JS parsing problems later
         altSrfLocation = altSrfLocation.replaceAll("\\\\", "\\\\\\\\"); // 2 JAVA escapes, then 4 for the RE
      }

      if (configuredPrimaryLocation != null) {
         configuredPrimaryLocation = configuredPrimaryLocation.replaceAll("\\\\", "\\\\\\\\"); // 2 JAVA escapes, then 4 for the RE
      }
      if (configuredAltLocation != null) {
         configuredAltLocation = configuredAltLocation.replaceAll("\\\\", "\\\\\\\\"); // 2 JAVA escapes, then 4 for the RE
      }

      // Values are spliced in unescaped apart from backslashes; a double quote in a path would
      // break the JSON.
      String resultString = "{\"success\":\"yes\","
         + "\"primarySRF\":\""+primarySrfLocation+"\","
         + "\"altSRF\":\""+altSrfLocation+"\","
         + "\"configuredPrimarySRF\":\""+configuredPrimaryLocation+"\","
         + "\"configuredAltSRF\":\""+configuredAltLocation+"\""
         + "}";
     
      response = new AgentResult(true, callbackId, resultString);

      return response;
   }

   /**
    * Returns null when the element is absent; getAsString throws if the element is an object or
    * array.
    */
   private static String getJsonString(JsonObject jsonObject, String elementName) {
      String retval = null;
      if (jsonObject.get(elementName) != null) {
         retval = jsonObject.get(elementName).getAsString();
      }
      return retval;
   }

   @Override
   public final void parseArguments(JSArray args) {
      callbackId = (int) args.get(0).getNumberValue();
      successCallback = args.get(1).getStringValue();
      errorCallback = args.get(2).getStringValue();
      
      // A null options argument is treated as an empty JSON object so parsing in buildResponse
      // does not fail.
      if (args.get(3).isNull()) {
         argumentsJson = "{}";
      }
      else {
         argumentsJson = args.get(3).getStringValue();
      }
   }

}
