/*
 * Reads six platform-specific primary and alternate locations from JSON sent by the page.
 * SrfLocator resolves them to one primary and one alternate location and applies those to the
 * server. The reply reports both the server's current response-file store locations and the
 * resolved ones. An ErrorCodeException from resolving or configuring ends the call with a failure
 * result that carries its code and message.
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

public class ConfigureSrf extends BrowserFunction {

  private static final Logger logger = LoggerFactory.getLogger(ConfigureSrf.class);

  private String srfConfigJson;

  public ConfigureSrf(Browser browser, ExecutorService executorService) {
    super(browser, executorService);
  }

  @Override
  public final AgentResult buildResult() {
	// A key that is missing or JSON null maps to a null value, so the map holds all six keys
	// either way.
	Map locations = new HashMap();
    JsonParser parser = new JsonParser();
    JsonObject jobj = parser.parse(srfConfigJson).getAsJsonObject();
    locations.put("srflinuxprimary", getStringOrNull(jobj, "srflinuxprimary"));
    locations.put("srfmacprimary", getStringOrNull(jobj, "srfmacprimary"));
    locations.put("srfwinprimary", getStringOrNull(jobj, "srfwinprimary"));
    locations.put("srflinuxalternate", getStringOrNull(jobj, "srflinuxalternate"));
    locations.put("srfmacalternate", getStringOrNull(jobj, "srfmacalternate"));
    locations.put("srfwinalternate", getStringOrNull(jobj, "srfwinalternate"));

    String msg;
    String primaryLoc;
    String alternateLoc;
    try {
      // The resolver's returned map replaces the input map, and only its srfPrimaryLoc and
      // srfAlternateLoc entries are read; either may be null.
      locations = SrfLocator.getInstance().resolveSrfLocations(locations);
      primaryLoc = (String)locations.get("srfPrimaryLoc");
      alternateLoc = (String)locations.get("srfAlternateLoc");
      SrfLocator.getInstance().configureSrfLocations(AppContext.getInstance().getServer(), primaryLoc, alternateLoc);
    }
    catch (ErrorCodeException ex) {
      logger.error("Error while configuring SRF call in JS bridge : {}", ex.getMessage());
      JsonObject error = new JsonObject();
      error.addProperty("success", "no");
      error.addProperty("code", String.valueOf(ex.getCode()));
      error.addProperty("msg", ex.getMessage());
      return new AgentResult(false, Integer.valueOf(requestId), error.toString());
    }

    String primarySrf = null;
    String altSrf = null;
    // These are read after configureSrfLocations, so they report the stores as they stand once
    // configuration has run; a store that is absent leaves its value null.
    if (AppContext.getInstance().getServer().getResponseFiles().getPrimaryStore() != null) {
      String path = AppContext.getInstance().getServer().getResponseFiles().getPrimaryStore().getLocation();
      // Each backslash is doubled so that a Windows path such as C:\srf becomes C:\\srf and stays
      // a valid JSON string once it is concatenated below.
      primarySrf = path.replaceAll("\\\\", "\\\\\\\\");
    }

    if (AppContext.getInstance().getServer().getResponseFiles().getAltStore() != null) {
      String path = AppContext.getInstance().getServer().getResponseFiles().getAltStore().getLocation();
      altSrf = path.replaceAll("\\\\", "\\\\\\\\");
    }

    String configuredPrimarySrfLocation = null;
    String configuredAltSrfLocation = null;
    if (primaryLoc != null) {
      configuredPrimarySrfLocation = primaryLoc.replaceAll("\\\\", "\\\\\\\\");
    }
    if (alternateLoc != null) {
    	configuredAltSrfLocation = alternateLoc.replaceAll("\\\\", "\\\\\\\\");
    }

    // Null values are concatenated inside quotes, so a missing location appears as the string
    // "null" rather than as JSON null.
    msg = "{\"success\":\"yes\",\"primarySRF\":\"" + primarySrf + "\",\"altSRF\":\"" + altSrf + "\",\"configuredPrimarySRF\":\"" + configuredPrimarySrfLocation + "\",\"configuredAltSRF\":\"" + configuredAltSrfLocation + "\"}";
    return new AgentResult(true, Integer.valueOf(requestId), msg);
  }

  private static String getStringOrNull(JsonObject jobj, String key) {
    // Returns null both when the key is absent and when it holds JSON null.
    if (jobj.get(key) != null && !jobj.get(key).isJsonNull()) {
      return jobj.get(key).getAsString();
    }
    return null;
  }

  @Override
  public final void readParams(JsObject params) {
	  // A missing property falls back to "{}", which gives six null locations.
	  this.srfConfigJson = (String)params.property("3").orElse("{}");
  }
}
