// Stand-in for the embedded browser library (older API): a page's permission request.
package com.teamdev.jxbrowser.chromium;

public interface PermissionRequest {

    PermissionType getPermissionType();
}
