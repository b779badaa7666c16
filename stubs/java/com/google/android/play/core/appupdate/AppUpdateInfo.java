// Stand-in for the store's in-app update info; not the real code.
package com.google.android.play.core.appupdate;

public class AppUpdateInfo {
    private final int availability;

    AppUpdateInfo(int availability) {
        this.availability = availability;
    }

    // One of the UpdateAvailability values.
    public int updateAvailability() {
        return availability;
    }

    // Whether an update of this type is allowed; without the store, none is.
    public boolean isUpdateTypeAllowed(int updateType) {
        return false;
    }
}
