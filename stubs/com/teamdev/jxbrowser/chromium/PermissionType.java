// Stand-in for the embedded browser library (older API): the permission kinds the program decides on.
package com.teamdev.jxbrowser.chromium;

public enum PermissionType {
    AUDIO_CAPTURE
}
