/*
 * Checked exception carrying only a message; the controller's native-session methods declare it.
 */
package com.melvivik.testnav;

public final class JxBrowserException extends Exception{
	public JxBrowserException(String message) {
		super(message);
	}
}
