/*
 * Subclasses fill listPrefKeys. From onResume to onPause the fragment listens for any preference
 * change and then rewrites every listed summary, so a change to one key refreshes them all.
 */
package com.velverex;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

/**
 * Listens to its shared preferences while resumed and keeps the summary of each preference named
 * in listPrefKeys showing its current entry or value.
 */
public class BasePreferenceFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Empty by default, so the summary loop does nothing until a subclass assigns keys.
     */
    protected String[] listPrefKeys = new String[0];

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        // Catches up on changes made while the listener was unregistered.
        updateSummaries();
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        updateSummaries();
    }

    private void updateSummaries() {
        SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
        for (String key : listPrefKeys) {
            Preference pref = findPreference(key);
            if (pref instanceof ListPreference) {
                // getEntry gives the label of the selected value rather than the stored value
                // itself.
                pref.setSummary(((ListPreference) pref).getEntry());
            } else if (pref != null) {
                pref.setSummary(prefs.getString(key, ""));
            }
        }
    }
}
