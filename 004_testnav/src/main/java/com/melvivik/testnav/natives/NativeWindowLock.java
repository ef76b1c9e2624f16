/*
 * Wraps a native ControllerApi handle from NativeClassLoader and exposes locking, process matching
 * and window queries on it. loadNative must run first. Until it does, most queries return a
 * default such as false, null, -1, "NULL" or an empty map, while lock and, on Windows,
 * getWindowName need the handle set. getMatchBitmask checks the names given to setProcessNames,
 * whereas tryLockMatching takes its list on each call.
 */
package com.melvivik.testnav.natives;

import com.melvivik.testnav.AppEnvironment;
import com.melvivik.testnav.CodedException;
import com.melvivik.testnav.NativeClassLoader;
import com.melvivik.testnav.NativeConfig;
import com.melvivik.testnav.ControllerApi;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NativeWindowLock {
    private static final Logger logger = LoggerFactory.getLogger(NativeWindowLock.class);

    /**
     * Null until loadNative succeeds; every method that reads it checks for null first, except
     * lock and getWindowName.
     */
    private ControllerApi nativeHandle;
    /**
     * Starts true, and only a successful tryLockMatching sets it to false.
     */
    private boolean unlocked = true;
    private String windowName = null;
    private String[] processNames;

    public NativeWindowLock() {

    }

    @SneakyThrows
    public final void loadNative() {
        // Once a handle is loaded it is kept, so later calls return without loading again.
        if (nativeHandle != null) { return; }

        try {
            nativeHandle = NativeClassLoader.getProvider();
        } catch (UnsatisfiedLinkError e) {
            logger.error("UnsatisfiedLinkError in lock : {}", e.getMessage());
            throw new CodedException(1111, e.getMessage());
        } catch (Throwable t) {
            logger.error("Error in lock : {}", t.getMessage());
            throw new CodedException(1111, t.getMessage());
        }
    }

    /**
     * Releases the native handle; only done on Linux.
     */
    public final void releaseOnLinux() {
        if (nativeHandle != null && AppEnvironment.isLinux()) {
            nativeHandle.resetSite(null);
        }
    }

    @SneakyThrows
    public final void lock() {
        // With no handle loaded, the NullPointerException thrown here is caught and wrapped as
        // CodedException 1111.
        try {
            NativeConfig nc = new NativeConfig();
            nc.setWindowName(AppEnvironment.getInstance().getAppName());
            nc.setLostFocusMethodName("h");

            nativeHandle.initialize(nc);

        } catch (UnsatisfiedLinkError e) {
            logger.error("UnsatisfiedLinkError in lock : {}", e.getMessage());
            throw new CodedException(1111, e.getMessage());
        } catch (Throwable t) {
            logger.error("Error in lock : {}", t.getMessage());
            throw new CodedException(1111, t.getMessage());
        }
    }

    public final void setProcessNames(String[] processNames) {
        this.processNames = processNames;
    }

    /**
     * Sets bit i for each configured name at index i that matches a window name, ignoring case. It
     * returns -1 for no handle, a null or empty list, or no match. Example: with names
     * {"a","b","c"} and "B" and "c" running, the mask goes from -1 to 0, then adds 2 and 4, and
     * returns 6.
     */
    public final int getMatchBitmask() {
        if (nativeHandle == null) {
            return -1;
        }

        String[] runningProcesses = nativeHandle.getWindowNames();
        if (runningProcesses == null || processNames == null) {
            return -1;
        }

        if (runningProcesses.length == 0 || processNames.length == 0) {
            return -1;
        }

        int mask = -1;

        List<String> runningProcessList = Arrays.asList(runningProcesses);

        for (int i=0; i<processNames.length; i++) {
            String procName = processNames[i];

            if (runningProcessList.stream().anyMatch(procName::equalsIgnoreCase)) {
                if (mask < 0) {
                    mask = 0;
                }

                // The compound assignment narrows the double from Math.pow back to int.
                mask += Math.pow(2, i);
            }
        }

        return mask;
    }

    /**
     * Succeeds if any requested name equals any window name, ignoring case; duplicate names
     * collapse in the sets and do not change the result.
     */
    public final boolean tryLockMatching(String[] processes) {
        if (nativeHandle == null) {
            return false;
        }

        String[] runningProcesses = nativeHandle.getWindowNames();
        if (processes == null || runningProcesses == null) {
            return false;
        }

        if (processes.length == 0 || runningProcesses.length == 0) {
            return false;
        }

        Set<String> runningProcessSet = new HashSet<>(Arrays.asList(runningProcesses));
        Set<String> processSet = new HashSet<>(Arrays.asList(processes));

        boolean result = processSet.stream().anyMatch(s -> runningProcessSet.stream().anyMatch(s::equalsIgnoreCase));

        if (result == true) {

            // Only on Windows is the native window name set before the hook is enabled.
            if (AppEnvironment.isWindows()) {
                nativeHandle.setWindowName(AppEnvironment.getInstance().getAppName());
            }

            nativeHandle.setHookEnabled(result);
            unlocked = false;
            return true;

        } else {
            return false;
        }
    }

    public final String getNativeStatus() {
        if (nativeHandle != null) {
            return nativeHandle.getWindowTitle();
        }

        // Returns the literal text "NULL" when no handle is loaded.
        return "NULL";
    }

    public final void unlock() {
        if (nativeHandle != null) {
            nativeHandle.getState();
        }
    }

    public final boolean isUnlocked() {
        return unlocked;
    }

    public final String getWindowName() {
        // On Windows the handle must be loaded before the first call. After that the cached name
        // is returned, so later native changes are not picked up.
        if (AppEnvironment.isWindows() && windowName == null) {
            windowName = nativeHandle.getWindowName();
        }

        return windowName;
    }

    public final NativeWindowInfo[] getWindowInfos() {
        NativeWindowInfo[] windows = null;

        if (nativeHandle != null) {
            windows = nativeHandle.getWindowInfos();
        }

        return windows;
    }

    public final Map getFeatureFlags() {
        Map flags = new HashMap();

        // The map gets its two entries only when isEnabled is true; otherwise it is returned
        // empty.
        if (isEnabled()) {
            boolean isRoamingEnabled = nativeHandle.isHooked();
            boolean isHistoryEnabled = nativeHandle.isWindowFocused();

            flags.put("isRoamingEnabled", isRoamingEnabled);
            flags.put("isHistoryEnabled", isHistoryEnabled);
        }

        return flags;
    }

    public final boolean isEnabled() {
        boolean result = false;
        if (nativeHandle != null) {
            result = nativeHandle.isCloudClipboardSupported();
        }
        return result;
    }

    public final boolean isActive() {
        boolean result = false;
        if (nativeHandle != null) {
            result = nativeHandle.isLocked();
        }
        return result;
    }

}
