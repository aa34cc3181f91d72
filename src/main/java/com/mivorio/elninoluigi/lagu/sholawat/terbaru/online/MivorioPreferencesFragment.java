/*
 * Preference fragment whose onCreatePreferences is empty and final, so it adds no preferences and
 * subclasses cannot add any there.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

}
