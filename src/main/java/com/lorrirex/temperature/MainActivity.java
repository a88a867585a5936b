/*
 * Wires the toolbar menu so that each of the three settings items replaces the screen in
 * R.id.container with a new fragment, and any other item opens the licence dialog. The sensor
 * screen is added only on a fresh start, so after recreation the fragment manager's restored
 * screen stays.
 */
package com.lorrirex.temperature;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.lorrirex.temperature.service.TemperatureService;
import com.velverex.DeviceSelectionPreferenceFragment;
import com.velverex.LicenseDialogFragment;
import com.velverex.ProximityDistancePreferenceFragment;
import com.velverex.TemperatureSensorPreferenceFragment;

/**
 * Starts TemperatureService and hosts the settings screens, opened from the toolbar's menu.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.main);
        toolbar.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.menu_temperature_sensor:
                    show(new TemperatureSensorPreferenceFragment());
                    break;
                case R.id.menu_device_selection:
                    show(new DeviceSelectionPreferenceFragment());
                    break;
                case R.id.menu_proximity_distance:
                    show(new ProximityDistancePreferenceFragment());
                    break;
                default:
                    new LicenseDialogFragment().show(getFragmentManager(), "license");
                    break;
            }
            return true;
        });
        // Runs on every onCreate, recreation included; for a service that is already running,
        // Android just delivers another onStartCommand.
        startService(new Intent(this, TemperatureService.class));
        if (savedInstanceState == null)
            show(new TemperatureSensorPreferenceFragment());
    }

    private void show(Fragment fragment) {
        // replace drops whatever screen is shown, and with no back-stack entry, Back leaves the
        // activity instead of returning to the previous screen.
        getFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }
}
