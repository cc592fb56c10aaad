package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Facebook SDK's sign-in service (not part of this project). The sign-in screen
 * is opened with startActivityForResult; whoever answers it gives the user: RESULT_OK with the
 * extras EXTRA_USER_ID, EXTRA_NAME and EXTRA_TOKEN signs that user in, RESULT_CANCELED cancels,
 * anything else is an error. As with the real service, the profile loads after the token: the
 * callback's onSuccess comes first.
 */
public class LoginManager {

    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_TOKEN = "token";
    public static final int REQUEST_CODE = 0xFB;

    private static LoginManager sInstance = null;

    private Set<String> pendingPermissions = new HashSet<>();

    public static LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                finishLogin(resultCode, data, callback);
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        pendingPermissions = new HashSet<>(permissions);
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putExtra(EXTRA_PERMISSIONS, pendingPermissions.toArray(new String[0]));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    private void finishLogin(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
            return;
        }
        String userId = data == null ? null : data.getStringExtra(EXTRA_USER_ID);
        if (resultCode != Activity.RESULT_OK || userId == null) {
            callback.onError(new FacebookException("login failed: " + resultCode));
            return;
        }
        AccessToken token = new AccessToken(data.getStringExtra(EXTRA_TOKEN), userId, pendingPermissions);
        AccessToken.setCurrentAccessToken(token);
        callback.onSuccess(new LoginResult(token));
        Profile.setCurrentProfile(new Profile(userId, data.getStringExtra(EXTRA_NAME)));
    }
}
