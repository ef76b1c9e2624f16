package com.melvivik.testnav.launch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Collects the UpdateFile entries that apply to one platform and returns them sorted on demand.
 */
public final class PlatformFilter {
	private List entries;
	private boolean sorted;
	private Launcher.OperatingSystem platform;
	private String label;
	private String tag;

	public PlatformFilter(Launcher.OperatingSystem platform) {
		super();
		this.entries = new ArrayList<>();
		this.sorted = false;
		this.label = "";
		this.tag = "";
		this.platform = platform;
	}

	/**
	 * Add a {@link UpdateFile} to the list if its platform matches the platform from which the object was instantiated.
	 * Common platform applies to all platforms.
	 * @param updateFile the UpdateFile to be added.
	 * @return true if the UpdateFile was successfully added.
	 */
	public final boolean addForPlatform(UpdateFile updateFile) {
		boolean result = false;
		// Group names are matched exactly and are case-sensitive. An unknown group is dropped and
		// returns false.
		switch (updateFile.getUpdateGroup()) {
		case "common":
			result = entries.add(updateFile);
			// Every add clears sorted, so the next getSortedEntries sorts again.
			sorted = false;
			break;
		case "windows":
			if (platform.equals(Launcher.OperatingSystem.WINDOWS)) {
				result = entries.add(updateFile);
				sorted = false;
			}
			break;
		case "osx":
			if (platform.equals(Launcher.OperatingSystem.OSX)) {
				result = entries.add(updateFile);
				sorted = false;
			}
			break;
		case "linux32":
			if (platform.equals(Launcher.OperatingSystem.LINUX32)) {
				result = entries.add(updateFile);
				sorted = false;
			}
			break;
		case "linux64":
			if (platform.equals(Launcher.OperatingSystem.LINUX64)) {
				result = entries.add(updateFile);
				sorted = false;
			}
			break;
		default:
			break;

		}
		return result;
	}

	public final boolean containsEntry(String name) {
		for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
			// Linear scan by exact file name. addForPlatform does not reject duplicates.
			if (((UpdateFile)iterator.next()).getFileName().equals(name)) {
				return true;
			}
		}
		return false;
	}

	public final List getSortedEntries() {
		if (!sorted) {
			// Uses the entries' natural ordering, so each UpdateFile must be Comparable.
			Collections.sort(entries);
			sorted = true;
		}
		// Returns the live list, and changes made through it bypass the sorted flag.
		return entries;
	}

	public final String getLabel() {
		return label;
	}

	public final void setLabel(String label) {
		this.label = label;
	}
}
