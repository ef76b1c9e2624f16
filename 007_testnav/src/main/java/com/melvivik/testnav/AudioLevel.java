/*
 * Reads a volume level and mute flag from a JavaScript object, clamps them, applies them through
 * the shared application context and reports the resulting state as JSON. readParams must run
 * before buildResult, because buildResult works only on the fields that readParams sets.
 */
package com.melvivik.testnav;

import com.melvivik.testnav.model.AudioState;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioLevel extends BrowserFunction {

    /**
     * The logger.
     */
    private static final Logger LOG = LoggerFactory.getLogger(AudioLevel.class);

    /**
     * Hold the values from the last readParams call; null means the value was not supplied.
     */
    private Integer level = null;
    private Boolean muted = null;

    public AudioLevel(final Browser browser, final ExecutorService service) {
        super(browser, service);
    }

    @Override
    public final AgentResult buildResult() {
        Integer currentLevel = null;
        Boolean currentMute = null;

        if (this.level != null || this.muted != null) {
            // Clamping example: 150 becomes 100, while -5 or 0 becomes 0 and forces muted to true,
            // overriding any supplied flag.
            if (this.level != null && this.level > 100) {
                this.level = 100;
            } else if (this.level != null && this.level <= 0) {
                this.level = 0;
                this.muted = true;
            }

            // A level above zero with no flag counts as unmuted; level is non-null here because
            // the outer check requires one of the two values.
            if (this.muted == null && this.level > 0) {
                this.muted = false;
            }

            final AudioState state = AppContext.getInstance()
                    .setVolume(this.level, this.muted);

            // When setVolume returns null, or nothing was supplied, both JSON fields print as
            // null.
            if (state != null) {
                currentLevel = state.getLevel();
                currentMute = state.getMute();
            }
        }

        return new AgentResult(true, requestId, "{\"level\": " + currentLevel
            + ", \"mutedFlag\": " + currentMute + "}");
    }

    @Override
    public final void readParams(final JsObject input) {
        // Reset first so a value from an earlier call cannot carry over when this input lacks it.
        this.level = null;
        this.muted = null;
        try {
            this.level = ((Number) input.<Object> property("3").get())
                    .intValue();
        } catch (Exception e) {
            // level stays unset when missing or not numeric
        }

        try {
            this.muted = ((Boolean) input.<Object> property("4").get())
                    .booleanValue();
        } catch (Exception e) {
            // muted flag stays unset when missing or not boolean
        }
    }
}
