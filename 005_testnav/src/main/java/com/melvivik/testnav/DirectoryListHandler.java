/*
 * Lists a directory for a script call as a JSON array string of entries, each with dir, name and
 * path fields. parseArgs reads the id, the callbacks and an optional path. buildResult lists the
 * file system roots when the path is missing or blank; otherwise it lists the directory at that
 * path, or the containing directory when the path names a file. A directory listing starts with a
 * ".." entry, then the visible subdirectories, then the files whose names end in ".srf". A path
 * that does not exist yields an empty string rather than an empty array.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSArray;
import com.teamdev.jxbrowser.chromium.JSValue;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DirectoryListHandler extends ScriptCall {

	private static final Logger log = LoggerFactory.getLogger(DirectoryListHandler.class);
	
	private String path;
	
	public DirectoryListHandler(Browser browser, ExecutorService executor) {
		super(browser, executor);
	}

	@Override
	public final AgentResult buildResult() {
		String listing = "";
		
		// A null, empty or whitespace-only path selects the root listing; any other path is passed
		// on untrimmed.
		if ((this.path == null) || ((this.path != null) && (this.path.trim().length() == 0))) {
			listing = listDirectory(null, true);
		}
		else {
			listing = listDirectory(path, true);
		}
		
		AgentResult result = new AgentResult(true, this.requestId, listing);
		return result;
	}

	@Override
	public final void parseArgs(JSArray args) {
		JSValue p;
		
        p = args.get(0);
        this.requestId = (int) p.getNumberValue();
 
        p = args.get(1);
        this.successCallback = p.getStringValue();
 
        p = args.get(2);
        this.errorCallback = p.getStringValue();
        
        p = args.get(3);
        // An undefined fourth argument becomes null, which buildResult treats as a request for the
        // roots.
        this.path = p.isUndefined() ? null : p.getStringValue();
	}

	/**
	 * With onlyFiles false every plain file would be skipped and only directories would be listed;
	 * buildResult always passes true.
	 */
	private String listDirectory(String path, Boolean onlyFiles)
	{
		// Without a path, list the file system roots.
		if ((path == null) || (path == "") )
			return listDirectoryRoots();
		
		File f = new File(path);
		// A path that does not exist gives an empty string, the same value toJsonArray returns
		// when there are no entries.
		if (!f.exists())
			return "";
		
		// A file path lists the directory that contains it
		if (!f.isDirectory())
			f = f.getParentFile();

		ArrayList<String> dirEntries = new ArrayList<String>();
		ArrayList<String> srfFileEntries = new ArrayList<String>();

		// At a root the parent is null, so ".." gets an empty path; if the page sends that path
		// back, buildResult turns it into the root listing.
		String parent = f.getParentFile() == null ? "" : f.getParentFile().getAbsolutePath();
		dirEntries.add(toJsonEntry(true, "..", parent));

		// listFiles returns null when the directory cannot be read, and the reply then holds only
		// the ".." entry.
		File[] entries = f.listFiles();
		
		if (entries != null)
			
		for (int i = 0; i < entries.length; i++) {
			File file = entries[i];
			if (file.isHidden())
				continue;
			String name = file.getName();
			if (file.isDirectory()) {				
				// Special case for hidden directory so it wont display on windows
				if ((file.getName().equals("Documents and Settings"))
					&& (file.getParent() != null)
					&& (file.getParent().equals("C:\\"))
					&& !(System.getProperty("os.name").toLowerCase().equals("windows xp"))) {					
				} else {
					dirEntries.add(toJsonEntry(file.isDirectory(),file.getName(), file.getAbsolutePath()));
				}
			}
			else {
				if (onlyFiles)							
				{
					// Matches names ending in ".srf" in any letter case. For "Test.SRF",
					// lastIndexOf gives 4, and 4 + 4 equals the length 8, so it matches. For
					// "a.srf.bak", 1 + 4 is not 9, so it is skipped.
					if ((name.toString().toLowerCase().lastIndexOf(".srf") >= 0) &&
						(name.toString().length() == (name.toString().toLowerCase().lastIndexOf(".srf") + 4))){
						srfFileEntries.add(toJsonEntry(file.isDirectory(), name, file.getAbsolutePath()));
					}
					
				}
			}
			
		}

		// Now bring in all of the srf files.
		dirEntries.addAll(srfFileEntries);
		
		return toJsonArray(dirEntries);
	}

	private String listDirectoryRoots() {
		ArrayList<String> dirEntries = new ArrayList<String>();

		File[] roots = File.listRoots();
		for (int i = 0; i < roots.length; i++) {
			File f = roots[i];
			if (f.isDirectory()) {
				// Each root uses its absolute path as both name and path, and roots that are not
				// directories are left out.
				dirEntries.add(toJsonEntry(true, f.getAbsolutePath(), f.getAbsolutePath()));
			}
		}

		return toJsonArray(dirEntries);
	}
		

	/**
	 * Backslashes are doubled so that Windows paths stay valid inside JSON strings; for example
	 * C:\Users becomes C:\\Users. Other characters are copied unchanged, and dir is written as the
	 * string "true" or "false", not as a JSON boolean.
	 */
	private static String toJsonEntry(boolean isDir, String name, String path)
	{
		name = name.replace("\\", "\\\\");
		path = path.replace("\\", "\\\\");

		return "{" + "\"dir\":" + "\"" + isDir + "\","
				+ "\"name\":" + "\"" + name + "\","
				+ "\"path\":" + "\"" + path + "\"" + "}";
	}

	private static String toJsonArray(ArrayList<String> entries)
	{
		// An empty or null list gives "" rather than "[]".
		if ((entries == null) || (entries.size() <= 0))
			return "";

		StringBuffer sb = new StringBuffer();
		sb.append("[");
		for (int i = 0; i < entries.size(); i++) {
			// A comma goes only between entries, so entries a and b produce [a,b].
			if (i == entries.size() - 1) {
				sb.append(entries.get(i));
			}
			else {
				sb.append(entries.get(i));
				sb.append(",");
			}
		}
		sb.append("]");

		return sb.toString();
	}
}
