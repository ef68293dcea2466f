/*
 * Keeps process-wide state in static fields: the instance set in onCreate, the SysDB opened on its
 * application context, and shared sizes, context and category list. Static helpers use that
 * instance to query connectivity, the Wi-Fi MAC and IP address, and the telephony device id. Each
 * helper depends on onCreate having run first.
 */
package com.talnovik.maaking.mediastar;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;

import java.util.List;

public class MyApplication extends Application {
    public static SysDB sysDB;
    private static MyApplication instance;
    public static int holder_width, holder_height;
    public static Context context;
    public static List<Category> categoryList;

    @Override
    public void onCreate() {
        super.onCreate();
        // getAppContext and every helper below read this instance, so they work only after
        // onCreate has set it.
        instance = this;
        sysDB = new SysDB(getApplicationContext());
    }

    public static MyApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public static boolean isInternetAvailable() {
        boolean isAvailable = false;
        // Any exception from the lookup is swallowed and reported as no connection, as is a
        // missing or disconnected active network.
        try {
            ConnectivityManager cm = (ConnectivityManager) getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected())
                isAvailable = true;
        } catch (Exception ex) {

        }
        return isAvailable;
    }

    public static String getMacAddress() {
        WifiManager manager = (WifiManager) getAppContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager.getConnectionInfo();
        // Reads the MAC from the current Wi-Fi connection info, with no check on the Wi-Fi state.
        return info.getMacAddress();
    }

    public static String getDeviceSN() {
        TelephonyManager telephonyManager = (TelephonyManager) getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getDeviceId();
    }
    public static String getIpAddress() {
        WifiManager wifiManager = (WifiManager) getAppContext().getSystemService(WIFI_SERVICE);
        return Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());
    }


}
