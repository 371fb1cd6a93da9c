package com.selroren.dsfchgktjigbf;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Preference fragment whose onCreatePreferences override does nothing, so no preferences are added.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
        @Override
        public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        }
}
