// Stand-in for the embedded browser library: a browser plugin and the MIME types it handles.
package com.teamdev.jxbrowser.plugin;

import com.teamdev.jxbrowser.net.MimeType;

import java.util.List;

public interface Plugin {

    List<MimeType> mimeTypes();
}
