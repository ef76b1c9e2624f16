/*
 * Turns a signed step count from the browser into repeated controller calls, capped at 16 steps.
 * Positive values call disableKiosk once per step and negative ones call resetKiosk once per step.
 * The reply reports AppContext's scaleX.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSArray;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for managing the zoom level of TestNav
 */
public class SetZoomCommand extends JsCallbackTask {
    private static final Logger log = LoggerFactory.getLogger(SetZoomCommand.class);
    
    /**
     * Stays 0 if element 3 is not numeric; then no step is taken and only the scale is reported.
     */
    private int zoomLevel = 0;
     
    public SetZoomCommand(final Browser browser, final ExecutorService pool) {
        super(browser, pool);
    }

    @Override
    public final AgentResult buildResponse() {
        // Determine if zooming in or out
        boolean zoomIn = true;
        if (zoomLevel < 0) {
                // zooming out
                zoomIn = false;
                // The field itself is overwritten with the magnitude, so -5 becomes 5 with zoomIn
                // false.
                zoomLevel = -zoomLevel;
        }
    
        // Cap the number of zoom steps at 16
        if (zoomLevel > 16) {
            // For example, 40 becomes 16 disableKiosk calls, and -40 becomes 16 resetKiosk calls.
            zoomLevel = 16;
        }
        
        final AppContext controller = AppContext.getInstance();
        for (int i = 0; i < zoomLevel; i++) {
            if (zoomIn) {
                controller.disableKiosk();
            } else {
                controller.resetKiosk();
            }
        }
            
        // The scale is read after all steps, so it reflects their combined effect.
        return new AgentResult(true, callbackId, "{\"zoomLevel\": " + AppContext.getInstance().getScaleX() + "}");

    }

    @Override
    public final void parseArguments(final JSArray arguments) {
            // Parsed before the callback fields, so a bad zoom value is only logged and the
            // callback values are still read; fractional values are truncated, so 2.7 becomes 2.
            try {
                    zoomLevel = (int) arguments.get(3).getNumberValue();
            } catch (Exception e) {
                    log.error("Non numeric value sent to SetZoom");
            }
            callbackId = (int) arguments.get(0).getNumberValue();
            successCallback = arguments.get(1).getStringValue();
            errorCallback = arguments.get(2).getStringValue();
    }
}
