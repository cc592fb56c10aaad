package com.facebook;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook SDK's sign-in service (not part of this project): told of each change
 * of the current profile, from its construction until stopTracking.
 */
public abstract class ProfileTracker {

    private static final List<ProfileTracker> sTracking = new ArrayList<>();

    public ProfileTracker() {
        sTracking.add(this);
    }

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void stopTracking() {
        sTracking.remove(this);
    }

    static void profileChanged(Profile oldProfile, Profile currentProfile) {
        for (ProfileTracker tracker : new ArrayList<>(sTracking)) {
            tracker.onCurrentProfileChanged(oldProfile, currentProfile);
        }
    }
}
