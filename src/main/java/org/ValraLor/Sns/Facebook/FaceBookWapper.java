/*
 * Bridges Facebook login to JavaScript. onCreate must run before login and onActivityResult: it
 * creates the callback manager that login results pass through and registers a callback. That
 * callback turns success with a current token into loginSuccess, and a cancel, an error or a
 * missing token into loginFailed. It also logs a Base64 SHA hash of each signing certificate, the
 * key hash Facebook asks developers to register. The static login and logout reach the instance
 * through sInstance and call LoginManager on the UI thread.
 */
package org.ValraLor.Sns.Facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.touchyoo.twmj.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

import org.ValraLor.ValraLorTools;

public class FaceBookWapper {

    private static final String TAG = "FaceBookWapper";
    /**
     * Created in onCreate; onActivityResult dereferences it, so onCreate must come first.
     */
    private CallbackManager callbackManager;
    private static FaceBookWapper sInstance = null;
    private Activity mActivity;

    public FaceBookWapper(Activity main) {
        mActivity = main;
        sInstance = this;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passing the result on is what delivers the login outcome to the callback registered in
        // onCreate.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public void onCreate( Bundle savedInstanceState ){
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // A reported success without a current token is still treated as a
                        // failure.
                        if (AccessToken.getCurrentAccessToken() != null) {
                            sInstance.loginSuccess();
                        } else {
                            handleError();
                        }
                    }

                    @Override
                    public void onCancel() {
                        handleError();
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        handleError();
                    }

                    private void handleError() {
                        sInstance.loginFailed();
                    }
                });
        // Each signing certificate is hashed and logged under the tag "KeyHash:". Both exceptions
        // are caught and ignored, so this step never stops onCreate.
        try {
            PackageInfo info = sInstance.mActivity.getPackageManager().getPackageInfo(
                    mActivity.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md;
                md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String keyHash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                Log.d("KeyHash:", keyHash);
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }
    }

    public void onDestroy() {

    }

    public void onPause() {

    }


    public void onResume() {

    }


    /**
     * An existing token counts as logged in and is reported at once, with no dialog. Otherwise the
     * login asks for public_profile and user_friends; the outcome arrives through onActivityResult
     * and the callback.
     */
    public static void login() {
        if (!isLogin()) {
            sInstance.mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 未登录，进行登录操作
                    LoginManager.getInstance().logInWithReadPermissions(sInstance.mActivity, Arrays.asList("public_profile", "user_friends"));
                }
            });

        } else {
            sInstance.loginSuccess();
        }
    }

    /**
     * Logout runs on the UI thread and sends nothing to JavaScript. Without a token there is
     * nothing to log out.
     */
    public static void logout() {
        if (isLogin()) {
            sInstance.mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 已登录，进行登出操作
                    LoginManager.getInstance().logOut();
                }
            });

        }
    }

    /**
     * Any non-null current token counts as logged in; the token is also written to the info log.
     */
    public static boolean isLogin() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        Log.i(TAG, "isLogin() :" + accessToken);
        if (accessToken != null) {
            return true;
        }
        return false;
    }

    /**
     * True only when a token exists and its granted permissions include the given name.
     */
    private boolean hasPermission(String permission) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null && accessToken.getPermissions().contains(permission);
    }


    /**
     * The OK button has no listener, so it only closes the dialog. Showing a dialog needs the UI
     * thread.
     */
    private void showError(String err) {
        AlertDialog.Builder alert = new AlertDialog.Builder(sInstance.mActivity);
        alert.setMessage(err)
                .setPositiveButton(mActivity.getString(R.string.ok), null);
        alert.show();
    }


    /**
     * When no Profile is loaded yet, as right after a first login, it answers once one is. The
     * picture URI is requested at 100 by 100. The token is read but not passed on.
     */
    private void loginSuccess() {
        // The arguments go to JavaScript in the order user id, name, picture URI.
        Profile p = Profile.getCurrentProfile();
        if (p != null) {
            String openid = AccessToken.getCurrentAccessToken().getUserId();
            String token = AccessToken.getCurrentAccessToken().getToken();
            String name = p.getName();
            String head = p.getProfilePictureUri(100, 100).toString();
            ArrayList<String> args = new ArrayList<>();
            args.add(openid);
            args.add(name);
            args.add(head);
            ValraLorTools.runJavaScriptFunc("FaceBookMgr.loginSuccuss", args);
        } else {
            // The tracker starts on construction. It stops after the first non-null profile and
            // calls loginSuccess again, which then takes the branch above.
            new ProfileTracker() {
                @Override
                protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                    if (currentProfile != null) {
                        stopTracking();
                        loginSuccess();
                    }
                }
            };
        }
    }

    /**
     * An empty list is sent, so JavaScript gets the call with no values.
     */
    private void loginFailed() {
        ArrayList<String> args = new ArrayList<>();
        ValraLorTools.runJavaScriptFunc("FaceBookMgr.loginFailed", args);
    }
}
