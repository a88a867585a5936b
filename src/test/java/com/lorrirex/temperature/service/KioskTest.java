/*
 * Shared base for the service tests, which drive TemperatureService through real files and
 * Robolectric shadows. Before each test it saves any existing config file, fixes the static timing
 * settings, empties the port file and writes a default config; afterwards it destroys the service
 * and puts the files back. start binds the service and routes every handler message into lines,
 * and serial and usb feed input and then block until lines grows, so start has to come first. For
 * USB, attachUsb comes before start and connectUsb answers the permission request.
 */
package com.lorrirex.temperature.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.lorrirex.temperature.utils.AppHttpConsts;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Runs TemperatureService as the system would: a config file, the preferences, a serial port file
 * under /dev/shm and Robolectric's USB shadows for the sensors.
 */
public abstract class KioskTest {
    /**
     * A fixed path on the machine running the tests; keepUsersConfig and restore save and put back
     * whatever was there.
     */
    static final File CONFIG = new File("/sdcard/temperature/config.json");
    /**
     * The config names it as ttyS "shm/<name>", which the service turns into this path (see
     * SerialModeTest).
     */
    static final File PORT = new File("/dev/shm/temperature-kiosk-test");

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Written by the client HandlerThread and read by the test thread, hence a copy-on-write list.
     */
    final List<String> lines = new CopyOnWriteArrayList<>();
    ServiceController<TemperatureService> controller;
    TemperatureService service;
    private byte[] savedConfig;

    @Before
    public void keepUsersConfig() throws IOException {
        savedConfig = CONFIG.isFile() ? Files.readAllBytes(CONFIG.toPath()) : null;
        // These Setting and AppHttpConsts fields are static and outlive a test, so each test
        // starts from the same values; FIELD_IC is cleared because a config with an ic key sets
        // it.
        TemperatureService.Setting.MEASURING_DURATION = 1;
        TemperatureService.Setting.TEMPERATURE_BUFFER_AVERAGE = 2;
        TemperatureService.Setting.CLOSER_IDLE = 8;
        AppHttpConsts.FIELD_IC = "";
        // Truncates the port so no frames from an earlier test are read.
        writeFile(PORT, new byte[0]);
        writeConfig("http://127.0.0.1:1/s.php?p=1", "");
    }

    @After
    public void restore() throws IOException {
        if (controller != null)
            controller.destroy();
        PORT.delete();
        if (savedConfig != null)
            writeFile(CONFIG, savedConfig);
        else
            CONFIG.delete();
    }

    static void writeConfig(String url, String extra) throws IOException {
        CONFIG.getParentFile().mkdirs();
        // extra is spliced in before the closing brace, so it must be empty or start with a comma,
        // such as ,"ic":"5".
        writeFile(CONFIG, ("{\"ttyS\":\"shm/" + PORT.getName() + "\",\"startTemp\":\"34\",\"highTemp\":\"37.8\","
                + "\"standardTemp\":\"34\",\"variance\":\"0.8\",\"url\":\"" + url + "\","
                + "\"temperature\":\"1\",\"name\":\"2\",\"contact\":\"3\",\"keycode\":\"4\","
                + "\"keycode_value\":\"K1\"" + extra + "}").getBytes());
    }

    static void writeFile(File f, byte[] bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
    }

    /** Appends one frame to the serial port file and waits until the service has read it. */
    void serial(int... frame) throws IOException {
        int before = lines.size();
        // Opened in append mode, so bytes already read stay in place and the new frame lands at
        // the end.
        try (FileOutputStream out = new FileOutputStream(PORT, true)) {
            out.write(bytes(frame));
        }
        // The wait ends on the first new line, which need not be the one this frame produced.
        await(() -> lines.size() > before, false);
    }

    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            b[i] = (byte) values[i];
        return b;
    }

    /**
     * Starts and binds the service in the given operation mode. Its reading lines are collected on
     * a thread of their own, so that waiting for one runs nothing on the main looper.
     */
    TemperatureService start(String mode) {
        // commit, not apply, stores the mode synchronously before the service is built.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("temperature_sensor_operation_mode", mode).commit();
        controller = Robolectric.buildService(TemperatureService.class).create().startCommand(0, 1);
        service = ((TemperatureService.TemperatureServiceBinder) controller.get().onBind(new Intent()))
                .getService();
        HandlerThread client = new HandlerThread("client");
        client.start();
        // Each message is stored as what:obj, for example MESSAGE_FROM_USB_CONNECTED followed by
        // ":USB connected".
        service.setHandler(new Handler(client.getLooper(), msg -> lines.add(msg.what + ":" + msg.obj)));
        idle();
        return service;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier condition) {
        await(condition, true);
    }

    static void await(BooleanSupplier condition, boolean idleMainLooper) {
        // Twenty seconds in nanoseconds; the condition is polled every 10 ms until then, and the
        // test fails with "timed out" after that.
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < deadline);
            // waitFor passes true so that tasks posted to the main looper can run between polls;
            // serial and usb pass false.
            if (idleMainLooper)
                idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** A USB device of the given vendor with one interface: a bulk IN endpoint of 4-byte packets and a bulk OUT one. */
    UsbDevice attachUsb(int vendorId) {
        UsbInterface usbInterface = new UsbInterface(0, 0, "serial", 0x0A, 0, 0);
        usbInterface.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 4, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 50);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, 0xEA60, 0, 0, 0,
                "Silicon Labs", "Sensor", "1.0", new UsbConfiguration[]{configuration}, "1",
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        // false leaves permission ungranted, so the service has to ask, and answerPermission
        // supplies the reply.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, false);
        return device;
    }

    /** Answers the service's permission request as the user would. */
    void answerPermission(boolean granted) throws PendingIntent.CanceledException {
        // FLAG_NO_CREATE returns only a PendingIntent already created for this action, that is,
        // the service's request; if none exists, getBroadcast returns null and send throws.
        PendingIntent.getBroadcast(app, 0, new Intent("com.lorrirex.temperature.USB_PERMISSION"),
                PendingIntent.FLAG_NO_CREATE).send(app, 0,
                new Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        idle();
    }

    /** Grants permission and waits until the port is open and reading. */
    UsbDeviceConnection connectUsb() throws PendingIntent.CanceledException {
        answerPermission(true);
        // Waits with main-looper idling, since the permission reply is delivered there.
        waitFor(() -> lines.contains(TemperatureService.MESSAGE_FROM_USB_CONNECTED + ":USB connected"));
        // The service's private connection field, so tests can feed it data or read what it wrote.
        return ReflectionHelpers.getField(service, "connection");
    }

    void usb(UsbDeviceConnection connection, int... bytes) {
        int before = lines.size();
        // Bytes queued here are what the service's next reads from the connection return.
        shadowOf(connection).writeIncomingData(bytes(bytes));
        await(() -> lines.size() > before, false);
    }

    List<Intent> broadcasts() {
        // Every broadcast sent through the application in this test, in order.
        return shadowOf(app).getBroadcastIntents();
    }
}
