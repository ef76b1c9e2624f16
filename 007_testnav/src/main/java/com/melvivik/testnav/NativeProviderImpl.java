/*
 * Loads the native controller libraries when the class is initialised and implements Provider by
 * passing each call to a matching native entry point. Windows-only and Mac-only calls are chosen
 * through RuntimeEnvironment. The status, lock and volume callbacks are pushed into the AppContext
 * singleton. OS version checks are parsed from strings. The cloud clipboard answer is cached in a
 * static field that is shared by all instances.
 */
package com.melvivik.testnav;

import com.melvivik.testnav.model.AudioState;
import com.melvivik.testnav.natives.NativeWindowInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the native controller libraries and exposes them through {@link Provider}.
 */
public class NativeProviderImpl implements Provider {
	/**
	 * Declared before the static block on purpose: static initialisers run in source order, and
	 * getOsMajorVersion can log a parse error while the libraries are being loaded.
	 */
	private static final Logger logger = LoggerFactory.getLogger(NativeProviderImpl.class);

	/**
	 * Null means not computed yet; isCloudClipboardSupported fills it on its first call and then
	 * returns the stored value for every instance.
	 */
	private static Boolean cloudClipboardSupported = null;

	// entry points implemented by the native controller library
	public native int a(NativeConfig lConfig);

	public native int b();

	public native String[] c();

	public native String d();

	public native void e(boolean locked);

	public native void f(String string);

	public native String g();

	public native NativeWindowInfo[] i();

	public native boolean j();

	public native boolean k();

	public native boolean l();

	public native double o();

	public native boolean p();

	public native double q(double dVolume);

	public native boolean r(boolean bEnabled);

	private native boolean t();

	public native void u(boolean enabled);

	public native void v(boolean start);

	static {
		// The order matters: on Windows, Hook and, from major version 10 up, ControllerUWP are
		// loaded before Controller; other platforms load only Controller. If a library is missing,
		// System.loadLibrary throws and class initialisation fails.
		if (RuntimeEnvironment.isWindows()) {
			System.loadLibrary("Hook");

			// Load ControllerUWP library on Windows 10
			if (getOsMajorVersion() >= 10) {
				System.loadLibrary("ControllerUWP");
			}
		}

		System.loadLibrary("Controller");
	}

	@Override
	public final int start(NativeConfig lConfig) {
		return a(lConfig);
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
	public final String getWindowName() {
		return d();
	}

	@Override
	public final void setLocked(boolean locked) {
		e(locked);
	}

	@Override
	public final void setWindowName(String string) {
		f(string);

	}

	@Override
	public final String getOsBuild() {
		return g();
	}

	@Override
	public final NativeWindowInfo[] getWindows() {
		return i();
	}

	/**
	 * Forwards the status string unchanged to AppContext navigation; setStatus is the Provider
	 * path into it.
	 */
	@SuppressWarnings("static-method")
        public void reportStatus(String status) {
		AppContext.getInstance().navigate(status);
	}

	@Override
	public final void setStatus(String status) {
		reportStatus(status);
	}

	@Override
	public final boolean isAttached() {
		return j();
	}

	@Override
	public final boolean isReady() {
		return k();
	}

	@Override
	public final boolean isRunning() {
		return l();
	}

	@SuppressWarnings("static-method")
        public void setLockStatus(String status) {
		logger.info("lockStatus : {}", status);
		// Only the exact, case-sensitive "LOCKED" marks the assessment as locked; null or any
		// other text unlocks it.
		AppContext.getInstance().setAssessmentLocked(Boolean.valueOf("LOCKED".equals(status)));
	}

	/**
	 * Forwards a raw volume value to the application context.
	 *
	 * @param dVolume Raw value for volume
	 * @param startTimer flag passed on together with the volume
	 */
	@SuppressWarnings("static-method")
        public void setZoom(final double dVolume, final boolean startTimer) {
		// The raw value is scaled with Units.toPercent before it reaches the context, matching the
		// scaling used by getSettings.
		AppContext.getInstance().setVolume(Units.toPercent(dVolume), startTimer);
	}

	@Override
	public final boolean isNativeAvailable() {
		// Off Windows no native check is made, so the answer there is always true.
		if (RuntimeEnvironment.isWindows()) {
			return t();
		} else {
			return true;
		}
	}

	@Override
	public final void setEnabled(boolean enabled) {
		// On platforms other than Mac this call does nothing.
		if (RuntimeEnvironment.isMac()) {
			u(enabled);
		}
	}

	@Override
	public final boolean isCloudClipboardSupported() {
		if (cloudClipboardSupported == null) {
			if (RuntimeEnvironment.isWindows()) {
				// Check if OS version supports cloud clipboard preference settings API
				int osMajorVersion = getOsMajorVersion();
				int osBuildVersion = getOsBuildNumber();
				int osMajorVersionRequired = 10;
				int osBuildVersionRequired = 17704;
				// Both limits must hold; for example, version 10 with build 17763 gives TRUE,
				// while build 17134 gives FALSE. A parse failure yields 0 and therefore FALSE.
				if (osMajorVersion >= osMajorVersionRequired && osBuildVersion >= osBuildVersionRequired) {
					logger.info("Cloud clipboard settings APIs available, os version : {}, build version : {}, os version required : {}, build version required : {}",
									osMajorVersion, osBuildVersion, osMajorVersionRequired, osBuildVersionRequired);
					cloudClipboardSupported = Boolean.TRUE;
				} else {
					logger.info("Cloud clipboard settings APIs not available, os version : {}, build version : {}, os version required : {}, build version required : {}",
									osMajorVersion, osBuildVersion, osMajorVersionRequired, osBuildVersionRequired);
					cloudClipboardSupported = Boolean.FALSE;
				}

			} else {
				cloudClipboardSupported = Boolean.FALSE;
			}
		}
		return cloudClipboardSupported;
	}

	/*
	 * Reads the OS version and retuns the parsed value for OS major version. e.g. 10 for Windows 10
	 *
	 */
	private static int getOsMajorVersion() {
		int osMajorVersion = 0;
		// if running on Windows platform
		if (RuntimeEnvironment.isWindows()) {
			String osVersion = RuntimeEnvironment.getOsVersion();
			// parse value for OS major version
			try {
				// Keeps the text before the first dot, so "10.0" gives 10 and "6.1" gives 6; a
				// string without a dot is parsed whole. Any exception, including a non-numeric
				// prefix, is logged and leaves 0. Non-Windows platforms also return 0.
				int index = osVersion.indexOf(".");
				if (index == -1) {
					index = osVersion.length();
				}
				osMajorVersion = Integer.parseInt(osVersion.substring(0, index));
			} catch (Exception e) {
				logger.error("Unable to parse os major version from osVersion : {}", osVersion);
			}
		}
		return osMajorVersion;
	}

	/*
	 * Reads the current OS build version and returns the parsed value for the build version.
	 *
	 */
	private int getOsBuildNumber() {
		int osBuildVersion = 0;
		// if running on Windows platform
		if (RuntimeEnvironment.isWindows()) {
			// Reads the same native build string as getOsBuild and applies the same first-dot
			// parsing and 0 fallback as getOsMajorVersion.
			String osBuild = g();
			// parse value for Build version
			try {
				int index = osBuild.indexOf(".");
				if (index == -1) {
					index = osBuild.length();
				}

				osBuildVersion = Integer.parseInt(osBuild.substring(0, index));

			} catch (Exception e) {
				logger.error("Unable to parse build version from osBuildVersion : {}", osBuild);
			}
		}
		return osBuildVersion;
	}

	/* (non-Javadoc)
	 * @see com.melvivik.testnav.Provider#getSettings(
	 * 		java.lang.Integer, java.lang.Boolean)
	 */
	@Override
	public final AudioState getSettings(final Integer volume,
					final Boolean enabled) {
		final AudioState vs = new AudioState();

		// When native support is absent, the AudioState is returned with no level or mute set.
		if (isNativeAvailable()) {
			double dCurrentVolume;
			Boolean bEnabled;
			// A non-null volume is converted from a percentage and passed to q, whose return value
			// is taken as the current level. A null volume only reads o. The enabled flag is
			// handled the same way through r or p.
			if (volume != null) {
				dCurrentVolume = this.q(Units.fromPercent(volume));
			} else {
				dCurrentVolume = this.o();
			}
			if (enabled != null) {
				bEnabled = this.r(enabled);
			} else {
				bEnabled = this.p();
			}

			// The native double is converted back to a percentage before it is stored.
			vs.setLevel(Units.toPercent(dCurrentVolume));
			vs.setMute(bEnabled);
		}
		return vs;
	}

	/* (non-Javadoc)
	 * @see com.melvivik.testnav.Provider#getCurrentSettings()
	 */
	@Override
	public final AudioState getCurrentSettings() {
		final AudioState vs = new AudioState();

		if (isNativeAvailable()) {
			// Read-only counterpart of getSettings(null, null): it queries o and p without passing
			// any value to the native side.
			final Integer dCurrentVolume = Units.toPercent(this.o());
			final Boolean bEnabled = this.p();

			vs.setLevel(dCurrentVolume);
			vs.setMute(bEnabled);
		}
		return vs;
	}

	@Override
	public final void reset() {
		// Always passes true to v.
		this.v(true);
	}

}
