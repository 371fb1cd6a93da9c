package com.selroren.dsfchgktjigbf;

import android.app.Application;
import android.content.SharedPreferences;

/**
 * Stand-in for the AirBop push-notification SDK's Application class, which registers the device
 * with AirBop's push server and re-registers when the push settings change. That server can't be
 * had here, so the application registers nowhere.
 */
public class AirBopApplication extends Application
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // No push registration to renew.
    }
}
