/*
 * Settings screen for the minimum distance and its averaging value, loaded from an XML resource.
 * It sets the toolbar title on resume. After the base class has handled a preference change, it
 * broadcasts ACTION_SERIAL_CONFIG_CHANGED so listeners can pick up the new values.
 */
package com.velverex;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.lorrirex.temperature.R;
import com.peltanex.util.Constants;
import com.peltanex.util.Log;

public class ProximityDistancePreferenceFragment extends BasePreferenceFragment {

    private static final String TAG = "ProximityDistancePreferenceFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.fragment_ultrasonic_preference);
        // Both distance keys are listed in listPrefKeys, which the base class holds.
        listPrefKeys = new String[]{getString(R.string.min_distance_key),
                getString(R.string.min_distance_average_key)};
    }


    @Override
    public void onResume() {
        super.onResume();

        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        // The toolbar belongs to the host activity, so the title is set again on each resume.
        toolbar.setTitle(getString(R.string.proximity_distance_setting));
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);
        Log.d(TAG, "Restart UsbService");
        Intent mIntent = new Intent(Constants.ACTION_SERIAL_CONFIG_CHANGED);
        getActivity().sendBroadcast(mIntent);
    }
}
