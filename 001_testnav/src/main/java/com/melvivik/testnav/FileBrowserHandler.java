/*
 * Lists a directory for a browser-side file picker and returns the listing as a hand-built JSON
 * array string. readParams stores the start directory from argument "3". buildResult passes it, or
 * null when it is missing or blank, to listDirectory, always with onlySrf true. listDirectory
 * returns the file system roots when there is no path. Otherwise it returns a ".." entry, then the
 * subfolders that are not hidden, then files ending in ".srf" in any letter case; entryJson
 * formats each entry and toJsonArray joins them.
 */
package com.melvivik.testnav;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileBrowserHandler
    extends BrowserFunction
{
    private static final Logger LOG = LoggerFactory.getLogger( FileBrowserHandler.class );
    private String startDir;

    public FileBrowserHandler( Browser browser, ExecutorService exMain )
    {
        super( browser, exMain );
    }

    @Override
    public final void readParams( JsObject argsObj )
    {
        this.startDir = (String) argsObj.property( "3" ).orElse( null );
    }


    @Override
    public final AgentResult buildResult()
    {
        String json;
        // A whitespace-only value such as "   " trims to length 0, so it lists the roots rather
        // than being resolved as a path.
        if ( ( startDir != null ) && ( startDir.trim().length() != 0 ) )
        {
            json = listDirectory( startDir, true );
        }
        else
        {
            json = listDirectory( null, true );
        }
        return new AgentResult( true, this.requestId, json );
    }


    /**
     * Returns a JSON array with an entry for the parent folder, each visible subfolder and, if onlySrf is
     * set, each .srf file in the directory. Lists the file system roots if no path is given and returns an
     * empty string if the path does not exist.
     * <p/>
     * [{"dir":"true","name":"dirname","path":"/blah/blah/dirname"},
     * {"dir":"false","name":"filename.srf","path":"/blah/blah/dirname/filename.srf"}]
     */
    private String listDirectory( String path, Boolean onlySrf )
    {
        if ( ( path == null ) || ( path == "" ) )
        {
            return toJsonArray( listRoots() );
        }

        // A relative path is resolved by java.io.File against the JVM's working directory.
        File f = new File( path );
        if ( !f.exists() )
        {
            // A missing path gives an empty string rather than "[]", and buildResult still wraps
            // it in a successful AgentResult.
            return "";
        }

        if ( !f.isDirectory() )
        {
            // A path to an existing file lists the folder that contains it.
            f = f.getParentFile();
        }

        ArrayList files = new ArrayList();
        ArrayList srfFiles = new ArrayList();

        // add ".." as first item:
        File parent = f.getParentFile();
        // At a root such as "/" or "C:\" there is no parent, so the ".." entry carries an empty
        // path.
        String parentPath = "";
        if ( parent != null )
        {
            parentPath = parent.getAbsolutePath();
        }
        files.add( entryJson( true, "..", parentPath ) );

        // listFiles returns null when the directory cannot be read, which leaves a listing holding
        // only the ".." entry.
        File[] children = f.listFiles();
        if ( children != null )
        {
            for ( int i = 0; i < children.length; i++ )
            {
                File child = children[i];
                if ( child.isHidden() )
                {
                    continue;
                }

                String name = child.getName();
                if ( child.isDirectory() )
                {
                    // "Documents and Settings" under C:\ is hidden except on Windows XP
                    if ( child.getName().equals( "Documents and Settings" ) )
                    {
                        // The parent is compared as the exact string "C:\", so the folder is
                        // skipped only directly under that drive root and only when os.name is not
                        // "windows xp".
                        if ( ( child.getParent() != null ) && ( child.getParent().equals("C:\\") ) )
                        {
                            if ( !System.getProperty( "os.name" ).toLowerCase().equals( "windows xp" ) )
                            {
                                // dont add as folder to look into
                                continue;
                            }
                        }
                    }

                    // folders are listed before .srf files
                    files.add( entryJson( child.isDirectory(), child.getName(), child.getAbsolutePath() ) );
                }
                else if ( onlySrf && ( name.toLowerCase().lastIndexOf( ".srf" ) >= 0 ) && ( name.length() == name.toLowerCase().lastIndexOf( ".srf" ) + 4 ) )
                {
                    // The suffix test needs ".srf" to be the last occurrence and to end the name.
                    // For example, "a.SRF" has index 1 and length 5, so 1+4=5 and it matches,
                    // while "a.srf.bak" has index 1 and length 9, so it is skipped.
                    srfFiles.add( entryJson( child.isDirectory(), name, child.getAbsolutePath() ) );
                }
            }
        }

        // The final order is "..", then folders, then .srf files, each group kept in the order
        // listFiles returned them.
        files.addAll( srfFiles );

        return toJsonArray( files );
    }


    private ArrayList listRoots()
    {
        ArrayList roots = new ArrayList();

        File[] children = File.listRoots();
        for ( int i = 0; i < children.length; i++ )
        {
            File child = children[i];
            if ( child.isDirectory() )
            {
                // A root that is not currently a directory is left out. Name and path are both the
                // root's absolute path, such as "/" or "C:\".
                roots.add( entryJson( true, child.getAbsolutePath(), child.getAbsolutePath() ) );
            }
        }
        return roots;
    }


    // {"dir":"true","name":"dirname","path":"/blah/blah/dirname"},
    // windows paths include back-slashes that need to be escaped for json
    private static String entryJson( boolean dir, String name, String path )
    {
        // dir is written as a quoted string, "true" or "false", not as a JSON boolean. For
        // example, path C:\Temp is emitted as "C:\\Temp".
        return ( "{" + "\"dir\":\"" + dir + "\"," + "\"name\":\"" +
            name.replace( "\\", "\\\\" ) + "\"," +
            "\"path\":\"" + path.replace( "\\", "\\\\" ) + "\"" +
            "}" );
    }


    private static String toJsonArray( ArrayList files )
    {
        // A null or empty list yields "" rather than "[]". listDirectory always adds "..", so only
        // an empty list of roots reaches this case.
        if ( ( files == null ) || ( ( files != null ) && ( files.size() <= 0 ) ) )
        {
            return "";
        }
        StringBuffer result = new StringBuffer();
        result.append( "[" );
        for ( int i = 0; i < files.size(); i++ )
        {
            // A comma follows every element except the last, so entries a, b and c produce
            // "[a,b,c]".
            if ( i == ( files.size() - 1 ) )
            {
                result.append( ( String ) files.get( i ) );
            }
            else
            {
                result.append( ( String ) files.get( i ) );
                result.append( "," );
            }
        }
        result.append( "]" );
        return result.toString();
    }
}
