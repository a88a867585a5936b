/*
 * Tests the serial-port mode "2": frames appended to the port file move the reader from IDLE to
 * MEASURING, then to SHOWINFO with the averaged temperature once the measuring time has passed,
 * and back to IDLE. It also checks how single frames are decoded and how the config file and
 * preferences are read at start, including the error dialogs for a missing or incomplete config.
 */
package com.lorrirex.temperature.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.lorrirex.temperature.R;
import com.lorrirex.temperature.service.TemperatureService.Setting;
import com.lorrirex.temperature.utils.AppHttpConsts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SerialModeTest extends KioskTest {

    @Test
    public void framesAboveStartTemperatureShowTheAverageAfterTheMeasuringDuration() throws Exception {
        start("2");
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)); // no concern of serial mode
        idle();
        serial(0x5A, 0, 0, 0x05, 0, 0xA5);
        // The first frame, 36.5, is above the config's startTemp of 34, so measuring begins.
        assertEquals(HuManInfo.ReaderStatus.MEASURING, service.getReaderStatus());
        // The line reports state=IDLE even though the status is now MEASURING.
        assertTrue(lines.get(0), lines.get(0).startsWith(TemperatureService.MESSAGE_FROM_TEMP + ":")
                && lines.get(0).contains("amb=25.0, temp=36.5, state=IDLE"));

        // This frame reads 36.7, and 36.5 and 36.7 average to the 36.6 shown below.
        serial(0x5A, 0, 0, 0x07, 0, 0xA5);
        // One second of looper time, the MEASURING_DURATION set in KioskTest, ends the
        // measurement.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(HuManInfo.ReaderStatus.SHOWINFO, service.getReaderStatus());
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.tv_message);
        assertEquals("36.6 ℃", message.getText().toString());

        // Three seconds after the result closes the next person is measured.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel_pop).performClick();
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(HuManInfo.ReaderStatus.IDLE, service.getReaderStatus());
        serial(0x5A, 0, 0x1E, 0x19, 0, 0xA5);
        assertEquals(HuManInfo.ReaderStatus.MEASURING, service.getReaderStatus());
        serial(0x5A, 0, 0x1E, 0x19, 0, 0xA5);
        serial(0x5A, 0, 0x1E, 0x19, 0, 0xA5); // the buffer of three now holds this person only
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        message = ShadowDialog.getLatestDialog().findViewById(R.id.tv_message);
        assertEquals("38.5 ℃", message.getText().toString());
    }

    @Test
    public void aLowAverageReturnsToIdleWithoutAResult() throws Exception {
        start("2");
        serial(0x5A, 0, 0, 0xF1, 0, 0xA5); // 34.5, starts measuring
        serial(0x5A, 0, 0, 0xC4, 0, 0xA5); // 30.0
        serial(0x5A, 0, 0, 0xC4, 0, 0xA5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // (34.5 + 30 + 30) / 3 + 0.8 = 32.3 is not above the standard 34
        assertEquals(HuManInfo.ReaderStatus.IDLE, service.getReaderStatus());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void framesDecodeSignedTenthsAndRejectOthers() {
        // Per these assertions the byte is a signed count of tenths added to the base: 0xFF is -1
        // (35.9), 0xFB is -5 (35.5), 0x80 is -128 (23.2) and 0x7F is 127 (48.7).
        assertEquals(35.9f, HuManInfo.getTemp((byte) 0xFF, 36f), 0.001f);
        assertEquals(35.5f, HuManInfo.getTemp((byte) 0xFB, 36f), 0.001f);
        assertEquals(23.2f, HuManInfo.getTemp((byte) 0x80, 36f), 0.001f);
        assertEquals(48.7f, HuManInfo.getTemp((byte) 0x7F, 36f), 0.001f);
        // Byte 2 gives ambient 24.8 (-2 tenths from 25.0, the ambient a zero byte gives above),
        // byte 3 gives the temperature 37.0 (+10 tenths from 36), and byte 4 gives the status.
        HuManInfo frame = HuManInfo.getTemprature(bytes(0x5A, 0, 0xFE, 0x0A, 1, 0xA5), 6);
        assertEquals(24.8f, frame.ambientTemp, 0.001f);
        assertEquals(37.0f, frame.temp, 0.001f);
        assertEquals(1, frame.status);
        // A frame not ending in 0xA5, or only five bytes long, yields temperature 0.
        assertEquals(0f, HuManInfo.getTemprature(bytes(0x5A, 0, 0, 0x0A, 0, 0xA4), 6).temp, 0f);
        assertEquals(0f, HuManInfo.getTemprature(bytes(0x5A, 0, 0, 0x0A, 0xA5), 5).temp, 0f);
    }

    @Test
    public void configIsAppliedThenThePreferences() throws Exception {
        writeConfig("http://127.0.0.1:1/s.php?p=1", ",\"ic\":\"5\"");
        // Preferences are applied after the config, so this 33.5 wins over standardTemp 34, while
        // highTemp 37.8 still comes from the config.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("temperature_standard_temp", "33.5").commit();
        start("0");

        // ttyS "shm/<name>" is taken relative to /dev/.
        assertEquals("/dev/shm/" + PORT.getName(), Setting.TTY);
        assertEquals(37.8f, Setting.FEVER_TEMPERATURE, 0f);
        assertEquals(33.5f, Setting.STANDARD_TEMP, 0f);
        assertEquals("http://127.0.0.1:1/s.php?p=1", AppHttpConsts.URL_UPLOAD);
        assertEquals("4", AppHttpConsts.FIELD_KEYCODE);
        assertEquals("K1", AppHttpConsts.KEYCODE);
        assertEquals("5", AppHttpConsts.FIELD_IC);
    }

    @Test
    public void aMissingConfigShowsTheDeviceErrorWhoseOkStopsTheService() {
        // The error message ends with the absolute path that was looked for.
        CONFIG.delete();
        start("0");

        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.device_error_file) + ":" + CONFIG.getAbsolutePath(),
                shadowOf(error).getMessage().toString());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(TemperatureService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void aConfigWithoutARequiredKeyShowsTheJsonError() throws Exception {
        // ttyS is present, so startTemp is the missing key that the error names.
        writeFile(CONFIG, "{\"ttyS\":\"\"}".getBytes());
        start("0");

        assertEquals("No value for startTemp",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
