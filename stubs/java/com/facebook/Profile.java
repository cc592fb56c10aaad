package com.facebook;

import android.net.Uri;

/**
 * Stand-in for the Facebook SDK's sign-in service (not part of this project): the signed-in
 * user's profile, set by LoginManager from what the sign-in screen answers.
 */
public class Profile {

    private static Profile sCurrent = null;

    private String id;
    private String name;

    public Profile(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public static Profile getCurrentProfile() {
        return sCurrent;
    }

    public static void setCurrentProfile(Profile profile) {
        Profile old = sCurrent;
        sCurrent = profile;
        ProfileTracker.profileChanged(old, profile);
    }

    public String getName() {
        return name;
    }

    public Uri getProfilePictureUri(int width, int height) {
        return Uri.parse("https://graph.facebook.com/" + id + "/picture?width=" + width + "&height=" + height);
    }
}
