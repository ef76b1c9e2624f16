package com.melvivik.testnav.natives;

import com.melvivik.testnav.ApplicationException;
import com.melvivik.testnav.model.BlocklistStatus;

import java.io.IOException;

/**
 * Platform-neutral set of desktop-lock and system-setting operations used by NativeSession.
 * Implementations may report failure through return codes instead of exceptions.
 */
public interface NativeProvider {
    /**
     * Lock the desktop.
     *
     * @return the result of the lock operation
     */
    int lockDesktop(NativeConfig config);

    /**
     * Unlock the desktop.
     *
     * @return the result of the unlock operation
     */
    int unlockDesktop();

    /**
     * Get the list of currently running processes.
     *
     * @return the currently running processes
     */
    String[] getRunningProcessNames();

    /**
     * Get the window title.
     *
     * @return the window title
     */
    String getWindowTitle();

    /**
     * Set the focus lock.
     *
     * @param lock true to lock, or false otherwise
     */
    void setFocusLock(boolean lock);

    /**
     * Set the app name.
     *
     * @param appName the app name
     */
    void setWindowName(String appName);

    /**
     * Get the OS build version.
     *
     * @return the OS build version
     */
    String getOsBuildVersion();

    /**
     * Perform focus handling steps.
     *
     * @param reason The cause of the status change.
     */
    void resetFocusHandler(String reason);

    /**
     * Get native windows.
     *
     * @return the native windows
     */
    NativeWindowInfo[] getNativeWindows();

    /**
     * Get clipboard roaming setting.
     *
     * @return true if clipboard roaming is enabled, or false otherwise
     */
    boolean isRoamingEnabled();

    /**
     * Get clipboard history setting.
     *
     * @return true if clipboard history is enabled, or false otherwise
     */
    boolean isHistoryEnabled();

    /**
     * Is cloud clipboard supported on the current system.
     *
     * @return true if cloud clipboard is supported, or false otherwise
     */
    boolean isCloudClipboardSupported();

    /**
     * Query desktop state, setting the volume and mute where given.
     *
     * @param volume the volume setting
     * @param mute   true for mute, or false otherwise
     * @return the volume and mute state
     */
    BlocklistStatus queryDesktopState(Integer volume, Boolean mute);

    /**
     * Get desktop state.
     *
     * @return the volume and mute state
     */
    BlocklistStatus getDesktopState();

    /**
     * Is lock supported on the current system.
     *
     * @return true if lock is supported, or false otherwise
     */
    boolean isLockSupported();

    /**
     * Enables or disables assessment mode.
     *
     * @param assessmentLock true to enable assessment mode, or false to disable it
     */
    void setAssessmentMode(boolean assessmentLock);

    /**
     * Enables the assessment lock.
     */
    void enableAssessmentLock();

    /**
     * Is the application in full screen mode.
     *
     * @return true if fullscreen, or false otherwise
     * @throws ApplicationException if the method is not implemented on this platform
     */
    boolean isFullScreen() throws ApplicationException;

    /**
     * Disables the assessment lock.
     */
    void disableAssessmentLock();

    /**
     * Check if TextSuggestions is enabled on the Windows OS.
     *
     * @return true if TextSuggestions is enabled on the Windows OS, and false otherwise. If this setting is not
     * supported on the current OS, then false is returned.
     * @throws IOException if there is an error determining if TextSuggestions is enabled on the Windows OS.
     */
    boolean isTextSuggestionsEnabled() throws IOException;

    /**
     * Enable or disable TextSuggestions on the Windows OS.
     *
     * @param enable If {@code true}, text suggestions will be enabled.  If {@code false}, text suggestions will be
     *               disabled.
     * @throws IOException if there is an error changing the TextSuggestions setting on the Windows OS.
     */
    void setTextSuggestionsEnabled(boolean enable) throws IOException;
}
