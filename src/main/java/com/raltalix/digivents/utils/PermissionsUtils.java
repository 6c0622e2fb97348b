/*
 * Checks run-time permissions in groups that each have their own request code. checkForPermissions
 * collects the permissions not yet granted and asks only for those, returning true only when none
 * are missing. The request is asynchronous: a false result means a dialog is on its way, and the
 * answer arrives in the activity's onRequestPermissionsResult with the group's code.
 */
package com.raltalix.digivents.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Run-time permission check. If a permission is missing it asks for it with the group's request
 * code and returns false: the screen tries again in onRequestPermissionsResult.
 */
public class PermissionsUtils {

    /**
     * Each group has its own value so that onRequestPermissionsResult can tell which request is
     * answering.
     */
    public static final int REQUEST_BEACON = 2;
    public static final int REQUEST_CAMERA = 4;
    public static final int REQUEST_EXTERNAL_STORAGE = 8;
    public static final int REQUEST_LOCATION = 32;

    public static boolean checkForPermissionsExternalStorage(Activity act) {
        return checkForPermissions(act, REQUEST_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean checkForPermissionsBeacon(Activity act) {
        // From Android 12 (S), beacon scanning also needs the Bluetooth scan and connect run-time
        // permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            return checkForPermissions(act, REQUEST_BEACON,
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        return checkForPermissions(act, REQUEST_BEACON,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static boolean checkForPermissionsCamera(Activity act) {
        return checkForPermissions(act, REQUEST_CAMERA, Manifest.permission.CAMERA);
    }

    public static boolean checkForPermissionsLocation(Activity act) {
        return checkForPermissions(act, REQUEST_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Example: with CAMERA granted and READ_EXTERNAL_STORAGE missing, only the storage permission
     * is requested and the method returns false.
     */
    public static boolean checkForPermissions(Activity act, int requestCode, String... permissions) {
        List<String> missing = new ArrayList<String>();
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(act, p) != PackageManager.PERMISSION_GRANTED)
                missing.add(p);
        }
        if (missing.isEmpty())
            return true;
        // Shows the system dialog; this call returns at once, and the answer arrives later with
        // requestCode.
        ActivityCompat.requestPermissions(act, missing.toArray(new String[missing.size()]), requestCode);
        return false;
    }
}
