package org.ValraLor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.login.LoginManager;

import me.gamelink.HostHarness;

import org.ValraLor.IM.IMWapper;
import org.ValraLor.Location.LocationWapper;
import org.ValraLor.Sns.Facebook.FaceBookWapper;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

public class ValraLorWapperTest extends HostHarness {

    /**
     * Opens the sign-in screen through the wrapper and checks that the request carries the login
     * action. Its intent is what a result is later answered against.
     */
    private ShadowActivity.IntentForResult loginScreen() {
        FaceBookWapper.login();
        ShadowActivity.IntentForResult screen = shadowOf(host.get()).getNextStartedActivityForResult();
        assertEquals(LoginManager.ACTION_LOGIN, screen.intent.getAction());
        return screen;
    }

    @Test
    public void facebookLoginIsAnsweredInJavaScript() throws Exception {
        ShadowActivity.IntentForResult screen = loginScreen();
        // A cancelled screen must reach JavaScript as loginFailed and leave no one signed in.
        shadowOf(host.get()).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        waitFor("js: FaceBookMgr.loginFailed()");
        assertFalse(FaceBookWapper.isLogin());

        screen = loginScreen();
        // The name holds quotes, so the awaited call also checks escaping. Quotes arrive
        // backslashed, each slash of the picture address becomes backslash-slash, and the picture
        // is asked for at 100 × 100.
        Intent user = new Intent().putExtra(LoginManager.EXTRA_USER_ID, "1001").putExtra(LoginManager.EXTRA_NAME, "Ann \"A\"")
                .putExtra(LoginManager.EXTRA_TOKEN, "token-1");
        shadowOf(host.get()).receiveResult(screen.intent, Activity.RESULT_OK, user);
        waitFor("js: FaceBookMgr.loginSuccuss(\"1001\",\"Ann \\\"A\\\"\",\"https:\\/\\/graph.facebook.com\\/1001\\/picture?width=100&height=100\")");
        assertTrue(FaceBookWapper.isLogin());

        FaceBookWapper.logout();
        assertFalse(FaceBookWapper.isLogin());
    }

    @Test
    public void locationAsksPermissionThenReportsFixUntilDestroyed() throws Exception {
        String[] coarse = {Manifest.permission.ACCESS_COARSE_LOCATION};
        // With no permission granted, the wrapper asks for coarse location under request code 1.
        LocationWapper.getLocation();
        assertEquals(1, shadowOf(host.get()).getLastRequestedPermission().requestCode);

        host.get().onRequestPermissionsResult(1, coarse, new int[] {PackageManager.PERMISSION_DENIED});
        // A denial answers with an alert dialog; only part of its message is matched.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("定位"));

        // The permission is granted in the shadow first, so the wrapper's own check passes when
        // the result comes again as granted.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        host.get().onRequestPermissionsResult(1, coarse, new int[] {PackageManager.PERMISSION_GRANTED});
        // a real GPS fix: satellites, altitude and speed (the client takes a fix without them as mocked)
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(121.4);
        fix.setLatitude(31.2);
        fix.setAccuracy(5);
        fix.setAltitude(40);
        fix.setSpeed(1);
        Bundle extras = new Bundle();
        extras.putInt("satellites", 8);
        fix.setExtras(extras);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The fix is sent again with a second of looper time in between, up to 50 times, until a
        // LocationMgr call is printed. The wait then checks that it is locSuccess with the
        // longitude first.
        for (int i = 0; i < 50 && !output.toString().contains("js: LocationMgr"); i++) {
            shadowOf(locationManager).simulateLocation(fix);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(100);
        }
        waitFor("js: LocationMgr.locSuccess(\"121.4");

        // onDestroy ends the client: location no longer starts
        host.pause().stop().destroy();
        output.reset();
        // The output was cleared, so any "js:" line now would come from a client that outlived the
        // activity. The looper is idled after a pause to let such work run.
        LocationWapper.getLocation();
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        assertFalse(output.toString().contains("js:"));
    }

    @Test
    public void voiceTalkPathsRunOnTheBuiltPlugIn() {
        // Starting twice, stopping, then playing has no assertions; the test passes only if none
        // of these calls throws.
        IMWapper.startTalk();
        IMWapper.startTalk();
        IMWapper.stopTalk();
        IMWapper.playVoice("voice-1");
    }

    @Test
    public void distanceBetweenTwoPoints() {
        // Arguments go longitude, latitude, longitude, latitude. These two points are about
        // 1,070,000 m apart, and the check allows 5000 m either way.
        assertEquals(1070000, LocationWapper.getDistance("116.3", "39.9", "121.4", "31.2"), 5000);
        try {
            // A non-numeric coordinate must throw NumberFormatException; reaching fail() means it
            // was accepted.
            LocationWapper.getDistance("east", "39.9", "121.4", "31.2");
            fail();
        } catch (NumberFormatException expected) {
        }
    }
}
