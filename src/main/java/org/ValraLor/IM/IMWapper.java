/*
 * Tracks whether a voice talk is in progress and hands out timestamped file paths in the app's
 * private files directory. The constructor stores itself in a static field, and every static entry
 * point reaches the instance through it. startTalk and stopTalk share the filePath field: a
 * non-null value means a talk is open.
 */
package org.ValraLor.IM;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;

public class IMWapper {

    /**
     * Set by the constructor; each static method dereferences it, so an instance must be built
     * before any of them is called.
     */
    private static IMWapper sInstance = null;
    private static String tag = "IMWapper";
    private static String openID = Long.toString(System.currentTimeMillis());
    private Activity mActivity;

    private String filePath = null;

    public IMWapper(Activity main) {
        mActivity = main;
        sInstance = this;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    public void onCreate(Bundle savedInstanceState) {

    }

    public void onDestroy() {

    }

    public void onNewIntent(Intent intent) {

    }

    public void onPause() {

    }


    public void onResume() {

    }

    /**
     * The name gets the current millisecond time, as in voice_upload<ms>.dat, so two calls in the
     * same millisecond return the same path.
     */
    public String getUploadPath() {
        return new File(mActivity.getFilesDir(), "voice_upload" + Long.toString(System.currentTimeMillis()) + ".dat").getAbsolutePath();
    }

    public String getDownloadPath() {
        return new File(mActivity.getFilesDir(), "voice_download" + Long.toString(System.currentTimeMillis()) + ".dat").getAbsolutePath();
    }

    public void upload() {

    }

    /**
     * An open talk is closed through stopTalk first, so its upload runs before the path is
     * replaced.
     */
    public static void startTalk() {
        if (sInstance.filePath != null)
            stopTalk();
        sInstance.filePath = sInstance.getUploadPath();

    }

    /**
     * upload runs even when no talk was started; clearing filePath afterwards stops a later
     * startTalk from closing this talk again.
     */
    public static void stopTalk() {
        sInstance.upload();
        sInstance.filePath = null;
    }

    public void download(String filename) {

    }

    public static void playVoice(String filename) {
        sInstance.download(filename);
    }

    public static void atuh(String jsonStr) {

    }

    public static void login(String openid) {

    }

    public static void logout() {

    }

    public static void update() {

    }
}
