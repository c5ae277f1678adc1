/*
 * Gathers device state for a registration request: Bluetooth power, network kind, the last GPS fix
 * and the fine-location permission. Each method queries an Android system service through the
 * given context. Absent services, missing hardware and thrown exceptions become a fallback value
 * (false, an empty string or null) instead of propagating. RegistrationManager calls these once
 * per request it builds.
 */
package com.belrivia.internal.registration;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

public final class DeviceUtils {
    @SuppressLint("MissingPermission")
    static Boolean isBluetoothOn(Context context) {
        Boolean bluetoothOn = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter == null) {
                return null;
            }
            try {
                bluetoothOn = bluetoothAdapter.isEnabled();
            } catch (Exception e) {
                bluetoothOn = false;
            }
        }

        return bluetoothOn;
    }

    static String getNetworkType(Context context) {
        // Stays "" when there is no connectivity service, no active network, or an exception. Any
        // active network that is not Wi-Fi is reported as "mobile".
        String networkType = "";
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
                if (activeNetworkInfo != null && activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI)
                    networkType = "wifi";
                else if (activeNetworkInfo != null) {
                    networkType = "mobile";
                }
            }
        } catch (Exception e) {
            //Ignore
        }

        return networkType;
    }

    /**
     * Returns null without the fine-location permission, when GPS has no cached fix, or on any
     * exception.
     */
    static RegistrationRequest.UserInfo.LocationInfo getLastKnownLocation(Context context) {
        RegistrationRequest.UserInfo.LocationInfo result = new RegistrationRequest.UserInfo.LocationInfo();
        if (hasLocationPermission(context)) {

            try {
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                Location lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

                if (lastKnownLocation == null) {
                    return null;
                }

                result.longitude = lastKnownLocation.getLongitude();
                result.latitude = lastKnownLocation.getLatitude();
                // This timestamp is the time of this read, not the time the fix was taken.
                result.timestamp = System.currentTimeMillis();

                return result;
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Checks only ACCESS_FINE_LOCATION for the current process and uid, so a coarse permission
     * alone yields false.
     */
    static boolean hasLocationPermission(Context context) {
        return context.checkPermission("android.permission.ACCESS_FINE_LOCATION", android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }
}
