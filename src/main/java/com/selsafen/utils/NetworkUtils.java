/*
 * Static helpers shared by the call and account screens. They find the device's IPv4 address and a
 * free even UDP port for media, map the active network to the mode strings in SettingsActivity,
 * and request the runtime permissions. One Wi-Fi lock is shared: acquireWifiLock takes it and
 * ProximityService.onDestroy gives it up through releaseWifiLock. fetchBalance stores the fetched
 * text in AccountInfo.balance.
 */
package com.selsafen.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.selsafen.sip.media.MediaStream;
import com.selsafen.ui2.SettingsActivity;
import com.selsafen.ui2.StartActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Collections;
import java.util.Random;

/**
 * Network helpers: local address and ports, network type, permissions, Wi-Fi lock and balance.
 */
public final class NetworkUtils {
    /**
     * All three are requested together as soon as any one of them is missing.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_CONTACTS,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE};
    private static final Random random = new Random();
    /**
     * Created on first acquire and then reused for every later call.
     */
    private static WifiManager.WifiLock wifiLock;

    // First IPv4 address of an interface that is up and not loopback, null when there is none.
    public static String getLocalIpAddress() {
        // Any error while listing the interfaces is swallowed and ends in null.
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (a instanceof Inet4Address) return a.getHostAddress();
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    // An even port in 49152-65534 that is free for UDP at the time of the call.
    public static int randomPort() {
        int port = 49152;
        for (int n = 0; n < 50; n++) {
            // nextInt(8192) gives 0 to 8191, so the port is even and lies between 49152 and 49152
            // + 16382 = 65534.
            port = 49152 + 2 * random.nextInt(8192);
            // The probe socket is closed straight away, so the port is only known to be free at
            // this moment.
            try (DatagramSocket s = new DatagramSocket(port)) {
                return port;
            } catch (Exception e) {
            }
        }
        // After 50 busy ports, the last one tried is returned without a further check.
        return port;
    }

    public static String getNetworkType(Context ctx) {
        NetworkInfo info = ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (info == null) return "none";
        if (info.getType() == ConnectivityManager.TYPE_WIFI) return SettingsActivity.wifiMode;
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) return SettingsActivity.mobileDataMode;
        return "none";
    }

    // "na", the initial SettingsActivity.simOperatorCode, whenever the device is not on mobile data.
    public static String getSimOperatorIfMobile(Context ctx) {
        // Any network other than mobile data, including no network at all, yields "na".
        if (!getNetworkType(ctx).equals(SettingsActivity.mobileDataMode)) return "na";
        String op = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();
        return op == null ? "na" : op;
    }

    // Request code 106 is handled by the activities' onRequestPermissionsResult.
    public static boolean checkPermissions(Context ctx, Activity activity) {
        for (String p : PERMISSIONS) {
            // The request's answer arrives later, so false means "asked", not "denied".
            if (ctx.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(PERMISSIONS, 106);
                return false;
            }
        }
        return true;
    }

    public static synchronized void acquireWifiLock(Context ctx) {
        if (wifiLock == null) {
            WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "SipCall");
            // Without reference counting, any number of acquire calls are undone by one release.
            wifiLock.setReferenceCounted(false);
        }
        wifiLock.acquire();
    }

    // The call ends with ProximityService, which drops the lock.
    static synchronized void releaseWifiLock() {
        if (wifiLock != null) wifiLock.release();
    }

    // Keepalive sent to the media server before streaming.
    public static byte[] buildPacket() {
        // The current MediaStream prefix and call id, joined and encoded with the platform's
        // default charset.
        return (MediaStream.requestPrefix + MediaStream.callId).getBytes();
    }

    // GETs the stored balance URL; null on failure, leaving AccountInfo.balance unchanged.
    public static String fetchBalance() {
        try {
            // If the preference is unset, building the URL throws, and the catch below returns
            // null.
            String url = PreferenceManager.getDefaultSharedPreferences(StartActivity.appContext)
                    .getString(SettingsActivity.balanceUrlPreference, null);
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);
            try (InputStream in = con.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                // Reads until read returns -1 at end of stream, collecting the whole body.
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                // The body is trimmed, so "12.50\n" is stored as "12.50".
                AccountInfo.balance = out.toString("UTF-8").trim();
                return AccountInfo.balance;
            } finally {
                con.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
