package org.ValraLor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.util.Log;

import com.touchyoo.twmj.R;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Answers the game's JavaScript: runJavaScriptFunc builds func("a","b",...) and runs it on the GL
 * thread. The static methods use the last-built instance.
 */
public class ValraLorTools {

    private static final String TAG = "ValraLorTools";
    private static ValraLorTools sInstance = null;

    private Activity mActivity;

    public ValraLorTools(Activity main) {
        mActivity = main;
        sInstance = this;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Each argument goes in as a quoted, escaped JavaScript string.
     */
    public static void runJavaScriptFunc(String func, ArrayList<String> args) {
        StringBuilder sb = new StringBuilder(func).append("(");
        for (int i = 0; i < args.size(); i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(JSONObject.quote(args.get(i)));
        }
        final String js = sb.append(")").toString();
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(js);
            }
        });
    }

    /**
     * Logs the message and shows it to the user on the UI thread.
     */
    public static void complain(final String msg) {
        Log.e(TAG, msg);
        sInstance.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alert = new AlertDialog.Builder(sInstance.mActivity);
                alert.setMessage(msg)
                        .setPositiveButton(sInstance.mActivity.getString(R.string.ok), null);
                alert.show();
            }
        });
    }
}
