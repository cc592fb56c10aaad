/*
 * Holds the Activity it was built with and registers itself as the static instance; all of its
 * lifecycle hooks are empty.
 */
package org.ValraLor.Tools;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ToolsWapper {

    private static ToolsWapper sInstance = null;

    private Activity mActivity;

    public ToolsWapper(Activity main) {
        mActivity = main;
        // Each new instance replaces the previous one as the static instance.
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
}
