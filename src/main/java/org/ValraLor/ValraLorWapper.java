/*
 * Serves as the single object the host activity drives. The constructor builds ValraLorTools and
 * four feature wrappers, and each wrapper records itself as its class's static instance. Static
 * calls therefore reach the most recently built set. Each lifecycle method forwards to the
 * wrappers in the fixed order sns, tools, IM, location, and permission results go only to the
 * location wrapper.
 */
package org.ValraLor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import org.ValraLor.IM.IMWapper;
import org.ValraLor.Location.LocationWapper;
import org.ValraLor.Sns.SnsWapper;
import org.ValraLor.Tools.ToolsWapper;

public class ValraLorWapper {

    private static ValraLorWapper sInstance = null;

    private Activity mActivity;
    private ValraLorTools tools;
    private SnsWapper snsWapper;
    private ToolsWapper toolsWapper;
    private IMWapper imWapper;
    private LocationWapper locationWapper;

    public ValraLorWapper(Activity main) {
        mActivity = main;
        sInstance = this;

        tools = new ValraLorTools(mActivity);

        snsWapper = new SnsWapper(mActivity);
        toolsWapper = new ToolsWapper(mActivity);
        imWapper = new IMWapper(mActivity);
        locationWapper = new LocationWapper(mActivity);
    }

    public void onPause() {
        snsWapper.onPause();
        toolsWapper.onPause();
        imWapper.onPause();
        locationWapper.onPause();
    }

    /**
     * Must run before login, location or activity results, since the Facebook callback manager and
     * the AMap client are created in the wrappers' onCreate.
     */
    public void onCreate(Bundle savedInstanceState) {
        snsWapper.onCreate(savedInstanceState);
        toolsWapper.onCreate(savedInstanceState);
        imWapper.onCreate(savedInstanceState);
        locationWapper.onCreate(savedInstanceState);
    }

    public void onNewIntent(Intent i) {
        snsWapper.onNewIntent(i);
        toolsWapper.onNewIntent(i);
        imWapper.onNewIntent(i);
        locationWapper.onNewIntent(i);
    }

    public void onResume() {
        snsWapper.onResume();
        toolsWapper.onResume();
        imWapper.onResume();
        locationWapper.onResume();
    }

    /**
     * After this the location client is gone, so getLocation with the permission granted starts
     * nothing.
     */
    public void onDestroy() {
        snsWapper.onDestroy();
        toolsWapper.onDestroy();
        imWapper.onDestroy();
        locationWapper.onDestroy();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        snsWapper.onActivityResult(requestCode, resultCode, data);
        toolsWapper.onActivityResult(requestCode, resultCode, data);
        // Only activity results also go to ValraLorTools. The other callbacks reach just the
        // four wrappers.
        tools.onActivityResult(requestCode, resultCode, data);
        imWapper.onActivityResult(requestCode, resultCode, data);
        locationWapper.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only the location wrapper asks for permissions, with code 1, and it ignores every other
     * code.
     */
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        locationWapper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
