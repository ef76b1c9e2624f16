package com.melvivik.testnav.natives;

import com.melvivik.testnav.AppContext;
import com.melvivik.testnav.AppFailure;
import com.melvivik.testnav.ControllerApi;
import com.melvivik.testnav.NativeClassLoader;
import com.melvivik.testnav.NativeConfig;
import com.melvivik.testnav.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps the native provider; every query treats a missing handle as no match or an empty result.
 */
public class NativeWindowManager {
	private static final Logger logger = LoggerFactory.getLogger(NativeWindowManager.class);
	private ControllerApi nativeHandle;
	private boolean assessmentPending = true;
	private String cachedWindowTitle = null;
    private String [] searchNames;

	public final void initialize() throws AppFailure {
		if (nativeHandle == null) {
			try {
				nativeHandle = NativeClassLoader.getProvider();
				if (isInitialized()) {
					try {
						// Called only to probe the native; its result is discarded and a link
						// error here is rethrown.
						this.getFeatureFlags();
					} catch (UnsatisfiedLinkError e) {
						logger.error("Unable to load Windows 10 native in environment where it is required");
						throw e;
					}

				}
			} catch (UnsatisfiedLinkError e) {
				logger.error("UnsatisfiedLinkError in initializeNative : {}", e.getMessage());
				// Both load failures are turned into AppFailure code 1111 so callers see one
				// failure type.
				throw new AppFailure(1111, e.getMessage());
			} catch (Throwable e) {
				logger.error("Error in initializeNative : {}", e.getMessage());
				throw new AppFailure(1111, e.getMessage());
			}
		}
	}

    public final void release()
    {
        // Only Linux resets the site on release; other platforms do nothing here.
        if (nativeHandle != null && RuntimeEnvironment.isLinux()) {
            nativeHandle.resetSite(null);
        }
    }

	public final void lock() throws AppFailure {
		try {
			NativeConfig config = new NativeConfig();

			config.setWindowName(RuntimeEnvironment.getInstance().getAppName());

			// The native calls back this method name when focus is lost, so renaming it breaks
			// that callback.
			config.setLostFocusMethodName("h");
			config.setUseAssessmentMode(AppContext.getInstance().isMacAssessmentMode());
			nativeHandle.initialize(config);
		} catch (UnsatisfiedLinkError e) {
			logger.error("UnsatisfiedLinkError in lock : {}", e.getMessage());
			throw new AppFailure(1111, e.getMessage());
		} catch (Throwable e) {
			logger.error("Error in lock : {}", e.getMessage());
			throw new AppFailure(1111, e.getMessage());
		}
	}

	public final void setSearchNames(String[] searchTerms) {
		this.searchNames = searchTerms;
	}

    public final int matchMask() {

		// If we are not initialized then return -1 for no match
		// If native returns no window names, return -1 as no match
		// If no searchterm is set, no matching can be performed, so return -1
		// Otherwise each matching search name sets the bit at its index
        if (nativeHandle != null) {
            String[] nativeWindowNames = nativeHandle.getWindowNames();

            // If either array is null return -1 and no match
            if (nativeWindowNames == null || searchNames == null) {
                return -1;
            }

            // If either array is an empty set then return -1 and no match
            if (nativeWindowNames.length == 0 || searchNames.length == 0) {
                return -1;
            }

            // Convert the array of native window names to a list before search
            List<String> nativeList = Arrays.asList(nativeWindowNames);

            // Stays -1 until the first match so "no match" differs from a mask of zero.
            int successMask = -1;

            // Loop through the search names; the mask stays -1 without any match,
			// otherwise it is the sum of 2^i over the matching indices
			for (int i = 0; i < searchNames.length; i++) {
				final String searchName = searchNames[i];
				// Comparison ignores case; duplicate window names do not change the result.
				boolean foundValue = nativeList.stream().anyMatch(searchName::equalsIgnoreCase);
				if (foundValue) {
					if (successMask == -1)
						successMask = 0;
					// Bit i marks search name i, so more than 31 names would overflow the int.
					// Example: matches at indices 0 and 2 give 1 + 4 = 5.
					int pwr = (int) Math.pow(2, i);
					successMask += pwr ;
				}
            }

            return successMask;

        } else {

            return -1;
        }
    }

    public final boolean matchWindow(final String[] applicationNames) {
		if (this.nativeHandle != null) {
			String[] nativeWindowNames = this.nativeHandle.getWindowNames();

			if (applicationNames == null || nativeWindowNames == null) {
				return false;
			}
			if (applicationNames.length == 0 || nativeWindowNames.length == 0) {
				return false;
			}

			// Sets drop duplicates before the case-insensitive any-to-any comparison.
			HashSet<String> nativeWindowNameSet = new HashSet<String>(Arrays.asList(nativeWindowNames));
			HashSet<String> searchNameSet = new HashSet<String>(Arrays.asList(applicationNames));

			boolean foundMatch = searchNameSet.stream()
					.anyMatch(appName -> nativeWindowNameSet.stream().anyMatch(appName::equalsIgnoreCase));

			if (foundMatch) {
				if(RuntimeEnvironment.isWindows()) {
					// On Windows the native is told the app's window name before the hook is
					// enabled.
					nativeHandle.setWindowName(RuntimeEnvironment.getInstance().getAppName());
				}
				nativeHandle.setHookEnabled(foundMatch);
				// Once cleared by a match, nothing in this class sets the pending flag back to
				// true.
				assessmentPending = false;
				return true;
			}
		}

		return false;
	}

	public final String currentWindowName() {
		if (nativeHandle != null) {
			return nativeHandle.getWindowTitle();
		} else {
			// Returns the literal text "NULL" instead of null when the native is not loaded.
			return "NULL";
		}
	}

	public final void resetState() {
		if(nativeHandle != null) {
			nativeHandle.getState();
		}
	}

    public final boolean isAssessmentPending() {
		return assessmentPending;
	}

    public final String getCachedWindowTitle() {
		// Cached only on Windows and only after the first non-null result; elsewhere it stays
		// null.
		if(RuntimeEnvironment.isWindows() && cachedWindowTitle == null) {
			// Assumes the native handle is loaded; otherwise this throws NullPointerException.
			cachedWindowTitle = nativeHandle.getWindowName();
		}
		return cachedWindowTitle;
	}

    public final NativeWindowInfo[] getWindowInfos() {
		if (nativeHandle != null) {
			return nativeHandle.getWindowInfos();
		} else return null;
    }
    
    public final Map getFeatureFlags() {
		Map featureFlags = new HashMap<String, Boolean>();
		// Returns an empty map when not initialized, never null.
		if (isInitialized()) {
			boolean isRoamingEnabled = nativeHandle.isHooked();
			boolean isHistoryEnabled = nativeHandle.isWindowFocused();
			featureFlags.put("isRoamingEnabled", isRoamingEnabled);
			featureFlags.put("isHistoryEnabled", isHistoryEnabled);

		}

		return featureFlags;
	}
    
    // Returns false when the native handle has not been loaded
    public final boolean isInitialized() {
        boolean result = false;
        if  (nativeHandle != null) {
            result = nativeHandle.isCloudClipboardSupported();
        }
        return result;
    }

    // Returns false when the native handle has not been loaded
    public final boolean isAvailable() {
        boolean result = false;
        if  (nativeHandle != null) {
            result = nativeHandle.isLocked();
        }
        return result;
    }
	
}
