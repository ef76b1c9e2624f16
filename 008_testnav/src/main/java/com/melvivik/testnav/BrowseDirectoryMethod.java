package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * For Java JS bridge that retrieve the list of files and directories.
 *
 * Performs some filtering on acceptable file types.
 *
 */
public class BrowseDirectoryMethod extends BrowserFunction {

    /**
     * Logger for tracking app performance and debugging.
     */
    private static final Logger logger = LoggerFactory.getLogger(BrowseDirectoryMethod.class);

    /**
     * Current directory that is being listed.
     */
    private String startPath;

    /**
     * Constructor.
     *
     * @param bv Chromium browser
     * @param executor the executor service
     */
    public BrowseDirectoryMethod(final Browser bv, final ExecutorService executor) {
        super(bv, executor);
    }

    /**
     * Build the result.
     *
     * @return returns the directory listing as JSON, or an empty string.
     */
    @Override
    public final AgentResult buildResult() {
        String dirList;
        // A null, empty or whitespace-only start path lists the filesystem roots instead of a
        // directory.
        if ((startPath != null) & (startPath != null && startPath.trim().length() != 0)) {
            dirList = BrowseDirectoryMethod.this.listDirectory(startPath, true);
        } else {
            dirList = BrowseDirectoryMethod.this.listDirectory(null, true);
        }
        // The result is always flagged true. An empty string stands for a path that does not exist
        // or an empty listing.
        return new AgentResult(true, requestId, dirList);
    }

    /**
     * Read the start path to use.
     *
     * @param args JS arguments passed from secure browser.
     */
    @Override
    public final void readParams(final JsObject args) {
        // Argument "3" holds the path. If it is missing, startPath is null and the roots are
        // listed.
        startPath = (String) args.property("3").orElse(null);
    }

    /**
     * Read the directory and file structure in the specified directory.
     *
     * @param dirPath directory path
     * @param allowPortableFiles whether .srf files are listed
     *
     * @return returns a JSON object array containing the contents of the specified directory.
     */
    private String listDirectory(final String dirPath, final Boolean allowPortableFiles) {
        // A null path lists the roots rather than a directory.
        if ((dirPath == null) || (dirPath == "")) {
            return joinJson(BrowseDirectoryMethod.this.listRoots());
        }

        File currDir = new File(dirPath);

        // @formatter:off

        if (!currDir.exists()) {
            // A path that does not exist gives an empty string, not an empty JSON array.
            return "";
        } else if (!currDir.isDirectory()) {
            // A path naming a file lists the directory that contains it.
            currDir = currDir.getParentFile();
        }

        // Loop through each file or directory in the current directory add into an array.
        ArrayList files = new ArrayList();
        ArrayList portableFiles = new ArrayList();
        File fparent = currDir.getParentFile();
        // The ".." entry is always first. At a root it has no parent, so its path is empty.
        files.add(
            entryJson(true, "..", fparent == null ? "" : fparent.getAbsolutePath())
        );
        // listFiles returns null when the directory cannot be read. Only the ".." entry is then
        // returned.
        File[] fz = currDir.listFiles();

        int i;
        if (fz != null) {
            for (i = 0; i < fz.length; i++) {

                File fl = fz[i];
                // Hidden files and directories are never listed.
                if (!fl.isHidden()) {

                    String fname = fl.getName();

                    // Directories are listed in the order listFiles gives. "Documents and
                    // Settings" directly under C:\ is skipped unless os.name is Windows XP.
                    if (fl.isDirectory()) {

                        // Excluding Documents and Settings folder in Windows.

                        if (!(fl.getName().equals("Documents and Settings") && (fl.getParent() != null) && (fl.getParent().equals("C:\\"))
                            && (!System.getProperty("os.name").toLowerCase().equals("windows xp")))) {

                            files.add(entryJson(fl.isDirectory(), fl.getName(), fl.getAbsolutePath()));

                        }
                    } else if (allowPortableFiles) {
                        if (fname.toString().toLowerCase().lastIndexOf(".srf") >= 0) {
                            // Keeps only names whose last ".srf", in any case, ends the name. For
                            // example, "a.srf" has length 5 = 1 + 4 and is kept, while "a.srf.bak"
                            // is dropped.
                            if (fname.toString().length() == fname.toString().toLowerCase().lastIndexOf(".srf") + 4) {
                                portableFiles.add(entryJson(fl.isDirectory(), fname, fl.getAbsolutePath()));
                            }
                        }
                    }

                }
            }
        }
        // .srf files always come after all directories.
        files.addAll(portableFiles);
        return joinJson(files);

        // @formatter:on
    }

    /**
     * Get list of root paths.
     *
     * @return returns a list of JSON entries for the root paths
     */
    private ArrayList listRoots() {
        ArrayList dirarray = new ArrayList();
        File objdir;
        File[] roots = File.listRoots();
        int i;

        for (i = 0; i < roots.length; i++) {

            objdir = roots[i];

            if (objdir.isDirectory()) {

                // Name and path are both the absolute root path, for example "C:\".
                dirarray.add(
                    entryJson(objdir.isDirectory(), objdir.getAbsolutePath(), objdir.getAbsolutePath())

                );
            }
        }

        return dirarray;

    }

    /**
     * Convert parameters into JSON string representation.
     *
     *
     * @param dir true if this is a directory.
     * @param name name of the file or directory being listed.
     * @param path full path to the file or directory being listed.
     * @return returns a JSON representation of a directory entry.
     */
    private static String entryJson(final boolean dir, final String name, final String path) {
        // Only backslashes are escaped, so C:\Users is written as "C:\\Users". "dir" is the string
        // "true" or "false", not a JSON boolean.
        return "{" + "\"dir\":\"" + dir + "\"," + "\"name\":\"" + name.replace("\\", "\\\\") + "\"," + "\"path\":\"" + path.replace("\\", "\\\\") + "\"" + "}";
    }

    /**
     * Combine an array of JSON values into a JSON array and convert to String.
     *
     * @param dirarray an array of JSON value objects.
     * @return returns a JSON array of the entries, or an empty string if there are none.
     */
    private static String joinJson(final ArrayList dirarray) {
        // A null or empty list gives an empty string rather than "[]".
        if ((dirarray == null) || (dirarray != null && dirarray.size() <= 0)) {
            return "";
        }

        StringBuffer sbuff = new StringBuffer();

        sbuff.append("[");

        int i;

        for (i = 0; i < dirarray.size(); i++) {

            // Commas go only between entries, so three entries give "[a,b,c]".
            if (i == dirarray.size() - 1) {
                sbuff.append((String) dirarray.get(i));
            } else {
                sbuff.append((String) dirarray.get(i));
                sbuff.append(",");
            }

        }

        sbuff.append("]");
        return sbuff.toString();
    }
}
