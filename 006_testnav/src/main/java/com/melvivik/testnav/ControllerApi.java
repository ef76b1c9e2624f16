package com.melvivik.testnav;

import com.melvivik.testnav.natives.NativeWindowInfo;

/**
 * Provides a common interface with an implementation that is either an actual native implementation or a stubbed-out implementation.
 */
public interface ControllerApi {

	int initialize(NativeConfig nativeConfig);
	int getState();
	String[] getWindowNames();
	String getWindowTitle();
	void setHookEnabled(boolean hookEnabled);
	void setWindowName(String windowName);
	String getWindowName();
	void resetSite(String site);
	NativeWindowInfo[] getWindowInfos();
	boolean isHooked();
	boolean isWindowFocused();
	boolean isCloudClipboardSupported();
	boolean isLocked();

}
