package com.melvivik.testnav.natives;

import com.melvivik.testnav.AppContext;
import com.melvivik.testnav.AppFailure;
import com.melvivik.testnav.NativeConfig;
import com.melvivik.testnav.Units;
import com.melvivik.testnav.RuntimeEnvironment;
import com.melvivik.testnav.model.AudioState;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Native provider backed by JNI libraries. On Windows the Hook library is loaded, and on Windows 10 or later the
 * ControllerUWP library as well. The Controller library is loaded on every platform.
 */
public class WindowsNativeProvider implements NativeProvider {

    private static final Logger logger = LoggerFactory.getLogger(WindowsNativeProvider.class);

    // Cached result of the cloud clipboard support check.
    private static Boolean cloudClipboardSupported = null;

    static {
        if (RuntimeEnvironment.isWindows()) {
            // load required Windows library
            System.loadLibrary("Hook");

            // load additional library for Windows 10 and later
            int osMajorVersion = WindowsNativeProvider.getOsMajorVersion();
            // getOsMajorVersion returns 0 when the version cannot be parsed, so ControllerUWP is
            // skipped in that case.
            if (osMajorVersion >= 10) {
                System.loadLibrary("ControllerUWP");
            }
        }

        // load library required on every platform
        System.loadLibrary("Controller");
    }

    public native int a(Logger logger, NativeConfig config);

    public native int b(Logger logger);

    public native String[] c(Logger logger);

    public native String d(Logger logger);

    public native void e(Logger logger, boolean value);

    public native void f(Logger logger, String windowName);

    public native String g(Logger logger);

    public native NativeWindowInfo[] i(Logger logger);

    public native boolean j(Logger logger);

    public native boolean k(Logger logger);

    public native double o(Logger logger);

    public native boolean p(Logger logger);

    public native double q(Logger logger, double percentVolume);

    public native boolean r(Logger logger, boolean mutedFlag);

    private native boolean t(Logger logger);

    public native void u(Logger logger, boolean value);

    public native void aa(Logger logger, boolean value);

    public native void v(Logger logger, boolean value);

    public native boolean w(Logger logger);

    public native void x(Logger logger);

    public native int y(Logger logger);

    public native boolean z(Logger logger, boolean value);

    @Override
    public final int initialize(NativeConfig config) {
        int result = this.a(logger, config);

        // On the Windows Store build, switch this setting off while the desktop is locked
        if (RuntimeEnvironment.isWindows() && RuntimeEnvironment.isStoreBuild()) {
            this.aa(logger, false);
        }

        return result;
    }

    @Override
    public final int getState() {
        // On the Windows Store build, switch this setting back on
        if (RuntimeEnvironment.isWindows() && RuntimeEnvironment.isStoreBuild()) {
            this.aa(logger, true);
        }

        return this.b(logger);
    }

    @Override
    public final String[] getWindowNames() {
        return this.c(logger);
    }

    @Override
    public final String getWindowTitle() {
        return this.d(logger);
    }

    @Override
    public final void setHookEnabled(boolean value) {
        // The argument is passed to the native call.
        this.e(logger, value);
    }

    @Override
    public final void setWindowName(String appName) {
        this.f(logger, appName);
    }

    @Override
    public final String getWindowName() {
        return this.g(logger);
    }

    // Called by native code on focus loss; the name is passed to the native lock configuration.
    public void h(String reason) {
        AppContext.getInstance().navigate(reason);
    }

    /**
     * Resets the focus handling.
     *
     * @param navigationReason The cause of the status change.
     */
    @Override
    public final void resetSite(String navigationReason) {
        // The reason argument is ignored; the navigation always gets null.
        this.h(null);
    }

    @Override
    public final boolean isWindowFocused() {
        return this.j(logger);
    }

    @Override
    public final boolean isHooked() {
        return this.k(logger);
    }

    /**
     * Only the exact string "LOCKED" turns automatic assessment mode on; any other value turns it
     * off.
     */
    public void onLockStatusChanged(String status) {
        logger.info("lockStatus : {}", status);
        AppContext.getInstance().setAssessmentLocked("LOCKED".equals(status));
    }

    public void setCloudClipboardValue(double volume, boolean mute) {
        AppContext.getInstance().onVolumeChanged(Units.toPercent(volume), mute);
    }

    @Override
    public final boolean isAudioAvailable() {
        if (RuntimeEnvironment.isWindows()) {
            return this.t(logger);
        }
        // Non-Windows platforms are always reported as supporting the lock.
        return true;
    }

    @Override
    public final void setDebugConsoleVisible(boolean value) {
        // Only run this method on macOS.
        if (RuntimeEnvironment.isMac()) {
            this.u(logger, value);
        }
    }

    @Override
    public final boolean isCloudClipboardSupported() {
        if (WindowsNativeProvider.cloudClipboardSupported == null) {
            if (RuntimeEnvironment.isWindows()) {
                int osMajorVersion = WindowsNativeProvider.getOsMajorVersion();
                // Parses the leading number of the native build version string, e.g. "17763.1"
                // gives 17763.
                int osBuildNumber = this.getOsBuildNumber();

                // the APIs require OS major version 10 and build 17704 or later
                if ((osMajorVersion >= 10) && (osBuildNumber >= 17704)) {
                    logger.info("Cloud clipboard settings APIs available, os version : {}, build version : {}, os version required : {}, build version required : {}", osMajorVersion, osBuildNumber, 10, 17704);
                    WindowsNativeProvider.cloudClipboardSupported = Boolean.TRUE;
                } else {
                    logger.info("Cloud clipboard settings APIs not available, os version : {}, build version : {}, os version required : {}, build version required : {}", osMajorVersion, osBuildNumber, 10, 17704);
                    WindowsNativeProvider.cloudClipboardSupported = Boolean.FALSE;
                }
            } else {
                WindowsNativeProvider.cloudClipboardSupported = Boolean.FALSE;
            }
        }

        return WindowsNativeProvider.cloudClipboardSupported;
    }

    /**
     * Parses the text before the first dot, e.g. "10.0" gives 10. Returns 0 off Windows or when
     * the text cannot be parsed; a null version is also caught and gives 0.
     */
    private static int getOsMajorVersion() {
        int osMajorVersion = 0;

        if (RuntimeEnvironment.isWindows()) {
            String osVersion = RuntimeEnvironment.getOsVersion();

            try {
                int lastIdx = osVersion.indexOf(".");

                if (lastIdx == -1) {
                    lastIdx = osVersion.length();
                }

                osMajorVersion = Integer.parseInt(osVersion.substring(0, lastIdx));
            } catch (Exception ex) {
                logger.error("Unable to parse os major version from osVersion : {}", osVersion);
            }
        }

        return osMajorVersion;
    }

    private int getOsBuildNumber() {
        int osBuildNumber = 0;

        if (RuntimeEnvironment.isWindows()) {
            String osVersion = this.g(logger);

            try {
                int lastIdx = osVersion.indexOf(".");

                if (lastIdx == -1) {
                    lastIdx = osVersion.length();
                }

                osBuildNumber = Integer.parseInt(osVersion.substring(0, lastIdx));
            } catch (Exception ex) {
                logger.error("Unable to parse build version from osBuildVersion : {}", osVersion);
            }
        }

        return osBuildNumber;
    }

    @Override
    public final AudioState setVolume(Integer volume, Boolean mute) {
        AudioState status = new AudioState();

        // only run this method on native platforms that support locking the volume
        if (this.isAudioAvailable()) {
            double volumePercentage;
            if (volume != null) {
                // The percent value is converted to the native scale before the call. The native
                // call returns the resulting level, which is converted back to a percent below.
                volumePercentage = this.q(logger, Units.fromPercent(volume.intValue()));
            } else {
                volumePercentage = this.o(logger);
            }

            Boolean muted;
            if (mute != null) {
                muted = this.r(logger, mute);
            } else {
                muted = this.p(logger);
            }
            status.setLevel(Units.toPercent(volumePercentage));
            status.setMute(muted);
        }

        return status;
    }

    @Override
    public final AudioState getVolume() {
        AudioState status = new AudioState();

        // only run this method on native platforms that support locking the volume
        if (this.isAudioAvailable()) {
            Integer volumePercentage;
            volumePercentage = Units.toPercent(this.o(logger));

            Boolean muted;
            muted = this.p(logger);

            status.setLevel(volumePercentage);
            status.setMute(muted);
        }

        return status;
    }

    @Override
    public final void startVolumeMonitor() {
        this.v(logger, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean isAppFullscreen() throws AppFailure {
        boolean inFullScreenMode;

        if (RuntimeEnvironment.isMac()) {
            inFullScreenMode = this.w(logger);
        } else {
            // Only macOS implements this check; every other platform throws.
            throw new AppFailure(1111, "Unable to check if app is fullscreen - method not implemented on this platform.");
        }

        return inFullScreenMode;
    }

    @Override
    public final void stopVolumeMonitor() {
        // On other platforms this does nothing, so a lock enabled there is not cleared by this
        // call.
        if (RuntimeEnvironment.isMac()) {
            this.x(logger);
        }
    }

    /**
     * {@inheritDoc}
     *
     * @throws UncheckedIOException if the native call returns {@code -1} indicating an error
     */
    @Override
    public final boolean areTextSuggestionsDisabled() {
        boolean enabled = false;

        // only run this method on windows
        if (RuntimeEnvironment.isWindows()) {
            int result = this.y(logger);

            // Native result codes: -1 means error, 1 means enabled, and any other value means
            // disabled.
            if (result == -1) {
                throw new UncheckedIOException(new IOException("Unable to check the Windows text suggestions setting."));
            }

            if (result == 1) {
                enabled = true;
            }
        }

        return !enabled;
    }

    /**
     * {@inheritDoc}
     *
     * @throws UncheckedIOException  if the native call returns {@code false} indicating an error
     * @throws IllegalStateException if changing the text suggestions setting is not allowed in this app type
     */
    @Override
    public final void setTextSuggestionsDisabled(boolean disabled) {
        // only run this method on windows and the non-store build
        if (RuntimeEnvironment.isWindows() && !RuntimeEnvironment.isStoreBuild()) {
            boolean result = this.z(logger, !disabled);

            if (!result) {
                throw new UncheckedIOException(new IOException("Unable to change the Windows text suggestions setting."));
            }
        } else {
            throw new IllegalStateException("Changing the Windows text suggestions setting is not supported in this app type.");
        }
    }

    @Override
    public final NativeWindowInfo[] getWindowInfos() {
        return this.i(logger);
    }

    @Override
    public final void setMute(boolean state) {
        this.r(logger, state);
    }

    // The native library of this provider has no call for the checks below; they report nothing
    // found, as the Linux provider does.
    @Override
    public final String getActiveProcessName() {
        return null;
    }

    @Override
    public final boolean isVirtualMachine() {
        return false;
    }

    @Override
    public final boolean isRemoteDesktopActive() {
        return false;
    }

    @Override
    public final boolean isScreenCaptureActive() {
        return false;
    }

    @Override
    public final boolean hasMultipleMonitors() {
        return false;
    }

    @Override
    public final boolean isLocked() {
        return false;
    }
}
