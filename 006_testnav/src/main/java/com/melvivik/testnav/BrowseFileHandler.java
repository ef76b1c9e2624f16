/*
 * Lists a folder for a page-side file picker and returns it as JSON array text. readArgs stores
 * the requested path in a field, and buildResult turns it into either the file-system roots or
 * that folder's contents. A folder listing puts a ".." entry for the parent first, then
 * subfolders, then files whose names end in .srf. Each entry is hand-built JSON with string-valued
 * dir, name and path keys.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

import org.slf4j.LoggerFactory;

public class BrowseFileHandler extends BridgeAction
{
    /**
     * Set by readArgs and read by the next buildResult; JsBridge keeps one instance per message,
     * so the value carries over between requests.
     */
    private String selectedPath;

    static
    {
        LoggerFactory.getLogger(BrowseFileHandler.class);
    }

    public BrowseFileHandler(final Browser browser, final ExecutorService executors)
    {
        super(browser, executors);
    }

    @Override
    public final com.melvivik.testnav.AgentResult buildResult()
    {
        String json = null;
        // A null, empty or all-whitespace path shows the roots; any other path is passed on
        // untrimmed.
        if (selectedPath == null || (selectedPath != null && selectedPath.trim().length() == 0) ) 
        {
            json = listDirectory(null, true);
        }
        else
        {
            json = listDirectory(selectedPath, true);
        }

        return new com.melvivik.testnav.AgentResult(true, callbackId, json);
    }

    /**
     * Reads the path to browse.
     *
     * @param params arguments from the page.
     */
    @Override
    public final void readArgs(final com.teamdev.jxbrowser.js.JsObject params)
    {      
        // A missing argument becomes null here instead of throwing, and a null path lists the
        // roots.
        this.selectedPath = (String) params.property("3").orElse(null);
    }

    private String listDirectory(final String path, final Boolean includeNonSrfFiles)
    {
        if (path == null || path == "")
        {
            return arrayJson(listRoots());
        }

        final File fpath = new File(path);
        // A path that does not exist gives an empty string, not an empty array.
        if (!fpath.exists())
        {
            return "";
        }

        // When a file is given, its containing folder is listed, so the page can pass a previously
        // chosen .srf file.
        final File dir = fpath.isDirectory() ? fpath : fpath.getParentFile();

        java.util.ArrayList<String> files = new java.util.ArrayList<String>();
        final java.util.ArrayList<String> dirs = new java.util.ArrayList<String>();

        final File parent = dir.getParentFile();
        // At a root the parent is null, so ".." carries an empty path.
        dirs.add(entryJson(true, "..", (parent == null) ? "" : parent.getAbsolutePath()));

        final File[] fs = dir.listFiles();
        // listFiles returns null for a folder that can't be read, and then only ".." is returned.
        if (fs != null)
        {
            for (int i = 0; i < fs.length; i++)
            {
                final File f = fs[i];
                if (!f.isHidden())
                {
                    final String name = f.getName();
                    // A folder is kept unless it is named "Documents and Settings" and sits
                    // directly under C:\; even then it is kept when os.name, in any letter case,
                    // is "Windows XP".
                    if (f.isDirectory())
                    {
                        // C:\Documents and Settings is omitted except on Windows XP
                        if (!f.getName().equals("Documents and Settings") || f.getParent() == null || !f.getParent().equals("C:\\") ||
                                System.getProperty("os.name").toLowerCase().equals("windows xp"))
                        {
                            dirs.add(entryJson(f.isDirectory(), f.getName(), f.getAbsolutePath()));
                        }
                    }
                    else
                    {
                        // With the flag false no files are listed at all; with it true only .srf
                        // files are listed.
                        if (includeNonSrfFiles)
                        {
                            int index = name.toString().toLowerCase().lastIndexOf(".srf");
                            // A case-insensitive suffix test: for "Exam.SRF" the index is 4 and 4
                            // + 4 equals the length 8, so the file is kept; "a.srf.bak" gives
                            // index 1 against length 9, so it is dropped.
                            if (index >= 0 && name.toString().length() == index + 4)
                            {
                                files.add(entryJson(f.isDirectory(), name, f.getAbsolutePath()));
                            }
                        }
                    }
                }
            }
        }
        // Directories are listed first, followed by the .srf files
        dirs.addAll(files);
        return arrayJson(dirs);
    }

    private java.util.ArrayList<String> listRoots()
    {
        final java.util.ArrayList<String> ret = new java.util.ArrayList<String>();
        final File[] fs = File.listRoots();
        for (int i = 0; i < fs.length; i++)
        {
            final File f = fs[i];
            if (f.isDirectory())
            {
                ret.add(entryJson(true, f.getAbsolutePath(), f.getAbsolutePath()));
            }
        }

        return ret;
    }

    private static String entryJson(final boolean isDir, final String fname, final String fpath)
    {
        // Only backslashes are escaped, so the Windows path C:\ is written as "C:\\" and decodes
        // back to C:\ on the page; dir is written as the quoted string "true" or "false".
        final String name = fname.replace("\\", "\\\\");
        final String path = fpath.replace("\\", "\\\\");
        final StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"dir\":");
        sb.append("\"" + isDir + "\"");
        sb.append(",");
        sb.append("\"name\":");
        sb.append("\"" + name + "\"");
        sb.append(",");
        sb.append("\"path\":");
        sb.append("\"" + path + "\"");
        sb.append("}");
        return sb.toString();
    }

    private static String arrayJson(final java.util.ArrayList<String> items)
    {
        // An empty list gives an empty string, not "[]"; a folder listing always holds "..", so
        // only the roots list can hit this.
        if (items == null || (items != null && items.size() <= 0))
        {
            return "";
        }

        final StringBuffer buf = new StringBuffer();

        buf.append("[");
        for (int i = 0; i < items.size(); i++)
        {
            if (i == items.size() - 1)
            {
                buf.append(items.get(i));
            }
            else
            {
                buf.append(items.get(i));
                buf.append(",");
            }
        }
        buf.append("]");
        return buf.toString();
    }
}
