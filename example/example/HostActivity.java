/*
 * Stands in for the game's Activity. onCreate starts GameLink for the native side, then builds one
 * ValraLorWapper. Every later lifecycle, result and permission callback is passed on to that
 * wrapper next to the framework's own handling.
 */
package example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import me.gamelink.GameLink;

import org.ValraLor.ValraLorWapper;

/**
 * The host's part, as the game's Activity does it: the native side starts GameLink, and the
 * Activity builds the plug-ins and forwards its lifecycle to them.
 */
public class HostActivity extends Activity {

    /**
     * Created in onCreate; every other callback uses it without a null check, so none of them may
     * run before onCreate.
     */
    private ValraLorWapper valraLorWapper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // GameLink.createInstance runs before the wrapper is built, so its instance already exists
        // when the plug-ins are created.
        GameLink.createInstance(this);
        valraLorWapper = new ValraLorWapper(this);
        valraLorWapper.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        valraLorWapper.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        valraLorWapper.onPause();
    }

    @Override
    protected void onDestroy() {
        // The wrapper is torn down before super.onDestroy, while the Activity is still whole; the
        // other callbacks run the framework first.
        valraLorWapper.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        valraLorWapper.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        valraLorWapper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        valraLorWapper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
