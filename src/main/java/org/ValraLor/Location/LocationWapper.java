/*
 * Gets the device location through the AMap location client and reports it to JavaScript through
 * ValraLorTools.runJavaScriptFunc. onCreate must run first, because it builds the client and
 * registers this object as its listener; onDestroy releases the client. The static getLocation
 * checks coarse location permission on Android 6 and later and requests it with code 1 if it is
 * missing. The host forwards the answer to onRequestPermissionsResult, which starts location on a
 * grant. onLocationChanged then sends LocationMgr.locSuccess or LocationMgr.locFailed.
 */
package org.ValraLor.Location;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.CoordinateConverter;
import com.amap.api.location.DPoint;

import java.util.ArrayList;

import org.ValraLor.ValraLorTools;

public class LocationWapper implements AMapLocationListener {

    private static LocationWapper sInstance = null;

    private Activity mActivity;
    /**
     * Null before onCreate and after onDestroy; startLocation checks for this and does nothing
     * then.
     */
    private AMapLocationClient locationClient = null;

    public LocationWapper(Activity main) {
        mActivity = main;
        sInstance = this;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        
    }

    public void onCreate(Bundle savedInstanceState) {
        AMapLocationClient.setApiKey("YOUR_AMAP_API_KEY");

        // The API key is set globally before the client is built.
        locationClient = new AMapLocationClient(mActivity);

        AMapLocationClientOption locationOption = new AMapLocationClientOption();

        locationOption.setLocationPurpose(AMapLocationClientOption.AMapLocationPurpose.SignIn);

        locationClient.setLocationOption(locationOption);

        locationClient.setLocationListener(this);
    }

    public void onDestroy() {
        if (locationClient != null) {
            locationClient.onDestroy();
            locationClient = null;
        }
    }

    public void onNewIntent(Intent intent) {

    }

    public void onPause() {

    }


    public void onResume() {

    }

    @Override
    public void onLocationChanged(AMapLocation location) {
        // Error code 0 is a fix. The arguments go to JavaScript as strings in the order longitude,
        // latitude, address, and a double such as 121.47 becomes "121.47" through the string
        // concatenation.
        if (location.getErrorCode() == 0) {
            String longitude = ""+location.getLongitude();
            String latitude = ""+location.getLatitude();
            String address = location.getAddress();

            ArrayList<String> args = new ArrayList<>();
            args.add(longitude);
            args.add(latitude);
            args.add(address);

            ValraLorTools.runJavaScriptFunc("LocationMgr.locSuccess", args);

        } else {//定位权限申请
            // This request uses code 1, so a grant restarts location through
            // onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && ContextCompat.checkSelfPermission(sInstance.mActivity, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(sInstance.mActivity,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            } else {//定位失败
                // The failure detail follows a fixed prefix and is sent as the only argument.
                String log = "定位失败:" + location.getLocationDetail();

                ArrayList<String> args = new ArrayList<>();
                args.add(log);
                ValraLorTools.runJavaScriptFunc("LocationMgr.locFailed", args);
            }
        }
    }

    /**
     * Below Android 6, permissions are granted at install, so location starts without a check.
     * With the permission missing it only requests it and returns; the location starts later from
     * onRequestPermissionsResult.
     */
    public static void getLocation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(sInstance.mActivity, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(sInstance.mActivity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        1);
                return;
            } else {
                sInstance.startLocation();
            }
        } else {
            sInstance.startLocation();
        }
    }


    /**
     * Stopping before starting makes a call during a running request begin a new one.
     */
    public void startLocation() {
        if (sInstance.locationClient != null) {
            sInstance.locationClient.stopLocation();
            sInstance.locationClient.startLocation();
        }
    }

    /**
     * Only code 1, the code both requests here use, is handled. Only the first result is read,
     * since one permission is asked for. On denial the user is told that location is unavailable
     * and can be enabled manually.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
         if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startLocation();
            } else {
                String msg = "您禁止了定位权限，导致定位功能不可用，您可以选择使用时手动开启";
                ValraLorTools.complain(msg);
            }
        }
    }


    /**
     * The strings are parsed with Double.parseDouble, so text that is not a number throws
     * NumberFormatException. DPoint takes latitude first, so each pair is swapped from the
     * longitude-first argument order.
     */
    public static float getDistance(String longitude1, String latitude1, String longitude2, String latitude2) {
        DPoint p1 = new DPoint(Double.parseDouble(latitude1), Double.parseDouble(longitude1));
        DPoint p2 = new DPoint(Double.parseDouble(latitude2), Double.parseDouble(longitude2));
        return CoordinateConverter.calculateLineDistance(p1, p2);
    }
}
