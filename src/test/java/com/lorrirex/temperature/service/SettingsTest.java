/*
 * Opens each settings screen through MainActivity's toolbar menu and checks what a change there
 * does to the service: a new operation mode stops it and starts it again three seconds later,
 * device selection shows only the matching sub-setting, and a new distance average reaches an open
 * USB port. The licence item, which MainActivity handles in its default branch, is checked for the
 * page it loads.
 */
package com.lorrirex.temperature.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.hardware.usb.UsbDeviceConnection;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;

import com.lorrirex.temperature.MainActivity;
import com.lorrirex.temperature.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends KioskTest {
    private MainActivity activity;

    @Before
    public void launch() {
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    private PreferenceFragment open(int menuItem) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Runs the same listener a tap would, so this goes through MainActivity's switch.
        toolbar.getMenu().performIdentifierAction(menuItem, 0);
        // FragmentTransaction.commit is asynchronous; idling the main looper lets the replace
        // happen before the container is read.
        idle();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.container);
    }

    private boolean configChangedSent() {
        // True if any broadcast so far had this action; the list is never cleared, so later checks
        // also see earlier sends.
        return broadcasts().stream()
                .anyMatch(i -> "com.lorrirex.temperature.SERIAL_CONFIG_CHANGED".equals(i.getAction()));
    }

    @Test
    public void aModeChangeRestartsTheServiceThreeSecondsLater() {
        // MainActivity's onCreate has already started the service, so the list is cleared to see
        // only the restart.
        shadowOf(app).clearStartedServices();
        PreferenceFragment screen = open(R.id.menu_temperature_sensor);
        ListPreference mode = (ListPreference) screen.findPreference("temperature_sensor_operation_mode");
        mode.setValue("3");

        assertEquals(TemperatureService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(TemperatureService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void deviceSelectionShowsOnlyTheMatchingSubSetting() {
        PreferenceFragment screen = open(R.id.menu_device_selection);
        assertEquals("Device selection", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        // With device_selection still unset, neither sub-setting is on the screen.
        assertNull(screen.findPreference("device_vendor"));
        assertNull(screen.findPreference("device_serial_port"));

        ((ListPreference) screen.findPreference("device_selection")).setValue("usb");
        ((ListPreference) screen.findPreference("device_vendor")).setValue("4292");
        // 4292 is 0x10C4, the vendor attachUsb uses below, and the summary shows the list entry
        // rather than the stored value.
        assertEquals("Silicon Labs (0x10C4)", screen.findPreference("device_vendor").getSummary());
        assertEquals("USB", screen.findPreference("device_selection").getSummary());
        // Choosing USB leaves the serial port setting off the screen.
        assertNull(screen.findPreference("device_serial_port"));
        assertTrue(configChangedSent());

        ((ListPreference) screen.findPreference("device_selection")).setValue("serial");
        ((ListPreference) screen.findPreference("device_serial_port")).setValue("/dev/ttyS1");
        assertEquals("/dev/ttyS1", screen.findPreference("device_serial_port").getSummary());
        assertNull(screen.findPreference("device_vendor"));
    }

    @Test
    public void aChangedDistanceAverageReachesTheOpenUsbPort() throws Exception {
        // Attached before start, then connected once permission is granted.
        attachUsb(0x10C4);
        start("3");
        connectUsb();
        assertEquals(10, TemperatureService.Setting.PROXIMITY_BUFFER_AVERAGE);

        PreferenceFragment screen = open(R.id.menu_proximity_distance);
        ((EditTextPreference) screen.findPreference("min_distance_average")).setText("3");
        assertEquals("3", screen.findPreference("min_distance_average").getSummary());
        assertTrue(configChangedSent());
        // Cleared so that the wait below sees only the "USB connected" from the port being opened
        // again after the change.
        lines.clear();
        waitFor(() -> lines.contains(TemperatureService.MESSAGE_FROM_USB_CONNECTED + ":USB connected"));

        assertEquals(3, TemperatureService.Setting.PROXIMITY_BUFFER_AVERAGE);
        UsbDeviceConnection reopened = org.robolectric.util.ReflectionHelpers.getField(service, "connection");
        // The first byte the service writes to the reopened connection is 's'.
        assertEquals('s', shadowOf(reopened).getOutgoingDataStream().read());
    }

    @Test
    public void theLicenceDialogLoadsItsPage() throws Exception {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.menu_license, 0);
        idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Licences", shadowOf(dialog).getTitle().toString());
        WebView page = dialog.findViewById(R.id.webview);
        assertEquals("file:///android_asset/license.html", shadowOf(page).getLastLoadedUrl());
        try (InputStream in = app.getAssets().open("license.html")) {
            assertTrue(new String(in.readAllBytes()).contains("OkHttp"));
        }
    }
}
