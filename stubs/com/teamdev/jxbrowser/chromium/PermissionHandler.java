// Stand-in for the embedded browser library (older API): decides on a page's permission request.
package com.teamdev.jxbrowser.chromium;

public interface PermissionHandler {

    PermissionStatus onRequestPermission(PermissionRequest request);
}
