// Stand-in for the embedded browser library: a profile whose stores are empty; clearing them is logged.
package com.teamdev.jxbrowser.profile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Profile {

    private static final Logger LOG = LoggerFactory.getLogger("jxbrowser.standin");

    private final Store userDataProfiles = new Store("user data profiles");
    private final Store passwordStore = new Store("password store");
    private final Preferences preferences = new Preferences();

    public Store userDataProfiles() {
        return userDataProfiles;
    }

    public Store passwordStore() {
        return passwordStore;
    }

    public Preferences preferences() {
        return preferences;
    }

    public static final class Store {

        private final String name;

        private Store(String name) {
            this.name = name;
        }

        public void clear() {
            LOG.info("profile: {} cleared", name);
        }
    }

    public static final class Preferences {

        private Preferences() {
        }

        public void disableAutofill() {
            LOG.info("profile: autofill disabled");
        }
    }
}
