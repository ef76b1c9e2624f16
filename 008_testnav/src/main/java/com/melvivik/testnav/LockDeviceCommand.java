/*
 * Locks or unlocks the device for the jx_lockDesktop call and reports the outcome as JSON.
 * readParams stores the mode, and buildResult picks lockDevice for mode 1 and unlockDevice
 * otherwise. buildResult also sends any non-null result itself as well as returning it. On Windows
 * both paths also manage the text suggestions setting: locking turns it off when it is enabled and
 * not allowed, and records that in a static flag so that a later unlock, from any instance, turns
 * it back on.
 */
package com.melvivik.testnav;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of the jx_lockDesktop API call.
 */
public class LockDeviceCommand extends AsyncBrowserCommand {
    private static final Logger logger = LoggerFactory.getLogger(LockDeviceCommand.class);
    private static final Gson gson = new Gson();

    // Flag to indicate change to "Get Text Suggestions" setting, so it gets changed back
    private static boolean textSuggestionsChanged = false;
	
	/**
	 * 1 selects locking; any other number, including the default 0, selects unlocking.
	 */
	private int lockMode = 0;

	public LockDeviceCommand(Browser browser, ExecutorService executor) {
		super(browser, executor);
	}
	

	@Override
	public AgentResult buildResult() {
		AgentResult rv = null;
		if (this.lockMode == 1) {
			rv = this.lockDevice();			
		} else {
			rv = this.unlockDevice();
		}
		
		// unlockDevice returns null when stopLockdown reports false, and in that case nothing is
		// sent.
		if (rv != null) {
			sendResult(rv);
		}
		
		return rv;
	}

	@Override
	public void readParams(JsObject jso) {
		this.lockMode = ((Number)jso.property("3").get()).intValue();
	}
	
	/**
	 * Apply the lock
	 * 
	 * @return
	 */
	private AgentResult lockDevice() {
	    AppContext aCtx = AppContext.getInstance();
        // Focus is read before any lockdown change, so the response reports the state at the time
        // of the call.
        boolean isFocused = aCtx.testNav.hasFocus();
        int errorcode = 0;
        int errorcodeSuggestions = 0;
        JsonObject jsonWindowsTextSuggestions = null;
        boolean textSuggestionsEnabledBefore = false;
        boolean textSuggestionsEnabledAfter = false;
        if (RuntimeEnvironment.isWindows()) {
            // Mac doesn't have "Get Text Suggestions" setting, so skipping
            textSuggestionsChanged = false; 
            try {
                textSuggestionsEnabledBefore = AppContext.getInstance().isTextSuggestionsEnabled(); // get text suggestions setting
                textSuggestionsEnabledAfter = textSuggestionsEnabledBefore;
                // The setting is disabled only when it is currently enabled and the environment
                // disallows it; otherwise the before and after values stay equal. Because the flag
                // is cleared first, a lock that changes nothing leaves unlock with nothing to
                // restore.
                if (textSuggestionsEnabledBefore && !RuntimeEnvironment.isTextSuggestionsAllowed()) { // if enabled and should disable
                    AppContext.getInstance().setTextSuggestionsEnabled(false); // disable
                    textSuggestionsEnabledAfter = false;
                    textSuggestionsChanged = true; // set flag for re-enabling
                }
            } catch (AppFailure e) {
                logger.error("msg=\"Error occurred while checking or modifying Windows text suggestions setting.\"", e);
                // A failure here only becomes a warningcode; the lock itself is still attempted,
                // and success depends only on enableLockdown.
                errorcodeSuggestions = e.getErrorCode();  
            }
            jsonWindowsTextSuggestions = new JsonObject();
            jsonWindowsTextSuggestions.addProperty("enabledBeforeOperation", textSuggestionsEnabledBefore);
            jsonWindowsTextSuggestions.addProperty("enabledAfterOperation", textSuggestionsEnabledAfter);
        }
        try {
            aCtx.enableLockdown();
        } catch (AppFailure e) {
            logger.error("msg=\"Error occurred while locking device.\"", e);
            errorcode = e.getErrorCode();
        }
        // Example: a Windows lock that disables suggestions without errors yields success true,
        // lock 1, isFocused, and windowsTextSuggestions with enabledBeforeOperation true and
        // enabledAfterOperation false. errorcode and warningcode appear only when they are
        // non-zero.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("success", errorcode == 0);
        jsonObject.addProperty("lock", 1);
        jsonObject.addProperty("isFocused", isFocused);
        if (jsonWindowsTextSuggestions != null) {
            jsonObject.add("windowsTextSuggestions", jsonWindowsTextSuggestions);
        }
        if (errorcodeSuggestions != 0) {
            jsonObject.addProperty("warningcode", errorcodeSuggestions);
        }
        if (errorcode != 0) {
            jsonObject.addProperty("errorcode", errorcode);
        }
        return new AgentResult(errorcode == 0, requestId, gson.toJson(jsonObject));
	}
	
	/**
	 * Un-apply the lock
	 * 
	 * @return
	 */
	private AgentResult unlockDevice() {
	    boolean success = true;
	    AppContext aCtx = AppContext.getInstance();
        boolean isFocused = aCtx.testNav.hasFocus();
        int errorcode = 0;
        int errorcodeSuggestions = 0;
        JsonObject jsonWindowsTextSuggestions = null;
        boolean textSuggestionsEnabledBefore = false;
        boolean textSuggestionsEnabledAfter = false;
        if (RuntimeEnvironment.isWindows()) {
            // Mac doesn't have "Get Text Suggestions" setting, so skipping
            try {
                textSuggestionsEnabledBefore = AppContext.getInstance().isTextSuggestionsEnabled(); // get text suggestions setting
                textSuggestionsEnabledAfter = textSuggestionsEnabledBefore;
                // The setting is re-enabled only when this class disabled it and text suggestions
                // are still not allowed; if the setting was already off at lock time, the flag is
                // false and the setting is left alone.
                if (textSuggestionsChanged && !RuntimeEnvironment.isTextSuggestionsAllowed()) { // if disabled on lock, restore it
                    AppContext.getInstance().setTextSuggestionsEnabled(true); // re-enable
                    textSuggestionsEnabledAfter = true;
                    textSuggestionsChanged = false;
                }
            } catch (AppFailure e) {
                logger.error("msg=\"Error occurred while checking or modifying Windows text suggestions setting.\"", e);
                errorcodeSuggestions = e.getErrorCode();  
            }
            jsonWindowsTextSuggestions = new JsonObject();
            jsonWindowsTextSuggestions.addProperty("enabledBeforeOperation", textSuggestionsEnabledBefore);
            jsonWindowsTextSuggestions.addProperty("enabledAfterOperation", textSuggestionsEnabledAfter);
        }
        try {
            // success starts true, so a thrown AppFailure still produces a response carrying
            // errorcode; only a false return from stopLockdown yields null.
            success = aCtx.stopLockdown(this.requestId, false);
        } catch (AppFailure e) {
            logger.error("msg=\"Error occurred while unlocking device.\"", e);
            errorcode = e.getErrorCode();
        }
        if (success) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("success", errorcode == 0);
            jsonObject.addProperty("lock", 0);
            jsonObject.addProperty("isFocused",  isFocused);
            if (jsonWindowsTextSuggestions != null) {
                jsonObject.add("windowsTextSuggestions", jsonWindowsTextSuggestions);
            }
            if (errorcodeSuggestions != 0) {
                jsonObject.addProperty("warningcode", errorcodeSuggestions);
            }
            if (errorcode != 0) {
                jsonObject.addProperty("errorcode", errorcode);
            }
            AgentResult br = new AgentResult(errorcode == 0, requestId, gson.toJson(jsonObject));
            return br;
        }
        return null;
	}
}
