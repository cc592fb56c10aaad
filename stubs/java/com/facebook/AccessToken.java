package com.facebook;

import java.util.Set;

/**
 * Stand-in for the Facebook SDK's sign-in service (not part of this project): the signed-in
 * user's token, set by LoginManager from what the sign-in screen answers.
 */
public class AccessToken {

    private static AccessToken sCurrent = null;

    private String token;
    private String userId;
    private Set<String> permissions;

    public AccessToken(String token, String userId, Set<String> permissions) {
        this.token = token;
        this.userId = userId;
        this.permissions = permissions;
    }

    public static AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        sCurrent = accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public Set<String> getPermissions() {
        return permissions;
    }
}
