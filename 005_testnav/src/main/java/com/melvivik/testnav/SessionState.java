/*
 * Contract for a session's state: flags for active, ready, paused, closed and complete, its id,
 * token, status and label, an enable switch, and a RequestDispatcher listener.
 */
package com.melvivik.testnav;

public interface SessionState {
	boolean isActive();
	boolean isReady();
	String getSessionId();
	String getToken();
	void setListener(RequestDispatcher listener);
	boolean isClosed();
	boolean isPaused();
	boolean isComplete();
	String getStatus();
	String getLabel();
	void setEnabled(boolean enabled);
}
