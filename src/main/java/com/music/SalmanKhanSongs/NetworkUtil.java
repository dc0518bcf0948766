package com.music.SalmanKhanSongs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/** Network and storage checks that gate downloads; they use the application Context. */
public final class NetworkUtil {
    private NetworkUtil() {
    }

    /** A network connection is up. */
    public static boolean isAvailable() {
        NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The active network is Wi-Fi. */
    public static boolean isWifi() {
        NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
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
        return (ConnectivityManager) AudioApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
