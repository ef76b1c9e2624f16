/*
 * Handles a zoom request: property "3" holds a number and the optional property "4" holds a mode.
 * With mode "3", the number goes straight to AppContext.zoomTo and its result is returned. Any
 * other mode treats the number as a signed count of steps, then reports the X scale, or the Y
 * scale for mode "2".
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZoomLevel extends BrowserFunction {

    /**
     * The logger.
     */
    private static final Logger LOG = LoggerFactory.getLogger(ZoomLevel.class);

    private double zoomValue = 0.0;
    private String zoomMode = null;

    public ZoomLevel(final Browser browser, final ExecutorService service) {
        super(browser, service);
    }

    @Override
    public final AgentResult buildResult() {
        double zoomLevel;
        if (zoomMode != null && zoomMode.equals("3")) {
            zoomLevel = AppContext.getInstance().zoomTo(zoomValue);
        } else {
            boolean isPos = true;
            if (zoomValue < 0.0) {
                zoomValue = -zoomValue;
                isPos = false;
            }
            // Caps the step count at the length of TestNavBrowser.zoomLevels; if it had 8 entries,
            // -12 would become 12 downward steps, then 8.
            if (zoomValue > TestNavBrowser.zoomLevels.length) {
                zoomValue = TestNavBrowser.zoomLevels.length;
            }
            // Each step calls disableKiosk when the value was positive and resetKiosk when it was
            // negative; a fractional count rounds up, so 2.5 runs three steps.
            for (int i = 0; i < zoomValue; i++) {
                if (isPos) {
                    AppContext.getInstance().disableKiosk();
                } else {
                    AppContext.getInstance().resetKiosk();
                }
            }
            zoomLevel = AppContext.getInstance().getScaleX();
            if (zoomMode != null && zoomMode.equals("2")) {
                zoomLevel = AppContext.getInstance().getScaleY();
            }
        }

        return new AgentResult(true, requestId, "{\"zoomLevel\": " + zoomLevel
            + "}");
    }

    @Override
    public final void readParams(final JsObject input) {
        // A missing or non-numeric value is only logged, so zoomValue keeps its previous value,
        // which starts at 0.0.
        try {
            Object obj = input.<Object> property("3").get();
            zoomValue = ((Number) obj).doubleValue();
        } catch (Exception e) {
            LOG.error("Non numeric value sent to SetZoom");
        }
        if (input.hasProperty("4")) {
            zoomMode = input.<String> property("4").get();
        } else {
            zoomMode = null;
        }
    }
}
