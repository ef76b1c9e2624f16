package com.melvivik.testnav.launch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The primary purpose of this class is to provide a filter on a list of {@link com.melvivik.testnav.launch.UpdateFile} objects
 * based on the current operating system platform.  The items administered by this class will (when
 * appropriate) include the 'common' classification and the detected platform.  Other platform values
 * (windows, osx, linux32, and linux64) are ignored, for example, if the detected platform is linux64.
 *
 */
public final class PlatformFilteredList
	{
	/*--------------------------------------------------------------------------------*/
	/* PRIVATE DATA */
	
	private List items = new ArrayList();
	/**
	 * Fixed at construction; every platform-specific group is matched against this value, so a
	 * null platform fails as soon as such an item is offered.
	 */
	private Launcher.OperatingSystem platform;
	/**
	 * Cleared by every successful add so the next getItems call sorts again; getItems sets it back
	 * to true.
	 */
	private boolean sorted = false;
	private String name = "";
	
	/*--------------------------------------------------------------------------------*/
	/* CONSTRUCTORS */

	public PlatformFilteredList(Launcher.OperatingSystem platform)
		{
		this.platform = platform;
		}
	
	/*--------------------------------------------------------------------------------*/
	/* MUTATORS */

	public final boolean addIfPlatformMatches(UpdateFile item)
		{
		boolean added = false;
		// Group names are matched exactly and case-sensitively; a group not listed here falls
		// through and the item is dropped, returning false.
		switch (item.getUpdateGroup())
			{
			// Common items are kept whatever the platform.
			case "common":
				added = this.items.add(item);
				this.sorted = false;
				break;
			case "windows":
				if (this.platform.equals(Launcher.OperatingSystem.WINDOWS))
					{
					added = items.add(item);
					this.sorted = false;
					}
				break;
			case "osx":
				if (this.platform.equals(Launcher.OperatingSystem.OSX))
					{
					added = this.items.add(item);
					this.sorted = false;
					}
				break;
			case "linux32":
				if (this.platform.equals(Launcher.OperatingSystem.LINUX32))
					{
					added = this.items.add(item);
					this.sorted = false;
					}
				break;
			case "linux64":
				if (this.platform.equals(Launcher.OperatingSystem.LINUX64))
					{
					added = this.items.add(item);
					this.sorted = false;
					}
				break;
			}
		return added;
		}
	
	/*--------------------------------------------------------------------------------*/
	/* ACCESSORS */

	public final List<UpdateFile> getItems()
		{
		if (!this.sorted)
			{
			// Requires the stored items to be mutually Comparable, or the sort throws
			// ClassCastException.
			Collections.sort(this.items);
			this.sorted = true;
			}

		// The live backing list is returned, so anything added through it leaves the sorted flag
		// untouched.
		return this.items;
		}

	public final String getName()
		{
		return this.name;
		}

	public final void setName(String name)
		{
		this.name = name;
		}
	
	/*--------------------------------------------------------------------------------*/
	/* DATA CHECKS */

	public final boolean containsId(String id)
		{
		// A linear scan by file name; duplicates are allowed in the list, so this only reports
		// whether at least one exists.
		for (UpdateFile item : (List<UpdateFile>)this.items)
			{
			if (item.getFileName().equals(id))
				{
				return true;
				}
			}

		return false;
		}
	}
