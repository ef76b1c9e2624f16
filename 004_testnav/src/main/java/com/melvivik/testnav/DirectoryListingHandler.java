/*
 * Turns a JS request for a folder listing into a JSON array string of entries with dir, name and
 * path fields. buildResponse picks the start path set by parseArguments, and listDirectory walks
 * either the file system roots or one folder. toJsonEntry and toJsonArray then build the text by
 * hand. The result is always returned with the success flag set, even when it is an empty string.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSArray;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DirectoryListingHandler extends JsCallbackTask {

	private static final Logger log = LoggerFactory.getLogger(DirectoryListingHandler.class);

	private String startPath;

	public DirectoryListingHandler(Browser browser, ExecutorService executorService) {
		super(browser, executorService);
	}


	@Override
	public final AgentResult buildResponse() {
		String str = "";
		// A null or whitespace-only path falls through to the roots listing.
		if (startPath != null && (startPath == null || startPath.trim().length() != 0)) {
			str = listDirectory(startPath, true);
		}else{
			str = listDirectory(null, true);
		}
		return new AgentResult(true, callbackId, str);
	}

	@Override
	public final void parseArguments(JSArray arguments) {
		callbackId = (int) arguments.get(0).getNumberValue();
		successCallback = arguments.get(1).getStringValue();
		errorCallback = arguments.get(2).getStringValue();
		// An undefined fourth argument becomes null, which later selects the roots listing.
		startPath = arguments.get(3).isUndefined() ? null : arguments.get(3).getStringValue();
	}

	private String listDirectory(String startPath, Boolean supportSRF) {
		File start = null;
		if (startPath == null || startPath == "") {
			// No start path: list the file system roots
			ArrayList<String> dirList = new ArrayList<String>();

			// Only roots that report as directories are listed, each with its absolute path as
			// both name and path.
			File[] drives = File.listRoots();
			for (int i = 0; i < drives.length; i++) {
				File drive = drives[i];
				if (!drive.isDirectory()) {
					continue;
				}
				dirList.add(toJsonEntry(true, drive.getAbsolutePath(), drive.getAbsolutePath()));
			}
			String filesArray = toJsonArray(dirList);
			return filesArray;
		} else {
			start = new File(startPath);
		}
		// A path that does not exist yields an empty string, not an empty array.
		if (!start.exists()) {
			return "";
		} else {
			// For a file path, the listing is of the folder that holds it.
			if (!start.isDirectory())
				start = start.getParentFile();

			ArrayList<String> fileList = new ArrayList<String>();
			ArrayList<String> srfList = new ArrayList<String>();
			File parentDirectory = start.getParentFile();

			// The first entry is always "..", with an empty path when the folder has no parent, as
			// for a root.
			fileList.add(toJsonEntry(true, "..", parentDirectory == null ? "" : parentDirectory.getAbsolutePath()));

			File files[] = start.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					File file = files[i];
					if (file.isHidden()) {
						continue;
					}
					// Non-hidden directories are all kept, apart from the case the comment below
					// covers. Files are kept only when supportSRF is set and the name ends in .srf
					// in any case. For example, "Report.SRF" has ".srf" at index 6 and length 10 =
					// 6 + 4, so it is kept, while "a.srf.bak" (index 1, length 9) is dropped.
					String fileName = file.getName();
					if (file.isDirectory()) {

						// "Documents and Settings" under C:\ is only listed on Windows XP
						if (!file.getName().equals("Documents and Settings") || (file.getParent() == null)
								|| (!file.getParent().equals("C:\\"))
								|| System.getProperty("os.name").toLowerCase().equals("windows xp")) {
							fileList.add(toJsonEntry(file.isDirectory(), file.getName(), file.getAbsolutePath()));
						}
					} else if (supportSRF && (fileName.toLowerCase().lastIndexOf(".srf") >= 0)
							&& fileName.length() == fileName.toLowerCase().lastIndexOf(".srf") + 4) {
						srfList.add(toJsonEntry(file.isDirectory(), fileName, file.getAbsolutePath()));
					}
				}
			}
			// SRF files are appended after all folders, so folders always come first after "..".
			fileList.addAll(srfList);
			String filesArray = toJsonArray(fileList);
			return filesArray;

		}
	}

	private static String toJsonEntry(boolean dir, String label, String path) {

		// Only backslashes are escaped, so C:\Temp is written as C:\\Temp. The dir value is
		// written as the string "true" or "false", not a JSON boolean.
		label = label.replace("\\", "\\\\");
		path = path.replace("\\", "\\\\");
		return "{" + "\"dir\":\"" + dir + "\"," + "\"name\":\"" + label + "\"," + "\"path\":\"" + path + "\"}";
	}

	@SuppressWarnings("unchecked")
	private static String toJsonArray(ArrayList list) {
		// A null or empty list gives an empty string rather than "[]"; for the roots listing this
		// happens when no root is a directory.
		if (list == null || (list != null && list.size() <= 0)) {
			return "";
		}
		StringBuffer buffer = new StringBuffer();
		buffer.append("[");

		// Entries are joined with commas, with none after the last.
		for (int i = 0; i < list.size(); i++) {
			if (i == list.size() - 1) {
				buffer.append((String) list.get(i));
			} else {
				buffer.append((String) list.get(i));
				buffer.append(",");
			}
		}
		buffer.append("]");
		return buffer.toString();
	}

}
