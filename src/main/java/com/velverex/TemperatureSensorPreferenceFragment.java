/*
 * Settings screen for the temperature sensor that restarts TemperatureService after any preference
 * change. It stops the service at once and starts it again three seconds later. The restart goes
 * through a Handler and the application context captured beforehand, so it doesn't need the
 * fragment's activity when it runs.
 */
package com.velverex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;

import com.lorrirex.temperature.R;
import com.lorrirex.temperature.service.TemperatureService;
import com.peltanex.util.Log;

public class TemperatureSensorPreferenceFragment extends BasePreferenceFragment {

    private static final String TAG = "TemperatureSensorPreferenceFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.fragment_temperature_sensor_preference);
    }

    @Override
    public void onResume() {
        super.onResume();

        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.temperature_sensor_setting));
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);
        Log.d(TAG, "Restart UsbService");


        Intent i = new Intent(getActivity(), TemperatureService.class);

        // Stopping first means the delayed start runs the service again from scratch.
        getActivity().stopService(i);

        // The fragment may be detached before the delayed restart runs
        final Context appContext = getActivity().getApplicationContext();

        // A Handler built this way posts to the looper of the thread running this callback.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(appContext, TemperatureService.class);
                appContext.startService(i);
            }
        }, 3000);
    }
}
