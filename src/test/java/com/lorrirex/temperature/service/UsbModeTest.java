/*
 * Robolectric tests that run the temperature service against a simulated USB sensor and check the
 * statuses, broadcasts, sounds and dialogs it produces. Each test attaches a USB device by vendor
 * id, starts the service with a mode string and feeds byte frames in, with the helpers inherited
 * from KioskTest. In mode "1" the temperature frames come over USB. In mode "3" USB carries
 * distance frames and the serial line carries temperature frames, and the averaged distance moves
 * the reader between COME_CLOSER, MEASURING and IDLE.
 */
package com.lorrirex.temperature.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lorrirex.temperature.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class UsbModeTest extends KioskTest {

    /**
     * True when any recorded broadcast has this action; calling equals on the argument lets
     * intents with a null action simply not match.
     */
    private boolean broadcast(String action) {
        return broadcasts().stream().anyMatch(i -> action.equals(i.getAction()));
    }

    @Test
    public void theSensorIsOpenedAskedToSendAndItsFramesAreMeasured() throws Exception {
        attachUsb(0x10C4);
        start("1");
        UsbDeviceConnection connection = connectUsb();
        // The first byte the service writes to the sensor must be 's'; read() returns an int, so
        // 's' is compared as 115.
        assertEquals('s', shadowOf(connection).getOutgoingDataStream().read());

        usb(connection, 0x5A, 0, 0, 0x05, 0, 0xA5, 0x5A, 0, 0, 0x05, 0, 0xA5); // three 4-byte packets
        assertEquals(HuManInfo.ReaderStatus.MEASURING, service.getReaderStatus());
        // Advancing the main looper by a second lets the result dialog appear before its text is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.tv_message);
        assertEquals("36.5 ℃", message.getText().toString());
    }

    @Test
    public void noSensorOrARefusedPermissionIsBroadcast() throws Exception {
        attachUsb(0x0403);
        start("1");
        // Vendor 0x0403 gets the NO_USB broadcast, while 0x10C4 is the id every other test
        // attaches.
        assertTrue(broadcast("com.lorrirex.temperature.NO_USB"));
        // Ends the first run before the same test starts again with the other vendor id and a
        // refused permission.
        controller.destroy();

        attachUsb(0x10C4);
        start("1");
        answerPermission(false);
        assertTrue(broadcast("com.lorrirex.temperature.USB_PERMISSION_NOT_GRANTED"));
    }

    @Test
    public void stopAndDetachCloseThePort() throws Exception {
        attachUsb(0x10C4);
        start("1");
        UsbDeviceConnection connection = connectUsb();
        app.sendBroadcast(new Intent("com.lorrirex.temperature.STOP"));
        idle();
        // STOP must have closed the connection, so feeding it more data is expected to throw.
        assertThrows(IllegalStateException.class, () -> shadowOf(connection).writeIncomingData(bytes(0x5A)));

        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        idle();
        assertTrue(broadcast("com.lorrirex.temperature.USB_DISCONNECTED"));
        // Detaching must both broadcast USB_DISCONNECTED and clear the static SERVICE_CONNECTED
        // flag.
        assertFalse(TemperatureService.SERVICE_CONNECTED);
    }

    @Test
    public void proximityWalksFromComeCloserThroughMeasuringToTheResult() throws Exception {
        TemperatureService.Setting.CLOSER_IDLE = 60; // a slow first dialog must not end COME_CLOSER
        attachUsb(0x10C4);
        start("3");
        UsbDeviceConnection connection = connectUsb();
        // In these distance frames the two middle bytes are the distance in tenths of a
        // centimetre, big endian (0x02BC = 700), and the last byte is the low byte of their sum
        // (0x02 + 0xBC = 0xBE).
        usb(connection, 0xFF, 0x02, 0xBC, 0xBE); // 70.0 cm
        usb(connection, 0xFF, 0, 0, 0); // dropped, the last average is reused
        // The last log line doubles as the failure message, so a wrong log shows what was written
        // instead.
        assertTrue(lines.get(lines.size() - 1), lines.get(lines.size() - 1).contains("Dropped. Re-use=70cm"));
        serial(0x5A, 0, 0, 0x05, 0, 0xA5);
        assertEquals(HuManInfo.ReaderStatus.COME_CLOSER, service.getReaderStatus());
        // The SoundPool is read by reflection from the service's sound holder so its shadow can
        // report which sample was played.
        SoundPool sounds = ReflectionHelpers.getField(service.sound, "sounds");
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.welcome));
        idle();

        serial(0x5A, 0, 0, 0x05, 0, 0xA5); // still 70 cm: the bars show 50 / 70 of the half width
        idle();
        View bar = ShadowDialog.getLatestDialog().findViewById(R.id.closer_left);
        assertEquals(295, bar.getLayoutParams().width);

        // The zero frame was dropped, so the average is taken over the 70 cm and 30 cm readings.
        usb(connection, 0xFF, 0x01, 0x2C, 0x2D); // 30.0 cm, average 50
        serial(0x5A, 0, 0, 0x05, 0, 0xA5);
        assertEquals(HuManInfo.ReaderStatus.MEASURING, service.getReaderStatus());
        serial(0x5A, 0, 0, 0x07, 0, 0xA5);
        // Waits more than a second of real time between the second and third temperature frames.
        Thread.sleep(1100);
        serial(0x5A, 0, 0, 0x09, 0, 0xA5);
        idle();

        assertEquals(HuManInfo.ReaderStatus.SHOWINFO, service.getReaderStatus());
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.tv_message);
        assertEquals("36.8 ℃", message.getText().toString());
    }

    @Test
    public void leavingTheRangeWhileMeasuringReturnsToIdle() throws Exception {
        attachUsb(0x10C4);
        start("3");
        UsbDeviceConnection connection = connectUsb();
        usb(connection, 0xFF, 0x01, 0x2C, 0x2D); // 30.0 cm
        serial(0x5A, 0, 0, 0x05, 0, 0xA5);
        assertEquals(HuManInfo.ReaderStatus.MEASURING, service.getReaderStatus());

        // The mean of 30 cm and 150 cm is 90 cm, which is out of range, so MEASURING falls back to
        // IDLE.
        usb(connection, 0xFF, 0x05, 0xDC, 0xE1); // 150.0 cm, average 90
        serial(0x5A, 0, 0, 0x05, 0, 0xA5);
        assertEquals(HuManInfo.ReaderStatus.IDLE, service.getReaderStatus());
    }
}
