package com.music.SalmanKhanSongs;

import android.app.Application;
import android.content.Context;

/** Keeps the application Context for the classes that need one and get none from their callers. */
public class AudioApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
