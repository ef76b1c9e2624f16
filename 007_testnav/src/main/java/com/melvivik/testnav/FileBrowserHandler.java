/*
 * Lists file-system entries for a browser-side file picker as a JSON array of objects with dir,
 * name and path strings. An empty or missing path lists the file-system roots; otherwise the named
 * directory, or the parent of a named file, is listed with a ".." entry first, then visible
 * subdirectories, then files ending in ".srf".
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileBrowserHandler extends BrowserFunction {


		private String dirPath;

		private static final Logger logger = LoggerFactory.getLogger(FileBrowserHandler.class);

		public FileBrowserHandler(Browser browser, ExecutorService callbackThreadpool) {
		    super(browser, callbackThreadpool);
        }

        @Override
        public final AgentResult buildResult() {
			String result;

			if(dirPath == null || dirPath == null || dirPath.trim().length() == 0) {
				result = buildListing(null, true);
			}
			else
			{
				result = buildListing(dirPath, true);
			}

			return new AgentResult(true, requestId, result);

        }

        @Override
        public final void readParams(JsObject input) {
			// A missing property leaves dirPath null, which buildResult treats like a blank path
			// and answers with the root listing.
			dirPath = (String) input.property("3").orElse(null);
        }

		private String buildListing(String path_, Boolean srfOnly_) {
			// If we are given an empty path, list roots
			//
		    if((path_) == null || (path_) == "") {
		    	return joinJson(listRoots());
			}
			File dir = new File(path_);
			// A path that does not exist yields an empty string rather than an empty array.
			if(!dir.exists())
				return "";
			// If this is a file, pick up its parent
			//
			if(!dir.isDirectory()) {
				dir = dir.getParentFile();
			}

			// The complete listing is this parent dir contents with the ".." dir in front.
			//
			ArrayList listing = new ArrayList();
			ArrayList srfList = new ArrayList();

			File parent = dir.getParentFile();
			// At a root, getParentFile returns null, so the ".." entry gets an empty path.
			listing.add(entryJson(true, "..", parent == null ? "" : parent.getAbsolutePath()));
			File[] list = dir.listFiles();
			if(list != null) {
				for (int i = 0; i < list.length; i++) {
					File f = list[i];
					if(!f.isHidden()) {
						String f_name = f.getName();
						if(f.isDirectory()) {
							// Get "Documents and Setting" files on C:\ only on windows XP.
							if(f.getName().equals("Documents and Settings") && f.getParent() != null && f.getParent().equals("C:\\") && !System.getProperty("os.name").toLowerCase().equals("windows xp"))
							{
								// Do not add File to the listing.
							}
							else
							{
								// Add all directories to the listing.
								listing.add(entryJson(f.isDirectory(), f.getName(), f.getAbsolutePath()));
							}
						} else {
							// Files are added only when srf files are asked for,
	 						// and only those with the ".srf" extension.
							if(srfOnly_ && (f_name.toString().toLowerCase().lastIndexOf(".srf") >= 0) &&
									(f_name.toString().length() == (f_name.toString().toLowerCase().lastIndexOf(".srf") + 4))) {

								// The test above is a case-insensitive suffix check: for "A.SRF"
								// the last ".srf" sits at index 1, and 1 + 4 equals the length 5,
								// so it is listed; "a.srf.bak" fails it.
								srfList.add(entryJson(f.isDirectory(), f_name, f.getAbsolutePath()));
							}
						}
					}
				}
			}

			// Directories keep the order returned by listFiles, and all .srf files are appended
			// after them.
			listing.addAll(srfList);

			return joinJson(listing);
		}

    private ArrayList listRoots() {
        // Find roots
        //
        File[] roots = File.listRoots();
        ArrayList items = new ArrayList();
        // Only roots that report as directories are listed, each using its absolute path as both
        // name and path.
        for(int i=0;i<roots.length;i++) {
            File d = roots[i];
            if(d.isDirectory())
                items.add(entryJson(true, d.getAbsolutePath(), d.getAbsolutePath()));
        }
        return items;
    }

        private static String entryJson(boolean dir, String name, String path) {
            // Backslashes are doubled so Windows paths stay valid inside the JSON strings; the dir
            // flag is written as the string "true" or "false", not as a JSON boolean.
            name=name.replace("\\","\\\\");
            path=path.replace("\\","\\\\");
            return "{" + "\"dir\":\"" + Boolean.toString(dir) + "\",\"name\":\"" + name + "\",\"path\":\"" + path +"\"}";
        }

        private static String joinJson(ArrayList root) {
			// A null or empty list gives "" instead of "[]"; otherwise the entries are joined with
			// commas between them, so two entries become [e1,e2].
			if(root == null || (root != null && (root.size() <= 0)))
				return "";
            StringBuffer buff = new StringBuffer();
            buff.append("[");
            for(int i=0;i<root.size();i++) {
            if(i == (root.size()-1)){
                buff.append((String)root.get(i));
            }
            else
            {
                buff.append((String) root.get(i));
                buff.append(",");
            }
            }
            buff.append("]");
            return buff.toString();
        }
    }
