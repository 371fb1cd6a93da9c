package com.selroren.dsfchgktjigbf;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    @Override
    public final void a() {
        // The preference manager exists only after the superclass onCreate.
        if (this.a_4 == null) {
            throw new RuntimeException(
                    "This should be called after super.onCreate.");
        }
        final PreferenceScreen preferenceScreen = this.a_4.a(d_3, b());
        final PreferenceManager preferenceManager = this.a_4;
        boolean result = false;
        // The screen is replaced only when it differs, and the old one is detached first.
        if (preferenceScreen != preferenceManager.c) {
            if (preferenceManager.c != null) {
                preferenceManager.c.l();
            }
            preferenceManager.c = preferenceScreen;
            result = true;
        }
        if (result && preferenceScreen != null) {
            b = true;
            // Posts a bind message only if one is not already queued, so binding is not repeated.
            if (c_3 && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }
        // Kept so onResume can set its summary; it must exist in the inflated screen.
        playModePreference = (ListPreference) b().b("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null) {
            // Unregisters on pause so changes made while hidden do not reach this fragment.
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the current play mode as the summary each time the screen returns.
        playModePreference.a((CharSequence) playModePreference.f().toString());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null) {
            preferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference preference = a(key);

        // Only list preferences get their summary refreshed to the newly chosen entry.
        if (preference instanceof ListPreference) {
            preference.a(((ListPreference) preference).f());
        }
    }
}
