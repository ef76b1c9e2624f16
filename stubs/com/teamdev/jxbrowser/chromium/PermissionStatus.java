// Stand-in for the embedded browser library (older API): the answers to a permission request.
package com.teamdev.jxbrowser.chromium;

public enum PermissionStatus {
    GRANTED,
    DENIED
}
