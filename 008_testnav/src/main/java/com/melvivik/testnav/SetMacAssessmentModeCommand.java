/*
 * Turns Mac assessment mode on or off from a boolean in property 3. It answers success yes when
 * the value was present, and success no with a message when it was absent.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.Optional;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implement the jx_setEnableMacAssessmentMode JS-to-Java bridge method call
 */
public class SetMacAssessmentModeCommand extends BrowserFunction {
	private static final Logger logger = LoggerFactory.getLogger(SetMacAssessmentModeCommand.class);
	private Boolean enabled; 

	public SetMacAssessmentModeCommand(Browser browser, ExecutorService executor) {
		super(browser, executor);
	}

	@Override
	public AgentResult buildResult() {
		if (this.enabled != null) {
			AppContext.getInstance().setMacAssessmentMode(enabled.booleanValue());
			return new AgentResult(true, this.requestId, "{\"success\":\"yes\"}");
		} else {
			return new AgentResult(false, this.requestId, "{\"success\":\"no\",\"msg\":\"Missing boolean parameter\"}");
		}
	}

	@Override
	public void readParams(JsObject jso) {
		Optional<Object> enabledParam = jso.property("3");
		// Reset on every read so that a value from an earlier call cannot stand in for a missing
		// one.
		this.enabled = null;
		if (enabledParam.isPresent()) {
			// A non-boolean value fails this cast with ClassCastException.
			this.enabled = (Boolean)enabledParam.get();
		}
	}
}
