package com.music.SalmanKhanSongs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/** Network and storage checks that gate downloads; they use the application Context. */
public final class NetworkUtil {
    private NetworkUtil() {
    }

    /** A network connection is up; true when no ConnectivityManager can be had, rather than block. */
    public static boolean isAvailable() {
        ConnectivityManager manager = getConnectivityManager();
        if (manager == null) {
            return true;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The active network is Wi-Fi. */
    public static boolean isWifi() {
        ConnectivityManager manager = getConnectivityManager();
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** Downloads may start now; no download policy exists, so this is whether a network is up. */
    public static boolean isDownloadAllowed() {
        return isAvailable();
    }

    /** External storage is mounted. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static ConnectivityManager getConnectivityManager() {
        Context context = AudioApplication.getContext();
        return context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
