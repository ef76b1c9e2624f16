package com.melvivik.testnav.natives;

import com.melvivik.testnav.ApplicationException;
import com.melvivik.testnav.AppEnvironment;
import com.melvivik.testnav.PageHelper;
import com.melvivik.testnav.TestNavController;
import com.melvivik.testnav.model.BlocklistStatus;

import java.io.IOException;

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
        if (AppEnvironment.getInstance().isWindows()) {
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
    public final int lockDesktop(NativeConfig config) {
        int result = this.a(logger, config);

        // On the Windows Store build, switch this setting off while the desktop is locked
        if (AppEnvironment.getInstance().isWindows() && AppEnvironment.isStoreBuild()) {
            this.aa(logger, false);
        }

        return result;
    }

    @Override
    public final int unlockDesktop() {
        // On the Windows Store build, switch this setting back on
        if (AppEnvironment.getInstance().isWindows() && AppEnvironment.isStoreBuild()) {
            this.aa(logger, true);
        }

        return this.b(logger);
    }

    @Override
    public final String[] getRunningProcessNames() {
        return this.c(logger);
    }

    @Override
    public final String getWindowTitle() {
        return this.d(logger);
    }

    @Override
    public final void setFocusLock(boolean value) {
        // The argument is ignored; this always passes true to the native call.
        this.e(logger, true);
    }

    @Override
    public final void setWindowName(String appName) {
        this.f(logger, appName);
    }

    @Override
    public final String getOsBuildVersion() {
        return this.g(logger);
    }

    // Called by native code on focus loss; the name is passed to the native lock configuration.
    public void h(String reason) {
        TestNavController.getInstance().navigate(reason);
    }

    /**
     * Resets the focus handling.
     *
     * @param navigationReason The cause of the status change.
     */
    @Override
    public final void resetFocusHandler(String navigationReason) {
        // The reason argument is ignored; the navigation always gets null.
        this.h(null);
    }

    @Override
    public final boolean isHistoryEnabled() {
        return this.j(logger);
    }

    @Override
    public final boolean isRoamingEnabled() {
        return this.k(logger);
    }

    /**
     * Only the exact string "LOCKED" turns automatic assessment mode on; any other value turns it
     * off.
     */
    public void onLockStatusChanged(String status) {
        logger.info("lockStatus : {}", status);
        TestNavController.getInstance().setAutomaticAssessmentMode("LOCKED".equals(status));
    }

    public void setCloudClipboardValue(double volume, boolean mute) {
        TestNavController.getInstance().setLockMode(PageHelper.toPercent(volume), mute);
    }

    @Override
    public final boolean isLockSupported() {
        if (AppEnvironment.getInstance().isWindows()) {
            return this.t(logger);
        }
        // Non-Windows platforms are always reported as supporting the lock.
        return true;
    }

    @Override
    public final void setAssessmentMode(boolean value) {
        // Only run this method on macOS.
        if (AppEnvironment.isMac()) {
            this.u(logger, value);
        }
    }

    @Override
    public final boolean isCloudClipboardSupported() {
        if (WindowsNativeProvider.cloudClipboardSupported == null) {
            if (AppEnvironment.getInstance().isWindows()) {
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

        if (AppEnvironment.getInstance().isWindows()) {
            String osVersion = AppEnvironment.getOsVersion();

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

        if (AppEnvironment.getInstance().isWindows()) {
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
    public final BlocklistStatus queryDesktopState(Integer volume, Boolean mute) {
        BlocklistStatus status = new BlocklistStatus();

        // only run this method on native platforms that support locking the volume
        if (this.isLockSupported()) {
            double volumePercentage;
            if (volume != null) {
                // The percent value is converted to the native scale before the call. The native
                // call returns the resulting level, which is converted back to a percent below.
                volumePercentage = this.q(logger, PageHelper.fromPercent(volume.intValue()));
            } else {
                volumePercentage = this.o(logger);
            }

            Boolean muted;
            if (mute != null) {
                muted = this.r(logger, mute);
            } else {
                muted = this.p(logger);
            }
            status.setVolume(PageHelper.toPercent(volumePercentage));
            status.setMuted(muted);
        }

        return status;
    }

    @Override
    public final BlocklistStatus getDesktopState() {
        BlocklistStatus status = new BlocklistStatus();

        // only run this method on native platforms that support locking the volume
        if (this.isLockSupported()) {
            Integer volumePercentage;
            volumePercentage = PageHelper.toPercent(this.o(logger));

            Boolean muted;
            muted = this.p(logger);

            status.setVolume(volumePercentage);
            status.setMuted(muted);
        }

        return status;
    }

    @Override
    public final void enableAssessmentLock() {
        this.v(logger, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean isFullScreen() throws ApplicationException {
        boolean inFullScreenMode;

        if (AppEnvironment.isMac()) {
            inFullScreenMode = this.w(logger);
        } else {
            // Only macOS implements this check; every other platform throws.
            throw new ApplicationException(1111, "Unable to check if app is fullscreen - method not implemented on this platform.");
        }

        return inFullScreenMode;
    }

    @Override
    public final void disableAssessmentLock() {
        // On other platforms this does nothing, so a lock enabled there is not cleared by this
        // call.
        if (AppEnvironment.isMac()) {
            this.x(logger);
        }
    }

    /**
     * {@inheritDoc}
     *
     * @throws IOException if the native call returns {@code -1} indicating an error
     */
    @Override
    public final boolean isTextSuggestionsEnabled() throws IOException {
        boolean enabled = false;

        // only run this method on windows
        if (AppEnvironment.getInstance().isWindows()) {
            int result = this.y(logger);

            // Native result codes: -1 means error, 1 means enabled, and any other value means
            // disabled.
            if (result == -1) {
                throw new IOException("Unable to check the Windows text suggestions setting.");
            }

            if (result == 1) {
                enabled = true;
            }
        }

        return enabled;
    }

    /**
     * {@inheritDoc}
     *
     * @throws IOException           if the native call returns {@code false} indicating an error
     * @throws IllegalStateException if changing the text suggestions setting is not allowed in this app type
     */
    @Override
    public final void setTextSuggestionsEnabled(boolean enable) throws IOException {
        // only run this method on windows and the non-store build
        if (AppEnvironment.getInstance().isWindows() && !AppEnvironment.isStoreBuild()) {
            boolean result = this.z(logger, enable);

            if (!result) {
                throw new IOException("Unable to change the Windows text suggestions setting.");
            }
        } else {
            throw new IllegalStateException("Changing the Windows text suggestions setting is not supported in this app type.");
        }
    }
}
