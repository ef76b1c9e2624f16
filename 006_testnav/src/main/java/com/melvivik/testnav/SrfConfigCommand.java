/*
 * Sets the primary and alternate SRF locations from a JSON payload sent by the page, then reports
 * both the locations the server's stores now hold and the configured ones. readArgs keeps property
 * "3" as the payload, defaulting to "{}". buildResult copies six per-platform keys into a map and
 * lets SrfLocator resolve them into a primary and an alternate location and apply both to the
 * server. An ErrorCodeException from either SrfLocator step ends the call with a failed result
 * carrying the code and message.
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

public class SrfConfigCommand extends BridgeAction {
  private static final Logger logger = LoggerFactory.getLogger(SrfConfigCommand.class);

  private String payload;

  public SrfConfigCommand(Browser fromBrowser, ExecutorService threadpool) {
    super(fromBrowser, threadpool);
  }

  @Override
  public final AgentResult buildResult() {
    // Keys that are absent or JSON null map to null values, so the map always holds all six keys.
    Map<String, String> map = new HashMap<>();

    JsonParser parser = new JsonParser();
    // Malformed text makes parse throw, and a payload that is not a JSON object makes
    // getAsJsonObject throw. Neither is caught in this method.
    JsonObject json = parser.parse(payload).getAsJsonObject();
    map.put("srflinuxprimary", getSrfValue(json,"srflinuxprimary"));
    map.put("srfmacprimary", getSrfValue(json,"srfmacprimary"));
    map.put("srfwinprimary", getSrfValue(json,"srfwinprimary"));
    map.put("srflinuxalternate", getSrfValue(json,"srflinuxalternate"));
    map.put("srfmacalternate", getSrfValue(json,"srfmacalternate"));
    map.put("srfwinalternate", getSrfValue(json,"srfwinalternate"));

    String configuredPrimarySRF;
    String configuredAltSRF;

    try {
      // A failure here builds an error reply from the code and message, and stops before
      // any store values are read.
      Map srfLocs = SrfLocator.getInstance().resolveSrfLocations(map);
      configuredPrimarySRF = (String)srfLocs.get("srfPrimaryLoc");
      configuredAltSRF = (String)srfLocs.get("srfAlternateLoc");
      SrfLocator.getInstance().configureSrfLocations(AppContext.getInstance().getServer(), configuredPrimarySRF, configuredAltSRF);
    } catch(ErrorCodeException y) {
      logger.error("Error while configuring SRF call in JS bridge : {}", y.getMessage());
      JsonObject errorJson = new JsonObject();
      errorJson.addProperty("success", "no");
      errorJson.addProperty("code", String.valueOf(y.getCode()));
      errorJson.addProperty("msg", y.getMessage());
      return new AgentResult(false, callbackId, errorJson.toString());
    }

    String primarySRF = null, altSRF = null;

    // Store locations are read back after configuration. A null store leaves its field null, and
    // string concatenation then writes it into the reply as "null" in quotes.
    if(AppContext.getInstance().getServer().getResponseFiles().getPrimaryStore() != null) {
      primarySRF = AppContext.getInstance().getServer().getResponseFiles().getPrimaryStore().getLocation();
      // Each backslash is doubled so the path stays valid inside the hand-built JSON string. For
      // example, C:\srf becomes C:\\srf.
      primarySRF = primarySRF.replaceAll("\\\\","\\\\\\\\");
    }
    if(AppContext.getInstance().getServer().getResponseFiles().getAltStore() != null) {
      altSRF = AppContext.getInstance().getServer().getResponseFiles().getAltStore().getLocation();
      altSRF = altSRF.replaceAll("\\\\","\\\\\\\\");
    }
    if(configuredPrimarySRF != null) {
      configuredPrimarySRF = configuredPrimarySRF.replaceAll("\\\\","\\\\\\\\");
    }
    if(configuredAltSRF != null) {
      configuredAltSRF = configuredAltSRF.replaceAll("\\\\","\\\\\\\\");
    }
    String responseJson = "{\"success\":\"yes\",\"primarySRF\":\"" + primarySRF + "\",\"altSRF\":\"" + altSRF + "\",\"configuredPrimarySRF\":\"" + configuredPrimarySRF + "\",\"configuredAltSRF\":\"" + configuredAltSRF + "\"}";
    return new AgentResult(true, callbackId, responseJson);
  }

  private static String getSrfValue(JsonObject json, String key) {
    // Numbers and booleans come back in their text form through getAsString.
    if(json.get(key) != null && !json.get(key).isJsonNull()) {
      return json.get(key).getAsString();
    }
    
    return null;
  }

  @Override
  public final void readArgs(JsObject args) {
    this.payload = (String)args.property("3").orElse("{}");
  }
}
