/*
 * Launches MainActivity once under Robolectric and checks its first-launch state: the toolbar
 * title and menu, the sensor settings screen in the container, and the service start.
 */
package com.lorrirex.temperature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;

import com.lorrirex.temperature.service.TemperatureService;
import com.velverex.TemperatureSensorPreferenceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsToolbarSensorSettingsAndStartsService() {
        // setupActivity creates, starts and resumes with no saved state, so the fragment is added
        // as on a first launch.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Temperature sensor", toolbar.getTitle().toString());
        // Three settings screens plus the licence item.
        assertEquals(4, toolbar.getMenu().size());
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container)
                instanceof TemperatureSensorPreferenceFragment);
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(TemperatureService.class.getName(), started.getComponent().getClassName());
    }
}
