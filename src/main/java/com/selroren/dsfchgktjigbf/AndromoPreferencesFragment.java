package com.selroren.dsfchgktjigbf;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Preference fragment whose a() override does nothing, so no preferences are added.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
        @Override
        public final void a() {

        }
}
