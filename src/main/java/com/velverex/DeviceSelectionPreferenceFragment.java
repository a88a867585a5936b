/*
 * Settings screen for picking the sensor connection type, showing the USB vendor list or the
 * serial port list to match the saved choice. On creation both of these sub-preferences are
 * removed, and recheck adds back only the one matching the stored value, "usb" or "serial".
 * recheck also sets listPrefKeys to that pair of keys and shows the chosen entry as the summary.
 * Each change to a preference reruns recheck and then broadcasts ACTION_SERIAL_CONFIG_CHANGED.
 */
package com.velverex;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.support.v7.widget.Toolbar;

import com.lorrirex.temperature.R;
import com.peltanex.util.Constants;
import com.peltanex.util.Log;

public class DeviceSelectionPreferenceFragment extends BasePreferenceFragment {

    private static final String TAG = "DeviceSelectionPreferenceFragment";

    private Preference usbDevicePref;
    private Preference serialTtyPref;
    private PreferenceScreen screen;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.fragment_device_preference);
        screen = getPreferenceScreen();
        // Both references are kept in fields, so they can be added back after they are taken off
        // the screen.
        usbDevicePref = screen.findPreference("device_vendor");
        serialTtyPref = screen.findPreference("device_serial_port");


        // Both start hidden so recheck shows at most one of them.
        screen.removePreference(usbDevicePref);
        screen.removePreference(serialTtyPref);

        // Until recheck finds a valid selection, only the selection key is listed.
        listPrefKeys = new String[]{getString(R.string.device_selection_key)};

        recheck();
    }


    @Override
    public void onResume() {
        super.onResume();

        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.device_selection_setting));
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);
        // recheck runs before the broadcast, so the screen already matches the new choice when
        // listeners react.
        recheck();
        Log.d(TAG, "Restart ProximityService");
        Intent mIntent = new Intent(Constants.ACTION_SERIAL_CONFIG_CHANGED);
        getActivity().sendBroadcast(mIntent);
    }

    public void recheck() {
        SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
        // With no stored value the empty default matches neither branch, so neither sub-preference
        // is added back.
        String selection = prefs.getString(getString(R.string.device_selection_key), "");

        if (selection.equals("usb")) {
            // Removing the other option first means switching from serial to usb leaves only the
            // vendor list shown.
            screen.removePreference(serialTtyPref);
            screen.addPreference(usbDevicePref);
            listPrefKeys = new String[]{getString(R.string.device_selection_key),
                    getString(R.string.device_vendor_key)};
            // The summary shows the label of the chosen entry rather than its stored value.
            usbDevicePref.setSummary(((ListPreference) usbDevicePref).getEntry());
        } else if(selection.equals("serial")){
            screen.addPreference(serialTtyPref);
            screen.removePreference(usbDevicePref);
            listPrefKeys = new String[]{getString(R.string.device_selection_key),
                    getString(R.string.device_serial_port_key)};
            serialTtyPref.setSummary(((ListPreference) serialTtyPref).getEntry());
        }else{
            screen.findPreference("device_selection");
        }
    }
}
