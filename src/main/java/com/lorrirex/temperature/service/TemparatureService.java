/*
 * Runs an Android service that reads temperature frames from a serial line or a USB serial
 * adapter, sometimes paired with a USB distance sensor, and turns them into measuring dialogs,
 * sounds and log messages. onStartCommand loads the JSON config into the static Setting values,
 * reads the operation mode from preferences and opens the matching readers. USB devices are found
 * by vendor ID; after permission is granted, a connect thread opens the port and attaches the read
 * callback for the current mode. Distance frames update the shared currentDistance. Each
 * temperature frame combines that distance with readerStatus to move between IDLE, COME_CLOSER,
 * MEASURING and SHOWINFO. Progress lines go to the Handler set through setHandler, and USB state
 * changes are sent as broadcasts.
 */
package com.lorrirex.temperature.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bjw.ComAssistant.SerialHelper;
import com.felhr.usbserial.CDCSerialDevice;
import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;
import com.lorrirex.temperature.R;
import com.lorrirex.temperature.utils.AppHttpConsts;
import com.lorrirex.temperature.utils.Sound;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A client binds, passes its own Handler to setHandler and then receives the what() codes below.
 * The service must also be started, because the readers open only in onStartCommand.
 */
public class TemparatureService extends Service {
    /**
     * what() codes for client messages. MESSAGE_FROM_SERIAL_PORT carries a proximity log line,
     * CTS_CHANGE and DSR_CHANGE carry no object, MESSAGE_FROM_USB_CONNECTED carries a status
     * string and MESSAGE_FROM_TEMP carries a reading line.
     */
    public static final int MESSAGE_FROM_SERIAL_PORT = 0;
    public static final int CTS_CHANGE = 1;
    public static final int DSR_CHANGE = 2;
    public static final int MESSAGE_FROM_USB_CONNECTED = 3;
    public static final int MESSAGE_FROM_TEMP = 4;
    /**
     * Static, so other components can read it. It becomes true when a serial reader delivers data
     * or the USB port opens, and is cleared on detach and in onDestroy.
     */
    public static boolean SERVICE_CONNECTED = false;
    /**
     * Serial-line reader for MODE_SERIAL and MODE_TEMPERATURE_PROXIMITY; onStartCommand closes an
     * earlier one before replacing it.
     */
    SerialHelper serialReader;
    /**
     * Compared with the integer parsed from the operation mode preference. The default "0" matches
     * none of these, so no reader is opened.
     */
    private static int MODE_USB = 1;
    private static int MODE_SERIAL = 2;
    private static int MODE_TEMPERATURE_PROXIMITY = 3;
    private int operationMode;
    /**
     * Time in ms before which the welcome sound is not played again; each play moves it 20 s
     * ahead.
     */
    private long shouldSayWelcome = 0;
    /**
     * Deadline in ms for the COME_CLOSER step. It is set 8 s ahead on entry, and the first frame
     * after it returns to IDLE.
     */
    private long sholdCloseComeCloser = 0;

    private static final String TAG = "UsbService";
    private static final boolean DBG = true;
    /**
     * Client handler. Every send checks it for null, so messages are simply skipped until one is
     * set.
     */
    private Handler mHandler;
    private final IBinder binder = new TemperatureServiceBinder();
    private UsbDeviceConnection connection;
    private UsbDevice device;
    private UsbSerialDevice serialPort;
    /**
     * Becomes true only after open() succeeds in the connect thread, and guards each close in the
     * receiver.
     */
    private boolean serialPortConnected;
    private DialogHandler dialog;
    private UsbManager usbManager;
    /**
     * At most one decimal and no trailing zero: 36.84 prints as "36.8" and 37.0 as "37".
     */
    public DecimalFormat tempFormat = new DecimalFormat("#.#");
    private Context context;
    /**
     * The add override removes the oldest entry only when the size already exceeds
     * READINGS_BUFFER_SIZE. With the default of 2, the list holds up to three readings: at size 3
     * one is removed, and the new reading brings it back to 3.
     */
    private List<HuManInfo> readings = new ArrayList<HuManInfo>() {
        @Override
        public boolean add(HuManInfo humanInfo) {
            if (this.size() > Setting.READINGS_BUFFER_SIZE) {
                this.remove(0);
            }
            return super.add(humanInfo);
        }
    };
    /**
     * Latest averaged distance in cm, written by the USB proximity callback and read by the
     * proximity temperature handler; null means no usable distance.
     */
    private Double currentDistance = null;
    private MeasuringRunnable measuringRunnable;
    private DateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
    /**
     * Sliding window of the most recent valid distances, trimmed by setDistance to
     * AVERAGE_DISTANCE entries.
     */
    private List<Double> distances = new ArrayList<>();

    public HuManInfo.ReaderStatus getReaderStatus() {
        return readerStatus;
    }

    /**
     * Mutable static values shared by the whole process. initSettings overwrites the tty and
     * temperature fields from the config file, and the USB connect thread overwrites
     * AVERAGE_DISTANCE from preferences.
     */
    public static class Setting {
        /**
         * in second
         */
        public static int MEASURING_DURATION = 1;
        /**
         * distance in cm
         */
        public static float MEASURING_MIN = 20f;
        public static float MEASURING_MAX = 50f;

        /** distance in cm */
        public static float WELCOME_MAX = 100f;
        /**
         * Welcome sound band in cm, inclusive at both ends.
         */
        public static float WELCOME_MIN = 50f;

        /**
         * A distance in this band while IDLE moves the flow to COME_CLOSER.
         */
        public static float CLOSER_MIN = 20f;
        public static float CLOSER_MAX = 100f;

        /**
         * Seconds before ShowInfoClosingRunnable dismisses the result dialog.
         */
        public static int SHOWINFO_DURATION = 60;


        /**
         * Milliseconds after the last valid distance during which an invalid frame reuses that
         * distance.
         */
        public static final long REUSE_INVALID_DISTANCE = 6000;

        /**
         * A measured average must be above this value to be shown.
         */
        public static float MEASURING_START_TEMP = 34f;

        public static float FEVER_TEMPERATURE = 37.7f;

        public static int READINGS_BUFFER_SIZE = 2;
        public static int AVERAGE_DISTANCE = 4;
        public static String TTY = "/dev/ttyS3";

        /**
         * In the proximity path, a shown average at or below this value gets VARIANCE added; in
         * the direct path, only an average strictly below it does.
         */
        public static float STANDARD_TEMP = 34.0f;
        public static float VARIANCE = 0.8f;
    }

    private HuManInfo.ReaderStatus readerStatus = HuManInfo.ReaderStatus.IDLE;

    /**
     * Reset on each decoded proximity frame and appended to the temperature log lines in
     * handleTempSensor.
     */
    private StringBuilder out = new StringBuilder();

    /**
     * Holds one 6-byte USB temperature frame, from the 0x5A start byte at index 0 to the 0xA5 end
     * byte at index 5; bufferIndex is the next slot to fill.
     */
    private byte[] buffer = new byte[6];

    private int bufferIndex = 0;

    /**
     * Mean of the window. It is called only right after setDistance, so the list is never empty
     * here.
     */
    private double getAverageDistance() {
        double s = 0.0;
        for (double d: distances) {
            s += d;
        }
        return s / distances.size();
    }

    /**
     * Example: with AVERAGE_DISTANCE 4 and a window of 40, 42, 44, 46, adding 48 removes 40, and
     * the average becomes (42+44+46+48)/4 = 45.
     */
    private void setDistance(double distance) {
        distances.add(distance);
        if (distances.size() > Setting.AVERAGE_DISTANCE) {
            distances.remove(0);
        }
    }

    /**
     * For %x the formatter adds 256 to a negative Byte, so (byte) 0xFF gives "FF" rather than a
     * signed value, and 0x05 gives "05".
     */
    public static String Byte2Hex(Byte inByte)//1字节转2个Hex字符
    {
        return String.format("%02x", inByte).toUpperCase();
    }

    /**
     * Two characters per byte, so a 4-byte proximity frame becomes an 8-character string.
     */
    public static String ByteArrToHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte inByte : data) {
            sb.append(Byte2Hex(inByte));
        }
        return sb.toString();
    }

    /**
     * Reads the digits most significant first and ignores case: "1f4" gives 1*256 + 15*16 + 4 =
     * 500.
     */
    public static int hex2dec(String hex2) {
        String digits = "0123456789ABCDEF";
        String hex = hex2.toUpperCase();
        int val = 0;
        for (int i = 0; i < hex.length(); i++) {
            char c = hex.charAt(i);
            int d = digits.indexOf(c);
            val = 16 * val + d;
        }
        return val;
    }

    /**
     * Any 0x5A byte restarts the frame at index 0, even in the middle of a frame. A frame goes to
     * handleTempSensor only when the byte at index 5 is 0xA5; no other byte is checked. A seventh
     * byte with no new 0x5A fails the array store before the increment, so the index stays at 6.
     * That byte and each later one are logged and dropped until the next 0x5A.
     */
    private void bufferCollectUsbTemperature(byte c) {
        try {
            if (c == 0x5A) {
                bufferIndex = 0;
                buffer[bufferIndex] = c;
            } else {
                buffer[bufferIndex] = c;
            }
            if (bufferIndex == 5 && c == (byte)0xA5) {
                handleTempSensor(buffer);
            }
            bufferIndex++;
        } catch (Exception ex) {
            logBytes(buffer, buffer.length);
            ex.printStackTrace();
        }
    }

    /**
     * MODE_USB read callback. It feeds each received byte to the frame collector in order, so a
     * frame may span several chunks.
     */
    private final UsbSerialInterface.UsbReadCallback usbTempCallback = new UsbSerialInterface.UsbReadCallback() {

        private List<Byte> buffer = new ArrayList<>();

        @Override
        public void onReceivedData(byte[] data) {
            if (data.length > 0) {
                for (int i = 0; i < data.length; i++) {
                    bufferCollectUsbTemperature(data[i]);
                }
            }

        }
    };

    /*
     * Collects 4-byte frames (as hex text) from the proximity sensor; a frame starts with 0xFF
     * and carries the distance in tenths of a centimetre.
     */
    private final UsbSerialInterface.UsbReadCallback usbProximityCallback = new UsbSerialInterface.UsbReadCallback() {

        // The last valid average and the time it was taken, kept so dropped frames can reuse them;
        // buffer collects hex text across chunks.
        double previosuDistance = 0;
        long previousDistanceTime = 0;
        private StringBuilder buffer = new StringBuilder();

        @Override
        public void onReceivedData(byte[] data) {
            String hex = ByteArrToHex(data);
            // A reset happens when a chunk begins with the byte 0xFF. If chunks do not line up
            // with frames, the buffer grows past 8 characters and no frame is decoded until a
            // chunk that begins with 0xFF arrives.
            if (hex.startsWith("FF")) {
                buffer = new StringBuilder();
                buffer.append(hex);
            } else {
                buffer.append(hex);
            }
            // Decodes only when exactly four bytes are held, laid out as start byte, distance high
            // byte, distance low byte and checksum.
            if (buffer.length() == 8) {

                int highByte = 0, lowByte = 0, checksum = 0;
                double distance = 0.0;
                StringBuilder msg = new StringBuilder();

                msg.append(sdf.format(System.currentTimeMillis()));
                try {
                    highByte = Integer.parseInt(buffer.substring(2, 4), 16);
                    lowByte = Integer.parseInt(buffer.substring(4, 6), 16);
                    // Example: frame FF 01 F4 F5 gives 1*256 + 244 = 500, which divided by 10 is
                    // 50.0 cm. The checksum 0x01 + 0xF4 = 501, and 501 mod 256 = 245 = 0xF5, so it
                    // matches.
                    distance = highByte * 256 + lowByte;
                    distance = distance / 10;
                    checksum = Integer.parseInt(buffer.substring(6, 8), 16);
                    // A frame whose checksum does not match is dropped.
                    if (checksum != checkSum(highByte, lowByte))
                        return;
                    msg.append(buffer);

                    // Clears the shared out builder that is appended to temperature log lines.
                    out = new StringBuilder();
                    // A distance below 1 cm is invalid. Within REUSE_INVALID_DISTANCE ms of the
                    // last valid frame, the previous average stays current, so short dropouts do
                    // not end a measurement. After that, currentDistance becomes null, which the
                    // temperature side treats as 0 cm.
                    if (distance < 1) {
                        msg.append(" Dropped.");
                        if (System.currentTimeMillis() - previousDistanceTime < Setting.REUSE_INVALID_DISTANCE) {
                            currentDistance = previosuDistance;
                            msg.append(" Re-use=").append(tempFormat.format(currentDistance)).append("cm");
                        } else {
                            currentDistance = null;
                        }
                        if (mHandler != null)
                            mHandler.obtainMessage(MESSAGE_FROM_SERIAL_PORT, msg.toString() + System.lineSeparator()).sendToTarget();

                        return;
                    } else {
                        msg.append(" Distance=").append(distance).append("cm");
                        // A valid distance enters the window, and the smoothed average, not the
                        // raw value, becomes currentDistance.
                        setDistance(distance);
                        double ave = getAverageDistance();
                        previousDistanceTime = System.currentTimeMillis();
                        currentDistance = ave;
                        previosuDistance = currentDistance;
                        msg.append(" Average=").append(tempFormat.format(ave)).append("cm");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Reached after a parse exception as well, so the partial message is still sent;
                // only a checksum mismatch or an invalid distance returns earlier.
                if (mHandler != null)
                    mHandler.obtainMessage(MESSAGE_FROM_SERIAL_PORT, msg.toString() + System.lineSeparator()).sendToTarget();
            }
        }
    };

    /**
     * CTS and DSR changes are forwarded without their boolean state.
     */
    private final UsbSerialInterface.UsbCTSCallback ctsCallback = new UsbSerialInterface.UsbCTSCallback() {
        @Override
        public void onCTSChanged(boolean b) {
            if (mHandler != null)
                mHandler.obtainMessage(CTS_CHANGE).sendToTarget();
        }
    };

    private final UsbSerialInterface.UsbDSRCallback dsrCallback = new UsbSerialInterface.UsbDSRCallback() {
        @Override
        public void onDSRChanged(boolean b) {
            if (mHandler != null)
                mHandler.obtainMessage(DSR_CHANGE).sendToTarget();
        }
    };
    /**
     * Registered in onCreate for the actions listed in setFilter. It handles both system USB
     * events and the service's own broadcasts.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.lorrirex.temperature.USB_PERMISSION":
                    // Permission result for the device picked by findSerialPortDevice. If granted,
                    // the device is opened and its connection handed to a new connect thread;
                    // either way, the outcome is broadcast.
                    if (intent.getExtras().getBoolean(UsbManager.EXTRA_PERMISSION_GRANTED)) {
                        context.sendBroadcast(new Intent("com.lorrirex.temperature.USB_PERMISSION_GRANTED"));
                        connection = usbManager.openDevice(device);
                        new UsbTemperatureConnectThread().start();
                    } else {
                        context.sendBroadcast(new Intent("com.lorrirex.temperature.USB_PERMISSION_NOT_GRANTED"));
                    }
                    break;
                case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                    // Only the USB modes have a USB manager to search with.
                    if (!serialPortConnected && usbManager != null)
                        findSerialPortDevice(); // A USB device has been attached. Try to open it as a Serial port
                    break;
                // Any detach closes an open port and clears both connected flags; the detached
                // device is not compared with the open one.
                case UsbManager.ACTION_USB_DEVICE_DETACHED:
                    context.sendBroadcast(new Intent("com.lorrirex.temperature.USB_DISCONNECTED"));
                    if (serialPortConnected) {
                        serialPort.close();
                    }
                    serialPortConnected = false;
                    SERVICE_CONNECTED = false;
                    break;
                // Reopens the same device so that new port settings from preferences take effect
                // in a fresh connect thread.
                case "com.lorrirex.temperature.SERIAL_CONFIG_CHANGED":
                    if (serialPortConnected) {
                        Log.d(TAG, "Restart Connection");
                        serialPort.close();
                        connection = usbManager.openDevice(device);
                        new UsbTemperatureConnectThread().start();
                    }

                    break;
                case "com.lorrirex.temperature.STOP":
                    if (serialPortConnected) {
                        Log.d(TAG, "Stop Connection");
                        serialPort.close();
                    }

                    break;
                // Sent by the connect thread once the port is ready, and turned into a client
                // message here.
                case "com.lorrirex.temperature.USB_READY":
                    if (mHandler != null)
                        mHandler.obtainMessage(MESSAGE_FROM_USB_CONNECTED, "USB proximity connected").sendToTarget();

                    break;
                default:
                    Log.e(TAG, "Unknown action");
                    break;
            }
        }
    };

    public long measureEndTime = 0;
    /**
     * Pending dismissal of the result dialog, replaced by reScheduleCloseInfo.
     */
    private ShowInfoClosingRunnable closeShowInfoRunnable = null;

    /**
     * Mean of temp over the retained readings, or 0 when the list is empty. Example: 36.2, 36.4
     * and 36.6 average to 36.4.
     */
    private synchronized Float getAverageReading() {

        if (readings.size() < 1) {
            return 0f;
        }
        float sum = 0;
        Iterator<HuManInfo> iter = readings.iterator();
        while (iter.hasNext()) {
            HuManInfo r = iter.next();
            sum += r.temp;
        }
        return sum / readings.size();
    }

    /**
     * The frame handlers and the measuring timer branch on this value, so setting it changes what
     * the next frame does.
     */
    public void setReaderStatus(HuManInfo.ReaderStatus status) {
        this.readerStatus = status;
    }

    /**
     * Lists every action handled in usbReceiver. NO_USB and the connect thread's failure
     * broadcasts are not in it, so this receiver does not get them.
     */
    private void setFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lorrirex.temperature.USB_PERMISSION");
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction("com.lorrirex.temperature.SERIAL_CONFIG_CHANGED");
        filter.addAction("com.lorrirex.temperature.USB_READY");
        filter.addAction("com.lorrirex.temperature.STOP");
        registerReceiver(usbReceiver, filter);
    }

    /**
     * The answer arrives later as the USB_PERMISSION broadcast, which opens the device and starts
     * the connect thread.
     */
    private void requestUserPermission() {
        PendingIntent mPendingIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.lorrirex.temperature.USB_PERMISSION"),
                0);
        usbManager.requestPermission(device, mPendingIntent);
    }

    @Override
    public void onCreate() {
        this.context = this;
        // Created here so that initSettings and the reader open failures in onStartCommand can
        // show errors through it.
        dialog = new DialogHandler(this.getApplicationContext(), new Handler(Looper.getMainLooper()), this );
        setFilter();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * The receiver, registered once in onCreate, is in place before any device search, so the
     * permission and attach broadcasts triggered below are caught. initSettings runs before the
     * ports open, so the configured TTY is in place for MODE_SERIAL.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Reset on each start so that the attach handler may search for a device again.
        serialPortConnected = false;
        initSettings();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Parsed from a string preference. With the default "0", no branch below matches and only
        // the sound is set up.
        int operationMode = Integer.parseInt(prefs.getString(getString(R.string.temperature_sensor_operation_mode_key), "0"));
        this.operationMode = operationMode;
        if (serialReader != null)
            serialReader.close();
        // Only a device search starts here; the port opens later, once the permission broadcast
        // arrives.
        if (operationMode == MODE_USB) {
            usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
            findSerialPortDevice();
        } else if (operationMode == MODE_SERIAL) {
            try {
                serialReader = new TemperatureReader();
                serialReader.setPort(Setting.TTY);
                // The serial temperature line always runs at 19200 baud.
                serialReader.setBaudRate(19200);
                serialReader.open();
            } catch (Exception e) {
                dialog.showErrorDialog(e.getMessage());
                e.printStackTrace();
            }
        } else if (operationMode == MODE_TEMPERATURE_PROXIMITY) {
            // Combined mode: distance comes from the USB device and temperature from the serial
            // line, which here is always /dev/ttyS3 rather than Setting.TTY.
            usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
            findSerialPortDevice();
            try {
                serialReader = new TemperatureProximityReader();
                serialReader.setPort("/dev/ttyS3");
                serialReader.setBaudRate(19200);
                serialReader.open();

            } catch (Exception e) {
                dialog.showErrorDialog(e.getMessage());
                e.printStackTrace();
            }

        }

        // Used by the proximity path to play the welcome sound.
        sound = new Sound(context);
        // With START_NOT_STICKY, the system does not recreate the service after killing it unless
        // a new start request arrives.
        return Service.START_NOT_STICKY;
    }

    /**
     * MODE_SERIAL reader: each received chunk is passed on as one whole temperature frame.
     */
    private class TemperatureReader extends SerialHelper {
        @Override
        protected void onDataReceived(byte[] data) {
            TemparatureService.SERVICE_CONNECTED = true;
            handleTempSensor(data);
        }
    }

    /**
     * Combined-mode reader: each chunk is one temperature frame, handled together with the latest
     * distance.
     */
    private class TemperatureProximityReader extends SerialHelper {
        @Override
        protected void onDataReceived(byte[] data) {
            TemparatureService.SERVICE_CONNECTED = true;
            handleTempSensorWithProxymity(data);
        }
    }

    /**
     * Closes both possible readers and unregisters the receiver registered in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (serialReader != null)
            serialReader.close();
        if (serialPort != null)
            serialPort.close();
        unregisterReceiver(usbReceiver);
        SERVICE_CONNECTED = false;
    }

    /**
     * Writes raw bytes to the USB port only, and does nothing until the connect thread has created
     * it.
     */
    public void write(byte[] buffer) {
        if (serialPort != null)
            serialPort.write(buffer);
    }

    public void setHandler(Handler mHandler) {
        this.mHandler = mHandler;
    }

    /**
     * Picks the first listed device whose vendor ID is 0x10C4 and requests permission for it;
     * device stays set so the permission handler can open it. Each non-matching device clears
     * device and connection, so after a failed search both are null. HashMap iteration order is
     * unspecified, so with two matching devices either may be picked.
     */
    private void findSerialPortDevice() {
        HashMap<String, UsbDevice> usbDevices = usbManager.getDeviceList();
        if (!usbDevices.isEmpty()) {
            boolean keep = true;
            for (Map.Entry<String, UsbDevice> entry : usbDevices.entrySet()) {
                device = entry.getValue();
                int deviceVID = device.getVendorId();
                Log.d(TAG, "VendorID: " + deviceVID + ", ProductID: " + device.getProductId());

                if (deviceVID == 0x10C4)// Silicon Labs
                {
                    // A matching device is connected; ask for permission to open it as a Serial Port.
                    requestUserPermission();
                    keep = false;

                } else {
                    connection = null;
                    device = null;
                }
                if (!keep)
                    break;
            }
            if (keep) {
                // No matching USB device among the listed ones.
                sendBroadcast(new Intent("com.lorrirex.temperature.NO_USB"));
            }
        } else

        {
            // There are no USB devices connected.
            sendBroadcast(new Intent("com.lorrirex.temperature.NO_USB"));
        }
    }

    /**
     * Returns the low eight bits of high + low. Sums of 256 or more are reduced modulo 256, and
     * smaller sums are returned unchanged; for example, 0x01 + 0xF4 = 501 gives 245.
     */
    public int checkSum(int high, int low) {
        int check;
        check = high + low;
        return (check / 256) != 0 ? check % 256 : check;
    }

    /**
     * Logs the first length bytes as hex without zero padding, so 0x05 appears as "5".
     */
    public void logBytes(byte[] bytes, int length) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; i++) {
            sb.append(Integer.toHexString(bytes[i] & 0xFF));

        }
        Log.d(TAG, "buffer[]: " + sb);
    }

    /**
     * Removes the pending check only if it has not run yet.
     */
    public void cancelMesuringRunnable() {
        if (measuringRunnable != null && measuringRunnable.notDone()) {
            handler.removeCallbacks(measuringRunnable);
        }
    }

    /**
     * Keeps a single timer: any pending check is removed first, then a fresh one runs after
     * MEASURING_DURATION seconds on the service handler.
     */
    public void startMeasuringRunnable() {
        cancelMesuringRunnable();
        measuringRunnable = new MeasuringRunnable();
        handler.postDelayed(measuringRunnable, (Setting.MEASURING_DURATION) * 1000);
    }

    /**
     * Timed end of a measurement. If the status is still MEASURING, it averages the readings and
     * then shows the result or returns to IDLE.
     */
    public class MeasuringRunnable implements Runnable {
        private boolean wasDone = false;

        @Override
        public void run() {
            dialog.dismiss();
            if (readerStatus == HuManInfo.ReaderStatus.MEASURING) {
                HuManInfo lastreading = readings.get(readings.size() - 1);
                // The average is stored on the newest reading. Here the shown result is the plain
                // average, and the status is left unchanged when it is shown.
                lastreading.result = getAverageReading();
                if (lastreading.result > Setting.MEASURING_START_TEMP) {
                    dialog.dismiss();
                    dialog.showMessageDialog(tempFormat.format(lastreading.result),lastreading.result);
                    reScheduleCloseInfo();
                } else {
                    dialog.dismiss();
                    setReaderStatus(HuManInfo.ReaderStatus.IDLE);
                }
            }
            // Marked done whatever the status was, so cancelMesuringRunnable stops trying to
            // remove it.
            wasDone = true;
        }

        public boolean notDone() {
            return !wasDone;
        }
    }
    /**
     * Per-frame state machine for the combined mode. In IDLE, a distance of 20 to 100 cm shows the
     * come-closer prompt. COME_CLOSER moves to MEASURING once the distance is 20 to 50 cm, or
     * falls back to IDLE after 8 s. MEASURING keeps readings while the person stays in range and,
     * after MEASURING_DURATION seconds, shows the average or returns to IDLE. Each processed frame
     * is then logged to the client.
     */
    public void handleTempSensorWithProxymity(byte[] buffer) {
        final HuManInfo lastreading = HuManInfo.getTemprature(buffer, buffer.length);
        // A missing distance becomes 0, which lies below every range minimum, so no branch below
        // ever sees a null dist. The field is read once, as the USB thread may null it meanwhile.
        final Double distance = currentDistance;
        lastreading.dist = distance != null ? Float.parseFloat(distance.toString()) : 0f;
        // Recorded before any transition, so the logged line shows the state the frame arrived in.
        lastreading.state = readerStatus;
        Log.d(TAG, lastreading.toString());

        // The welcome check runs before the status test below, so it also fires on frames whose
        // status is non-zero.
        if (lastreading.dist != null && (lastreading.dist >= Setting.WELCOME_MIN && lastreading.dist <= Setting.WELCOME_MAX)
                && System.currentTimeMillis() > shouldSayWelcome
                && (readerStatus == HuManInfo.ReaderStatus.IDLE || readerStatus == HuManInfo.ReaderStatus.COME_CLOSER)) {
            sound.welcome();
            shouldSayWelcome = System.currentTimeMillis() + 20000;
        }
        // A frame with non-zero status leaves the state unchanged and is not sent to the client.
        if (lastreading == null || lastreading.status != 0)
            return;

        switch (readerStatus) {
            case IDLE:
                // Readings are cleared on every IDLE frame, so each measurement starts from an
                // empty list.
                readings.clear();
                if (lastreading.dist != null && (lastreading.dist >= Setting.CLOSER_MIN && lastreading.dist <= Setting.CLOSER_MAX)) {
                    sholdCloseComeCloser = System.currentTimeMillis() + 8000;
                    setReaderStatus(HuManInfo.ReaderStatus.COME_CLOSER);
                    dialog.dismiss();
                    dialog.showComeCloserDialog("");
                }
                break;
            case MEASURING:
                // Leaving the 20 to 50 cm band during a measurement returns to IDLE at once. While
                // in range, each reading is kept until measureEndTime has passed.
                if (lastreading.dist != null && (lastreading.dist >= Setting.MEASURING_MIN && lastreading.dist <= Setting.MEASURING_MAX)) {
                    readings.add(lastreading);
                    if (System.currentTimeMillis() > measureEndTime) {//measure done

                        lastreading.result = getAverageReading();
                        // Example with startTemp 33, standardTemp 34 and variance 0.8: an average
                        // of 33.5 is above 33 and at most 34, so 34.3 is displayed. With the
                        // defaults, where both limits are 34, the variance is never added.
                        if (lastreading.result > Setting.MEASURING_START_TEMP) {

                            if (lastreading.result <= Setting.STANDARD_TEMP) {
                                lastreading.result += Setting.VARIANCE;
                            }

                            // SHOWINFO has no case in the switch, so later frames change nothing
                            // until setReaderStatus changes the status.
                            setReaderStatus(HuManInfo.ReaderStatus.SHOWINFO);
                            dialog.dismiss();
                            dialog.showMessageDialog(tempFormat.format(lastreading.result),lastreading.result);
                            reScheduleCloseInfo();
                        } else {
                            dialog.dismiss();
                            setReaderStatus(HuManInfo.ReaderStatus.IDLE);
                        }
                    }
                } else {
                    dialog.dismiss();
                    setReaderStatus(HuManInfo.ReaderStatus.IDLE);
                }
                break;
            case COME_CLOSER: {
                // The 8 s deadline is checked first, so a person who reaches range too late is
                // sent back to IDLE.
                if (System.currentTimeMillis() > sholdCloseComeCloser) {
                    dialog.dismiss();
                    setReaderStatus(HuManInfo.ReaderStatus.IDLE);
                    break;
                }


                if (lastreading.dist != null && lastreading.dist >= Setting.MEASURING_MIN && lastreading.dist <= Setting.MEASURING_MAX) {
                    setReaderStatus(HuManInfo.ReaderStatus.MEASURING);
                    // Fixed on entry. Since the reading list is bounded, the final average covers
                    // only the last few readings taken before this time passes.
                    measureEndTime = System.currentTimeMillis() + Setting.MEASURING_DURATION * 1000;
                    dialog.dismiss();
                    dialog.showMeasureDialog("");
                }else {
                    // Out of range, the prompt is updated with the current distance and the 50 cm
                    // target.
                    dialog.comeCloserDialog.updateDistance(lastreading.dist, Setting.MEASURING_MAX);
                }
            }
            break;
            default:

        }
        // Reached after every switch branch, including the early break on timeout.
        if (mHandler != null)
            mHandler
                    .obtainMessage(MESSAGE_FROM_TEMP, lastreading.toString() + System.lineSeparator())
                    .sendToTarget();
    }


    /**
     * Keeps a single pending dismissal: an earlier one that has not run is removed, then a new one
     * runs after SHOWINFO_DURATION seconds, so each new result gets the full display time.
     */
    public void reScheduleCloseInfo() {
        if (closeShowInfoRunnable != null && !closeShowInfoRunnable.isDone()){
            cancelShowInfoClosingRunnable();
        }
        closeShowInfoRunnable = new ShowInfoClosingRunnable();
        handler.postDelayed(closeShowInfoRunnable, Setting.SHOWINFO_DURATION * 1000);
    }

    public void cancelShowInfoClosingRunnable() {
        handler.removeCallbacks(closeShowInfoRunnable);
    }

    /**
     * Only dismisses the dialog; the reader status is not changed here.
     */
    private class ShowInfoClosingRunnable implements  Runnable{
        private boolean wasDone = false;
        @Override
        public void run() {
            wasDone =true;
            dialog.dismiss();
        }

        public boolean isDone() {
            return wasDone;
        }
    }

    /**
     * Direct temperature path used by MODE_SERIAL and MODE_USB. Every frame is stored. In IDLE, a
     * temperature above MEASURING_START_TEMP starts a measurement, and a delayed task decides the
     * result after MEASURING_DURATION seconds. Frames arriving in any other status are only stored
     * and logged.
     */
    private synchronized void handleTempSensor(byte[] buffer) {

        final HuManInfo lastreading = HuManInfo.getTemprature(buffer, buffer.length);

        lastreading.state = readerStatus;
        readings.add(lastreading);

        if (readerStatus == HuManInfo.ReaderStatus.IDLE) {
            if (lastreading.temp > Setting.MEASURING_START_TEMP) {
                setReaderStatus(HuManInfo.ReaderStatus.MEASURING);
                dialog.showMeasureDialog("Me");
                // The delayed task averages the readings present when it runs, which with the
                // bounded list is at most the three newest frames.
                handler.postDelayed(() -> {
                    dialog.dismiss();
                    lastreading.result = getAverageReading();
                    // Example with standardTemp 34 and variance 0.8: an average of 33.5 becomes
                    // 34.3, which is above 34, so it is shown. An average of exactly 34 gets
                    // nothing added and is not above 34, so the status returns to IDLE.
                    if (lastreading.result < Setting.STANDARD_TEMP) {
                        lastreading.result += Setting.VARIANCE;
                    }
                    if (lastreading.result > Setting.STANDARD_TEMP) {
                        setReaderStatus(HuManInfo.ReaderStatus.SHOWINFO);
                        dialog.showMessageDialog(tempFormat.format(lastreading.result),lastreading.result);
                    } else {
                        setReaderStatus(HuManInfo.ReaderStatus.IDLE);
                    }
                }, Setting.MEASURING_DURATION * 1000);
            }
        }

        if (mHandler != null)
            mHandler.obtainMessage(MESSAGE_FROM_TEMP, lastreading.toString() + out.toString() + System.lineSeparator())
                    .sendToTarget();
    }

    /**
     * Opens the permitted device away from the main thread, applies serial settings from
     * preferences, attaches the read callback for the current mode and announces readiness. A null
     * serial device, meaning no driver matched, leads to USB_NOT_SUPPORTED.
     */
    private class UsbTemperatureConnectThread extends Thread {
        @Override
        public void run() {
            serialPort = UsbSerialDevice.createUsbSerialDevice(device, connection);
            if (serialPort != null) {
                try {
                    if (serialPort.open()) {
                        serialPortConnected = true;
                        SharedPreferences prefs = PreferenceManager
                                .getDefaultSharedPreferences(getApplicationContext());
                        // Each setting is a string preference with a string-resource default,
                        // parsed to int; a parse failure is caught below, after the port is
                        // already open.
                        serialPort.setBaudRate(Integer.parseInt(prefs.getString(getString(R.string.baudrate_key),
                                getResources().getString(R.string.baudrate_default))));
                        serialPort.setDataBits(Integer.parseInt(prefs.getString(getString(R.string.databits_key),
                                getResources().getString(R.string.databits_default))));
                        serialPort.setStopBits(Integer.parseInt(prefs.getString(getString(R.string.stopbits_key),
                                getResources().getString(R.string.stopbits_default))));
                        serialPort.setParity(Integer.parseInt(prefs.getString(getString(R.string.parity_key),
                                getResources().getString(R.string.parity_default))));
                        serialPort.setFlowControl(Integer.parseInt(prefs.getString(getString(R.string.flowcontrol_key),
                                getResources().getString(R.string.flowcontrol_default))));
                        // Window size for distance averaging, read here so it applies from the
                        // first distance frame of this connection.
                        Setting.AVERAGE_DISTANCE = Integer.parseInt(prefs.getString(getString(R.string.min_distance_average_key),
                                getResources().getString(R.string.min_distance_average_default)));

                        if (operationMode == MODE_USB) {
                            // Set after the preference value, so the preferred baud rate applies
                            // only in the proximity mode.
                            serialPort.setBaudRate(19200);
                            serialPort.read(usbTempCallback);

                        } else if (operationMode == MODE_TEMPERATURE_PROXIMITY) {
                            serialPort.read(usbProximityCallback);
                        }
                        // CTS and DSR changes are forwarded to the client in both modes.
                        serialPort.getCTS(ctsCallback);
                        serialPort.getDSR(dsrCallback);
                        // usbReceiver turns this broadcast into the USB connected client message.
                        Intent intent = new Intent("com.lorrirex.temperature.USB_READY");
                        context.sendBroadcast(intent);
                        SERVICE_CONNECTED = true;
                        // Written once per connection, after the read callback is in place.
                        String startCmd = "s";
                        serialPort.write(startCmd.getBytes());

                    } else {
                        // A failed open is reported with a driver-specific action: CDC devices get
                        // their own broadcast.
                        if (serialPort instanceof CDCSerialDevice) {
                            Intent intent = new Intent("com.lorrirex.temperature.ACTION_CDC_DRIVER_NOT_WORKING");
                            context.sendBroadcast(intent);
                        } else {
                            Intent intent = new Intent("com.lorrirex.temperature.ACTION_USB_DEVICE_NOT_WORKING");
                            context.sendBroadcast(intent);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Intent intent = new Intent("com.lorrirex.temperature.USB_NOT_SUPPORTED");
                context.sendBroadcast(intent);
            }
        }
    }

    /**
     * Loads /sdcard/temperature/config.json into Setting and AppHttpConsts. Values are assigned in
     * order, so if a required key is missing, getString throws JSONException after the earlier
     * keys are already applied, and the error dialog shows its message. Only "ic" is optional.
     */
    private void initSettings() {
        File externalStorageDirectory = new File("/sdcard/temperature/config.json");
        if (!externalStorageDirectory.isFile()) {
            dialog.showErrorDialog(getString(R.string.device_error_file) + ":" + externalStorageDirectory.getAbsolutePath());
        } else {
            // The whole file is read into a buffer sized by its length and decoded as UTF-8.
            byte[] buffer = new byte[(int) externalStorageDirectory.length()];
            FileInputStream inputStream;
            try {
                inputStream = new FileInputStream(externalStorageDirectory);
                inputStream.read(buffer);
                inputStream.close();
                String fileContent = new String(buffer, StandardCharsets.UTF_8);

                JSONObject settings = new JSONObject(fileContent);

                // A blank ttyS value keeps the previous TTY; otherwise the name gets a /dev/
                // prefix, so "ttyS1" becomes /dev/ttyS1.
                String tty = settings.getString("ttyS").trim();
                if (!"".equals(tty)) {
                    Setting.TTY = "/dev/" + tty;
                }
                Setting.MEASURING_START_TEMP = Float.valueOf(settings.getString("startTemp"));
                Setting.FEVER_TEMPERATURE = Float.valueOf(settings.getString("highTemp"));
                Setting.STANDARD_TEMP = Float.parseFloat(settings.getString("standardTemp"));
                Setting.VARIANCE = Float.parseFloat(settings.getString("variance"));
                AppHttpConsts.URL_UPLOAD = settings.getString("url");
                AppHttpConsts.FIELD_TEMP = settings.getString("temperature");
                AppHttpConsts.FIELD_NAME = settings.getString("name");
                AppHttpConsts.FIELD_CONTACT = settings.getString("contact");
                AppHttpConsts.FIELD_KEYCODE = settings.getString("keycode");
                if (settings.has("ic")) {
                    AppHttpConsts.FIELD_IC = settings.getString("ic");
                }
                AppHttpConsts.KEYCODE = settings.getString("keycode_value");

            } catch (FileNotFoundException e) {
                dialog.showErrorDialog(e.getMessage());
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                dialog.showErrorDialog(e.getMessage());
                e.printStackTrace();
            } catch (IOException e) {
                dialog.showErrorDialog(e.getMessage());
                e.printStackTrace();
            } catch (JSONException e) {
                dialog.showErrorDialog(e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Created while the service object is built, on the main thread where Android creates
     * services, so all measuring and closing runnables run there.
     */
    private final Handler handler = new Handler();
    public Sound sound;
    /**
     * Returns the running instance itself, so clients bound in the same process call its public
     * methods directly.
     */
    public class TemperatureServiceBinder extends Binder {
        public TemparatureService getService() {
            return TemparatureService.this;
        }
    }
}
