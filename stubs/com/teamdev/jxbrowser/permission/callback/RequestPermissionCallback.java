// Stand-in for the embedded browser library: asked when a page requests a permission; kept, as no page runs here.
package com.teamdev.jxbrowser.permission.callback;

import com.teamdev.jxbrowser.permission.PermissionType;

@FunctionalInterface
public interface RequestPermissionCallback {

    void on(Params params, Action action);

    interface Params {

        PermissionType permissionType();
    }

    interface Action {

        void grant();

        void deny();
    }
}
