package com.melvivik.testnav;

import com.melvivik.testnav.natives.NativeWindowInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interacts with the native controller module
 */
public class NativeController implements ControllerApi {

	private static final Logger log = LoggerFactory.getLogger(NativeController.class);

	private static Boolean cloudClipboardSupported = null;

	static {
		if (RuntimeEnvironment.isWindows()) {
			System.loadLibrary("Hook");
			if (getOsMajorVersion() >= 10) {
				System.loadLibrary("ControllerUWP");
			}
		}
		System.loadLibrary("Controller");
	}

	//------------------------------------------------------------------------
	// native methods
	//------------------------------------------------------------------------

	public native int a(NativeConfig nativeConfig);
	public native int b();
	public native String[] c();
	public native String d();

	public native void e(boolean hookEnabled);
	public native void f(String windowName);
	public native String g();
	public native NativeWindowInfo[] i();

	public native boolean j();
	public native boolean k();
	public native boolean l();

	//------------------------------------------------------------------------
	// wrappers around native methods
	//------------------------------------------------------------------------

	@Override
	public final int initialize(NativeConfig nativeConfig) {
		return a(nativeConfig);
	}
	@Override
	public final int getState() {
		return b();
	}
	@Override
	public final String[] getWindowNames() {
		return c();
	}
	@Override
	public final String getWindowTitle() {
		return d();
	}

	@Override
	public final void setHookEnabled(boolean hookEnabled) {
		e(hookEnabled);
	}
	@Override
	public final void setWindowName(String windowName) {
		f(windowName);
	}
	@Override
	public final String getWindowName() {
		return g();
	}
	@Override
	public final NativeWindowInfo[] getWindowInfos() {
		return i();
	}

	/**
	 * Delegates responsibility to the main engine
	 * @param site The site to load
	 */
	public void setSite(String site) {
		AppContext.getInstance().navigate(site);
	}
	@Override
	public final void resetSite(String site) {
		setSite(null);
	}

	@Override
	public final boolean isWindowFocused() {
		return j();
	}
	@Override
	public final boolean isHooked() {
		return k();
	}
	@Override
	public final boolean isLocked() {
		return l();
	}

	/**
	 * Syncs the lock status reported by the native code to the java code
	 * @param lockStatus "LOCKED" indicates the mode is locked; any other value indicates otherwise
	 */
	public void updateLockStatus(String lockStatus) {
		log.info("lockStatus : {}", lockStatus);
		AppContext.getInstance().setAssessmentLocked("LOCKED".equals(lockStatus));
	}

	/**
	 * Determine if the cloud clipboard os windows api required to support default clipboard setting is
	 * available on this platform
	 *
	 * @return true if available, false otherwise
	 */
	@Override
	public final boolean isCloudClipboardSupported() {

		if (cloudClipboardSupported == null) {

			if (RuntimeEnvironment.isWindows()) {
				final int requiredOsMajorVersion = 10; // windows 10 required
				final int requiredOsBuildNumber = 17704; // minimum build with the clipboard settings apis
				int os_version = getOsMajorVersion();
				int build_version = getOsBuildNumber();

				if (os_version >= requiredOsMajorVersion && build_version >= requiredOsBuildNumber) {
					log.info("Cloud clipboard settings APIs available, os version : {}, build version : {}, os version required : {}, build version required : {}", os_version, build_version, requiredOsMajorVersion, requiredOsBuildNumber);
					cloudClipboardSupported = true;
				} else {
					log.info("Cloud clipboard settings APIs not available, os version : {}, build version : {}, os version required : {}, build version required : {}", os_version, build_version, requiredOsMajorVersion, requiredOsBuildNumber);
					cloudClipboardSupported = false;
				}

			} else {
				cloudClipboardSupported = false;
			}
		}
		return cloudClipboardSupported;
	}

	/**
	 * Extracts the operating system version number.
	 *
	 * @return The major version value, or 0 for non-Windows operating systems.
	 */
	private static int getOsMajorVersion() {

		int os_major_version = 0;
		if (RuntimeEnvironment.isWindows()) {
			String os_version_string = RuntimeEnvironment.getOsVersion();
			try {
				int index_of_dot = os_version_string.indexOf(".");
				if (index_of_dot == -1) {
					index_of_dot = os_version_string.length(); // will take rest of os version string if . is not found
				}
				String os_major_version_string = os_version_string.substring(0, index_of_dot);
				os_major_version = Integer.parseInt(os_major_version_string);
			} catch (Exception e) {
				log.error("Unable to parse os major version from osVersion : {}", os_version_string);
			}
		}
		return os_major_version;
	}

	/**
	 * Fetches the build version number from native OS.
	 *
	 * @return The build version of the OS, or 0 for non-Windows operating systems.
	 */
	private int getOsBuildNumber() {
		int build_version = 0;
		if (RuntimeEnvironment.isWindows()) {
			String os_build_string = g();
			try {
				int index_of_dot = os_build_string.indexOf(".");
				if (index_of_dot == -1) {
					index_of_dot = os_build_string.length(); // will take rest of os version string if . is not found
				}
				String os_build_beginning = os_build_string.substring(0, index_of_dot);
				build_version =  Integer.parseInt(os_build_beginning);
			} catch (Exception e) {
				log.error("Unable to parse build version from osBuildVersion : {}", os_build_string);
			}
		}
		return build_version;
	}

}
