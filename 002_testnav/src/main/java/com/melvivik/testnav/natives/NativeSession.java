package com.melvivik.testnav.natives;

import com.melvivik.testnav.AppContext;
import com.melvivik.testnav.AppFailure;
import com.melvivik.testnav.NativeConfig;
import com.melvivik.testnav.RuntimeEnvironment;
import com.melvivik.testnav.model.AudioState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps a NativeProvider that may be null. Most methods fall back to a default value when it is
 * null, except lockDesktop, getOsBuildVersion and the text-suggestion calls.
 */
public class NativeSession {

    private static final Logger logger = LoggerFactory.getLogger(NativeSession.class);

    private final NativeProvider nativeProvider;

    private final RuntimeEnvironment appEnvironment;

    private boolean nativeLoaded = false;

    private boolean screenReaderClear = true;

    private String osBuildVersion = null;

    private List blocklist;

    @SneakyThrows
    public NativeSession(NativeProvider nativeProvider, RuntimeEnvironment appEnvironment) {
        this.nativeProvider = nativeProvider;
        this.appEnvironment = appEnvironment;

        // nativeLoaded is always false in a fresh object, so this early return never fires.
        if (this.nativeLoaded) {
            return;
        }

        try {
            // Runs first so that a missing Windows 10 native fails with UnsatisfiedLinkError
            // before any lock is touched.
            this.loadWindowsNative();

            // clear any previous assessment lock
            if (this.nativeProvider != null) {
                this.nativeProvider.stopVolumeMonitor();
            }
            // enable the assessment lock
            if (this.nativeProvider != null) {
                this.nativeProvider.startVolumeMonitor();
            }

            this.nativeLoaded = true;

        } catch (UnsatisfiedLinkError err) {
            logger.error("UnsatisfiedLinkError in initializeNative : {}", err.getMessage());
            // Every failure, including Errors, is rethrown as AppFailure 1111.
            // @SneakyThrows lets this checked exception pass without a throws clause.
            throw new AppFailure(1111, err.getMessage());
        } catch (Throwable t) {
            logger.error("Error in initializeNative : {}", t.getMessage());
            throw new AppFailure(1111, t.getMessage());
        }
    }

    private void loadWindowsNative() {
        // query the clipboard settings so that a missing Windows 10 native library fails early
        if (this.isCloudClipboardSupported()) {
            try {
                this.getClipboardSettings();
            } catch (UnsatisfiedLinkError ex) {
                logger.error("Unable to load Windows 10 native in environment where it is required");
                throw ex;
            }
        }
    }


    /**
     * Resets the focus handler on Linux.
     */
    public final void resetFocusHandler() {
        if (this.nativeProvider != null && this.appEnvironment.isLinux()) {
            this.nativeProvider.resetSite(null);
        }
    }

    /**
     * Locks the desktop environment.
     */
    @SneakyThrows
    public final void lockDesktop() {
        int result;
        try {
            // set lock parameters
            NativeConfig config = new NativeConfig();
            config.setWindowName(this.appEnvironment.getAppName());
            // "h" names the provider's public callback that native code invokes on focus loss.
            // Renaming that method breaks the callback.
            config.setLostFocusMethodName("h");
            config.setUseAssessmentMode(AppContext.getInstance().isMacAssessmentMode());

            logger.info("msg=\"Locking the desktop.\", macAssessmentModeEnabled=\"{}\"", config.getUseAssessmentMode());

            // make native call
            result = this.nativeProvider.initialize(config);

        } catch (Throwable t) {
            logger.error("msg=\"Error calling native code to lock the desktop.\"", t);

            // An AppFailure is rethrown unchanged so its own code is kept; anything else
            // becomes 4444.
            if (t instanceof AppFailure) {
                throw (AppFailure) t;
            } else {
                throw new AppFailure(4444, t.getMessage());
            }
        }

        // 0 and 1 are accepted results; -1 means the app lacks the macOS Accessibility permission
        if (result != 0 && result != 1) {
            String message = "Error locking the desktop.";

            if (result == -1) {
                message += " Unable to lock using legacy mode because the app does not have the macOS Accessibility permission.";
            }

            logger.error("msg=\"{}\", errorCode=\"{}\"", message, result);
            throw new AppFailure(4444, message);
        }
    }

    /**
     * Sets the array of processes to detect during the desktop lock process.
     *
     * @param processList Array of process names.
     */
    public final void setBlocklist(String[] processList) {
        // Arrays.asList gives a fixed-size list backed by the caller's array, so later changes to
        // the array show through.
        this.blocklist = Arrays.asList(processList);
    }

    /**
     * Checks the desktop for the processes that are currently running and generates a bitmask.
     *
     * @return The bitmask that indicates which of the predefined processes were found.
     */
    public final int getBlocklistBitmask() {
        // don't run this check if the native provider is not defined
        if (this.nativeProvider != null) {
            String[] runningProcesses = this.nativeProvider.getWindowNames();
            // -1 means "none found", so the first match resets it to 0 before its bit is added.
            int bitmask = -1;

            // only run this function if there are both processes running and processes in the blacklist
            if (runningProcesses != null && this.blocklist != null) {
                if (runningProcesses.length != 0 && this.blocklist.size() != 0) {
                    List<String> processList = Arrays.asList(runningProcesses);

                    for (int i = 0; i < this.blocklist.size(); ++i) {
                        if (processList.stream().anyMatch(((String) this.blocklist.get(i))::equalsIgnoreCase)) {
                            if (bitmask == -1) {
                                bitmask = 0;
                            }

                            // Only indices 0 to 30 give distinct positive bits. At index 31 or
                            // above, the int cast of the power of two saturates and the sum
                            // overflows.
                            bitmask += (int) Math.pow(2.0D, i);
                        }
                    }

                    if (bitmask >= 0) {
                        logger.info("msg=\"One or more processes in the blacklist are running.\", result=\"{}\"", bitmask);
                    }

                    return bitmask;
                } else {
                    return -1;
                }
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Sets the list of processes to detect during the desktop lock process.
     *
     * @param processList List of processes as strings.
     */
    public final void setBlocklist(List processList) {
        this.blocklist = processList;
    }

    /**
     * Checks the desktop for the processes that are currently running.
     *
     * @return The list of the predefined processes that were found.
     */
    public final List getBlocklistedProcessesRunning() {
        // don't run this check if the native provider is not defined
        List blocklistProcessesRunning = new ArrayList<>();
        if (this.nativeProvider != null) {
            String[] runningProcesses = this.nativeProvider.getWindowNames();

            // only run this function if there are both processes running and processes in the blocklist
            if (runningProcesses != null && this.blocklist != null) {
                // Removing nulls, converting to lower case, and creating a lookup table
                Set<String> runningProcessesLookup =
                        Arrays.stream(runningProcesses)
                                .filter(Objects::nonNull)
                                .map(String::toLowerCase)
                                .collect(Collectors.toSet());

                for (String blocklistEntry : (List<String>) this.blocklist) {
                    // A null blocklist entry throws a NullPointerException here.
                    if (runningProcessesLookup.contains(blocklistEntry.toLowerCase())) {
                        blocklistProcessesRunning.add(blocklistEntry);
                    }
                }
            }
        }

        if (!blocklistProcessesRunning.isEmpty()) {
            logger.info("msg=\"One or more processes in the blocklist are running.\", blocklistedProcessesRunning=\"{}\"", String.join(", ", blocklistProcessesRunning));
        }
        return blocklistProcessesRunning;
    }

    /**
     * Checks whether any of the allowed screen readers is currently running. If one is found, the window name is
     * set on Windows, the focus lock is set and the screen reader state is no longer clear.
     *
     * @param allowedScreenReaders the process names of the allowed screen readers
     * @return true if an allowed screen reader was detected, and false otherwise
     */
    public final boolean detectAllowedScreenReaders(String[] allowedScreenReaders) {
        if (this.nativeProvider != null && allowedScreenReaders != null) {

            logger.info("msg=\"Detecting allowed screen readers.\", allowedScreenReaders=\"{}\"", String.join(", ", allowedScreenReaders));

            String[] runningProcesses = this.nativeProvider.getWindowNames();

            if (runningProcesses == null) {
                return false;
            }

            // Don't run this check if there are no supplied screen readers or no current running processes
            if (allowedScreenReaders.length != 0 && runningProcesses.length != 0) {

                // Create lower case lookup table for running processes
                Set<String> runningProcessesLook =
                        Arrays.stream(runningProcesses)
                                .filter(Objects::nonNull)
                                .map(String::toLowerCase)
                                .collect(Collectors.toSet());

                // Create a list of screen readers that are currently running
                Set<String> detectedScreenReaders = Arrays.stream(allowedScreenReaders)
                        .filter(Objects::nonNull)
                        .filter(screenReader -> runningProcessesLook.contains(screenReader.toLowerCase()))
                        .collect(Collectors.toSet());

                // If any screen reader process is currently on the system
                if (!detectedScreenReaders.isEmpty()) {

                    logger.info("msg=\"One or more allowed screen readers were detected.\", detectedScreenReaders=\"{}\"", String.join(", ", detectedScreenReaders));

                    // On Windows, set the window name before setting the focus lock
                    if (this.appEnvironment.isWindows()) {
                        this.nativeProvider.setWindowName(this.appEnvironment.getAppName());
                    }

                    this.nativeProvider.setHookEnabled(true);
                    // Once cleared, this flag never becomes true again in this class.
                    this.screenReaderClear = false;

                    return true;
                }

                logger.info("msg=\"No allowed screen readers were detected.\"");
            }
        }
        return false;
    }

    public final String getWindowTitle() {
        // The literal string "NULL", not a null reference, is returned when there is no provider.
        String title = "NULL";
        if (this.nativeProvider != null) {
            title = this.nativeProvider.getWindowTitle();
        }
        return title;
    }

    /**
     * Unlocks the desktop environment.
     */
    public final void unlockDesktop() {
        if (this.nativeProvider != null) {
            this.nativeProvider.getState();
        }
    }

    public final boolean getScreenReaderClear() {
        return this.screenReaderClear;
    }

    public final String getOsBuildVersion() {
        // Windows only, and the value is fetched once then cached. On other platforms this always
        // returns null.
        if (this.appEnvironment.isWindows() && this.osBuildVersion == null) {
            this.osBuildVersion = this.nativeProvider.getWindowName();
        }

        return this.osBuildVersion;
    }

    /**
     * Gets the information about the current native windows.
     *
     * @return The array of NativeWindowInfo objects, or null if the native provider is not defined.
     */
    public final NativeWindowInfo[] getNativeWindows() {
        NativeWindowInfo[] nativeWindows = null;

        // don't run this check if the native provider is not defined
        if (this.nativeProvider != null) {
            nativeWindows = this.nativeProvider.getWindowInfos();
        }
        return nativeWindows;
    }

    /**
     * Get the current clipboard settings.
     * @return the current clipboard settings. If the cloud clipboard is not supported, then this method will
     * return an empty map.
     */
    public final Map getClipboardSettings() {
        Map clipboard = new HashMap<>();

        // if the cloud clipboard is not supported on this system, just exit without settings
        if (this.isCloudClipboardSupported()) {
            boolean roaming = this.nativeProvider.isHooked();
            boolean history = this.nativeProvider.isWindowFocused();

            clipboard.put("isRoamingEnabled", roaming);
            clipboard.put("isHistoryEnabled", history);
        }
        return clipboard;
    }

    /**
     * Determine if cloud clipboard is supported on the current system
     * @return true is cloud clipboard is supported on the current system, and false otherwise
     */
    public final boolean isCloudClipboardSupported() {
        boolean supported = false;

        // don't run this check if the native provider is not defined
        if (this.nativeProvider != null) {
            supported = this.nativeProvider.isCloudClipboardSupported();
        }

        return supported;
    }

    /**
     * Sets the system volume and mute where given and gets the resulting state.
     *
     * @param volume the volume as a percentage, or null to leave it unchanged
     * @param mute   the mute setting, or null to leave it unchanged
     * @return The volume and mute state, or null if the native provider is not defined.
     */
    public final AudioState queryDesktopState(Integer volume, Boolean mute) {
        AudioState status = null;

        if (this.nativeProvider != null) {
            status = nativeProvider.setVolume(volume, mute);
        }

        return status;
    }

    /**
     * Gets the state of system volume and mute, with the volume as a percentage of the maximum value.
     */
    public final AudioState getDesktopState() {
        AudioState status = null;

        if (this.nativeProvider != null) {
            status = nativeProvider.getVolume();
        }

        return status;
    }

    /**
     * Determine if lock is supported on the current system
     * @return true is lock is supported on the current system, and false otherwise
     */
    public final boolean isLockSupported() {
        boolean supported = false;

        // don't run this check if the native provider is not defined
        if (this.nativeProvider != null) {
            supported = this.nativeProvider.isAudioAvailable();
        }

        return supported;
    }

    /**
     * Set assessment mode - MacOS specific.
     */
    public final void setAssessmentMode(boolean enableAssessment) {
        if (this.nativeProvider != null) {
            this.nativeProvider.setDebugConsoleVisible(enableAssessment);
        }
    }

    /**
     * Check if application has been put in full screen mode.
     *
     * @return true if app is in full screen mode.
     * @throws AppFailure if the native provider is not initialized or the method is not implemented on
     *                              this platform
     */
    public final boolean isFullScreen() throws AppFailure {
        if (this.nativeProvider != null) {
            return this.nativeProvider.isAppFullscreen();
        } else {
            throw new AppFailure(1111, "Unable to check if app is fullscreen - native provider not initialized.");
        }
    }

    /**
     * Check if TextSuggestions is enabled on the Windows OS.
     *
     * @return true if TextSuggestions is enabled on the Windows OS, and false otherwise. If this setting is not
     * supported on the current OS, then false is returned.
     * @throws IOException if there is an error determining if TextSuggestions is enabled on the Windows OS.
     */
    public final boolean isTextSuggestionsEnabled() throws IOException {
        // There is no null check on the provider here, unlike the other accessors.
        return !nativeProvider.areTextSuggestionsDisabled();
    }

    /**
     * Enable or disable TextSuggestions on the Windows OS.
     *
     * @param enable If {@code true}, text suggestions will be enabled.  If {@code false}, text suggestions will be
     *               disabled.
     * @throws IOException if there is an error changing the TextSuggestions setting on the Windows OS.
     */
    public final void setTextSuggestionsEnabled(boolean enable) throws IOException {
        nativeProvider.setTextSuggestionsDisabled(!enable);
    }
}
