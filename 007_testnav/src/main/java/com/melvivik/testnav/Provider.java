/*
 * Contract for the native controller. It covers starting the controller and querying its state and
 * windows, locking, OS build and cloud clipboard checks, and reading or changing the audio
 * settings. NativeProviderImpl implements it by delegating to JNI calls.
 */
package com.melvivik.testnav;

import com.melvivik.testnav.model.AudioState;
import com.melvivik.testnav.natives.NativeWindowInfo;

/**
 * Access to the native controller library.
 */
public interface Provider {

	public abstract int start(NativeConfig lConfig);

	public abstract int getState();

	public abstract String[] getWindowNames();

	public abstract String getWindowName();

	public abstract void setLocked(boolean locked);

	public abstract void setWindowName(String string);

	public abstract String getOsBuild();

	public abstract void setStatus(String status);

	public abstract NativeWindowInfo[] getWindows();

	public abstract boolean isReady();

	public abstract boolean isAttached();

	public abstract boolean isCloudClipboardSupported();

	public abstract boolean isRunning();

	/**
	 * In NativeProviderImpl, a null argument leaves that setting unchanged and only reads it.
	 */
	public abstract AudioState getSettings(final Integer volume,
					final Boolean enabled);

	public abstract AudioState getCurrentSettings();

	public abstract boolean isNativeAvailable();

	public abstract void setEnabled(boolean enabled);

	public abstract void reset();
}
