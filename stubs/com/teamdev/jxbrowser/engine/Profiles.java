// Stand-in for the embedded browser library: the engine's profiles; there is only the default one.
package com.teamdev.jxbrowser.engine;

import com.teamdev.jxbrowser.profile.Profile;

public final class Profiles {

    private final Profile defaultProfile = new Profile();

    Profiles() {
    }

    public Profile defaultProfile() {
        return defaultProfile;
    }
}
