/*
 * Forwards activity lifecycle calls to the Facebook wrapper it builds in its constructor;
 * onNewIntent forwards nothing. Building it also sets FaceBookWapper's static instance, which
 * FaceBookWapper.login and logout depend on.
 */
package org.ValraLor.Sns;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.ValraLor.Sns.Facebook.FaceBookWapper;

public class SnsWapper {

    private static SnsWapper sInstance = null;

    private Activity mActivity;
    private FaceBookWapper faceBookWapper;

    public SnsWapper(Activity main) {
        mActivity = main;
        sInstance = this;

        // Built here so FaceBookWapper's static instance exists as soon as this object does,
        // before onCreate.
        faceBookWapper = new FaceBookWapper(main);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (faceBookWapper != null) {
            faceBookWapper.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Facebook's callback manager is created only through this call, so the host must make it
     * before any activity result arrives.
     */
    public void onCreate(Bundle savedInstanceState) {
        if (faceBookWapper != null) {
            faceBookWapper.onCreate( savedInstanceState );
        }
    }

    public void onDestroy() {
        if (faceBookWapper != null) {
            faceBookWapper.onDestroy();
        }
    }

    public void onNewIntent(Intent intent) {

    }

    public void onPause() {
        if (faceBookWapper != null) {
            faceBookWapper.onPause();
        }
    }


    public void onResume() {
        if (faceBookWapper != null) {
            faceBookWapper.onResume();
        }
    }
}
