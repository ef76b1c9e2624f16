// Stand-in for the embedded browser library: the permission kinds the program decides on.
package com.teamdev.jxbrowser.permission;

public enum PermissionType {
    AUDIO_CAPTURE,
    VIDEO_CAPTURE,
    LOCAL_NETWORK_ACCESS
}
