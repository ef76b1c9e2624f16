package com.melvivik.testnav;

import com.teamdev.jxbrowser.js.JsAccessible;

/**
 * A view of a forbidden URL error which is accessible from the Javascript
 * in the Chromium browser.
 * <p>
 * The public API specified that the Javascript Error message must be:
 * <p>
 * <em>Navigation to the URL &lt;URL&gt; is forbidden</em>
 */
public final class ForbiddenUrlMessage {
	
	/**
	 * The URL that's forbidden.
	 */
	private String url;
	
	/**
	 * Create a new ForbiddenUrlMessage.
	 * 
	 * @param u the URL that's forbidden
	 */
	ForbiddenUrlMessage(String u) {
		// Stored as given; a null URL prints as "null" in the message.
		this.url = u;
	}

	/**
	 * Return the String representation of this class.
	 */
	@Override
	@JsAccessible // that's important!
	public final String toString() {
		// Exposed to JavaScript, so page scripts get this text as the error message.
		return new StringBuilder()
				.append("Navigation to the URL <")
				.append(this.url)
				.append("> is forbidden.")
				.toString();
	}
}
