/*
 * Runs as an Android service that reads body temperature, and in one mode also distance, from
 * sensors on a USB serial adapter or a device serial port, and turns the readings into dialogs,
 * sounds and Handler messages. onStartCommand loads settings from a JSON file and shared
 * preferences, then starts the reader for the configured mode. In the USB modes,
 * findSerialPortDevice asks for permission, the broadcast receiver opens the device, and
 * UsbTemperatureConnectThread configures the port and attaches a read callback. Byte callbacks
 * rebuild frames and pass each decoded reading to a state machine held in readerStatus, which
 * moves through IDLE, COME_CLOSER, MEASURING and SHOWINFO. The USB thread, the serial-port thread
 * and the main-thread Handler share the reading buffers, readerStatus, currentDistance and the
 * static Setting values.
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
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TemperatureService extends Service {
    /**
     * Values of Message.what sent to the client Handler set through setHandler;
     * MESSAGE_FROM_USB_CONNECTED and MESSAGE_FROM_TEMP below belong to the same set.
     */
    public static final int MESSAGE_FROM_SERIAL_PORT = 0;
    public static final int CTS_CHANGE = 1;
    public static final int DSR_CHANGE = 2;
    private static final String TAG = "UsbService";
    private static final boolean DBG = true;
    /**
     * Compared with the integer parsed from the operation-mode preference; its default "0" matches
     * none of these, so no reader is started.
     */
    private static final int MODE_USB = 1;
    private static final int MODE_SERIAL = 2;
    private static final int MODE_TEMPERATURE_PROXIMITY = 3;
    private final IBinder binder = new TemperatureServiceBinder();
    public DecimalFormat tempFormat = new DecimalFormat("#.#");
    public Sound sound;
    /**
     * Static flag, set true when the USB port opens or serial data arrives, and false on USB
     * detach or when the service is destroyed.
     */
    public static boolean SERVICE_CONNECTED = false;
    public final static int MESSAGE_FROM_USB_CONNECTED = 3;
    public final static int MESSAGE_FROM_TEMP = 4;
    /**
     * Rolling window of temperature frames. add removes the oldest entry only when the size
     * already exceeds TEMPERATURE_BUFFER_AVERAGE, so the list holds up to that value plus one;
     * with the default 2, a third add brings it to 3 and a fourth drops the oldest before adding.
     */
    private List<HuManInfo> temperatureReadings = new ArrayList<HuManInfo>() {
        @Override
        public boolean add(HuManInfo object) {
            if (this.size() > Setting.TEMPERATURE_BUFFER_AVERAGE) {
                this.remove(0);
            }
            return super.add(object);
        }
    };
    /**
     * Deadline in epoch milliseconds for the current proximity-mode measurement, set when the
     * state enters MEASURING.
     */
    public long measureEndTime = 0;
    SerialHelper serialHelper;
    private DialogHandler dialog;
    private int operationMode;
    private UsbManager usbManager;
    private UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbSerialDevice serialPort;
    private boolean serialPortConnected;
    private Context context;
    private Handler mHandler;
    /**
     * Smoothed distance in cm written by the USB proximity callback; null means no valid reading
     * within REUSE_INVALID_DISTANCE.
     */
    private Double currentDistance = null;
    private DateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
    /**
     * Recent raw distances; setDistance appends and trims, and getAverageDistance averages them.
     */
    private List<Double> proximityReadings = new ArrayList<>();
    /**
     * Created during construction, so it is bound to the constructing thread's looper, which for
     * an Android service is the main thread; delayed measuring and closing tasks run there.
     */
    private Handler handler = new Handler();
    private HuManInfo.ReaderStatus readerStatus = HuManInfo.ReaderStatus.IDLE;
    /**
     * Appended after the reading text in handleTempSensor messages; the proximity callback
     * replaces it with an empty builder on each frame.
     */
    private StringBuilder out = new StringBuilder();
    /**
     * Six-byte frame under assembly by bufferCollectUsbTemperature; bufferIndex is the next
     * position to write.
     */
    private byte[] buffer = new byte[6];
    private int bufferIndex = 0;
    private MeasuringRunnable measuringRunnable;
    private ShowInfoClosingRunnable closeShowInfoRunnable = null;
    /**
     * Epoch time in milliseconds before which the welcome sound is not played again.
     */
    private long shouldSayWelcome = 0;
    /**
     * Epoch time in milliseconds after which a COME_CLOSER state falls back to IDLE.
     */
    private long sholdCloseComeCloser = 0;
    /*
     * USB READ HANDLER
     */
    private final UsbSerialInterface.UsbReadCallback usbTempCallback = new UsbSerialInterface.UsbReadCallback() { //Defining a Callback which triggers whenever data is read.
        List<Byte> buffer = new ArrayList<>();

        @Override
        public void onReceivedData(byte[] data) {
            // Bytes are fed one at a time because a frame may be split across callbacks or several
            // frames may share one.
            if (data.length > 0) {
                for (int i = 0; i < data.length; i++) {
                    bufferCollectUsbTemperature(data[i]);
                }
            }
        }
    };
    /**
     * Decodes the proximity sensor's 4-byte frames into a running average distance;
     * previosuDistance and previousDistanceTime hold the last good average and when it was taken,
     * for reuse after an invalid reading.
     */
    private final UsbSerialInterface.UsbReadCallback usbProximityCallback = new UsbSerialInterface.UsbReadCallback() { //Defining a Callback which triggers whenever data is read.
        StringBuilder buffer = new StringBuilder();
        double previosuDistance = 0;
        long previousDistanceTime = 0;

        @Override
        public void onReceivedData(byte[] data) {

            // Each byte becomes two uppercase hex digits, so the FF test matches a chunk whose
            // first byte is 0xFF.
            String hex = ByteArrToHex(data);
            // A chunk that begins with an 0xFF byte starts a new frame. A frame is 8 hex
            // characters: FF, high byte, low byte, checksum.
            if (hex.startsWith("FF")) {
                buffer = new StringBuilder();
                buffer.append(hex);
            } else {
                buffer.append(hex);
            }
            // The check is for exactly 8 characters. Once the buffer grows past 8, no frame is
            // decoded until the next chunk that begins with FF.
            if (buffer.length() == 8) {
                StringBuilder message = new StringBuilder();
                message.append(sdf.format(System.currentTimeMillis()) + " ");

                try {
                    // Worked frame "FF012C2D": high byte 1 and low byte 44 give (256 + 44) / 10 =
                    // 30.0 cm, and 1 + 44 = 45 = 0x2D, so the checksum passes.
                    int hightByte = Integer.parseInt(buffer.substring(2, 4), 16);
                    int lowByte = Integer.parseInt(buffer.substring(4, 6), 16);
                    double distance_cm = (hightByte * 256 + lowByte) / 10.0;
                    int checksum = Integer.parseInt(buffer.substring(6, 8), 16);
                    // A frame whose checksum does not match is dropped.
                    if (checksum != checkSum(hightByte, lowByte))
                        return;
                    message.append(buffer);
                    out = new StringBuilder();
                    // A raw value under 10 (below 1 cm) is treated as invalid. Within
                    // REUSE_INVALID_DISTANCE (6000 ms) of the last valid frame the last average is
                    // kept; after that the distance becomes null. previousDistanceTime is not
                    // refreshed here, so reuse ends 6 s after the last valid frame.
                    if (distance_cm < 1) {
                        message.append(" Dropped.");
                        if (System.currentTimeMillis() - previousDistanceTime < Setting.REUSE_INVALID_DISTANCE) {
                            currentDistance = previosuDistance;
                            message.append(" Re-use=" + tempFormat.format(currentDistance) + "cm");
                        } else {
                            currentDistance = null;
                        }
                        if (mHandler != null)
                            mHandler.obtainMessage(MESSAGE_FROM_SERIAL_PORT, message.toString() + System.lineSeparator()).sendToTarget();
                        return;
                    }
                    message.append(" Distance=" + distance_cm + "cm");
                    // The reading is stored before averaging, so getAverageDistance never sees an
                    // empty list and never divides by zero.
                    setDistance(distance_cm);
                    double average = getAverageDistance();
                    previousDistanceTime = System.currentTimeMillis();
                    currentDistance = average;
                    previosuDistance = currentDistance;

                    message.append(" Average=" + tempFormat.format(average) + "cm");

                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (mHandler != null)
                    mHandler.obtainMessage(MESSAGE_FROM_SERIAL_PORT, message.toString() + System.lineSeparator()).sendToTarget();
            }
        }

    };
    /**
     * CTS and DSR changes are forwarded as bare message codes; the new line state is not included.
     */
    private final UsbSerialInterface.UsbCTSCallback ctsCallback = new UsbSerialInterface.UsbCTSCallback() {
        @Override
        public void onCTSChanged(boolean b) {
            if (mHandler != null) mHandler.obtainMessage(CTS_CHANGE).sendToTarget();
        }
    };
    private final UsbSerialInterface.UsbDSRCallback dsrCallback = new UsbSerialInterface.UsbDSRCallback() {
        @Override
        public void onDSRChanged(boolean b) {
            if (mHandler != null) mHandler.obtainMessage(DSR_CHANGE).sendToTarget();
        }
    };
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context receiverContext, Intent intent) {

            switch (intent.getAction()) {
                // Answer to requestUserPermission. On grant the remembered device is opened and
                // the serial setup runs on its own thread, keeping blocking USB calls off the
                // receiver's thread.
                case "com.lorrirex.temperature.USB_PERMISSION":
                    if (intent.getExtras().getBoolean(UsbManager.EXTRA_PERMISSION_GRANTED)) {
                        receiverContext.sendBroadcast(new Intent("com.lorrirex.temperature.USB_PERMISSION_GRANTED"));
                        connection = usbManager.openDevice(device);
                        new UsbTemperatureConnectThread().start();
                    } else {
                        receiverContext.sendBroadcast(new Intent("com.lorrirex.temperature.USB_PERMISSION_NOT_GRANTED"));
                    }

                    break;
                case "android.hardware.usb.action.USB_DEVICE_ATTACHED":

                    // Only the USB modes have a USB manager to search with.
                    if (!serialPortConnected && usbManager != null)
                        findSerialPortDevice();
                    break;
                case "android.hardware.usb.action.USB_DEVICE_DETACHED":
                    // Usb device was disconnected. send an intent to the Main Activity
                    receiverContext.sendBroadcast(new Intent("com.lorrirex.temperature.USB_DISCONNECTED"));
                    // serialPort is closed only if it was opened, since a failed open leaves the
                    // flag false.
                    if (serialPortConnected) {
                        serialPort.close();
                    }
                    serialPortConnected = false;
                    SERVICE_CONNECTED = false;
                    break;
                // Broadcast by UsbTemperatureConnectThread after setup; it is relayed here to the
                // client Handler.
                case "com.lorrirex.temperature.USB_READY":
                    if (mHandler != null)
                        mHandler.obtainMessage(MESSAGE_FROM_USB_CONNECTED, "USB connected").sendToTarget();
                    break;
                case "com.lorrirex.temperature.STOP":
                    if (serialPortConnected) {
                        Log.d(TAG, "Stop Connection");
                        serialPort.close();
                    }
                    break;
                case "com.lorrirex.temperature.SERIAL_CONFIG_CHANGED":
                    // Reopens the same device so the connect thread applies the updated serial
                    // preferences.
                    if (serialPortConnected) {
                        Log.d(TAG, "Restart Connection");
                        serialPort.close();
                        connection = usbManager.openDevice(device);
                        new UsbTemperatureConnectThread().start();
                    }
                    break;
                default:
                    Log.e(TAG, "Unknown action");
                    break;
            }

        }
    };

    /**
     * Read by bound clients; in this class readerStatus changes only through setReaderStatus.
     */
    public HuManInfo.ReaderStatus getReaderStatus() {
        return readerStatus;
    }

    /**
     * Synchronized with handleTempSensor, whose USB or serial thread adds readings while the
     * delayed average runs on the main thread.
     */
    private synchronized Float getAverageReading() {
        if (temperatureReadings.size() < 1) return 0f;
        Float average = 0F;
        for (HuManInfo info : temperatureReadings) {
            average += info.temp;
        }
        return average / temperatureReadings.size();
    }

    public void setReaderStatus(HuManInfo.ReaderStatus status) {
        this.readerStatus = status;
    }

    /**
     * Arithmetic mean of proximityReadings; an empty list would give NaN, which the callback
     * avoids by calling setDistance first.
     */
    private double getAverageDistance() {
        double average = 0;
        for (Double dbl : proximityReadings) {
            average += dbl;
        }
        average = average / proximityReadings.size();
        return average;
    }

    /**
     * Removes one oldest entry per add once the size exceeds PROXIMITY_BUFFER_AVERAGE, so with the
     * default 10 it averages the last 10 distances.
     */
    private void setDistance(double distance_cm) {

        proximityReadings.add(distance_cm);
        if (proximityReadings.size() > Setting.PROXIMITY_BUFFER_AVERAGE) {
            proximityReadings.remove(0);
        }
    }

    /**
     * Java's formatter maps a negative Byte into 0–255 for %x, so (byte) 0xFF becomes "ff" and
     * then "FF".
     */
    public static String Byte2Hex(Byte inByte) {
        return String.format("%02x", inByte).toUpperCase();
    }

    public static String ByteArrToHex(byte[] inBytArr) {
        StringBuilder strBuilder = new StringBuilder();
        for (Byte item : inBytArr) {
            strBuilder.append(Byte2Hex(item));
        }
        return strBuilder.toString();
    }
    /**
     * Parses hex digits in either case; "2D" gives 2 * 16 + 13 = 45. A character outside 0–F adds
     * -1 in its place rather than throwing.
     */
    public static int hex2dec(String s) {
        s = s.toUpperCase();
        int val = 0;
        for (int i = 0; i < s.length(); i++) {
            char a = s.charAt(i);
            int n = "0123456789ABCDEF".indexOf(a);
            val = 16 * val + n;
        }
        return val;
    }
    private void bufferCollectUsbTemperature(byte value) {

        try {
            // 0x5A fits in a signed byte and compares directly, while 0xA5 below needs the (byte)
            // cast to match its negative stored value.
            if (value == 0x5A) {
                bufferIndex = 0;
                buffer[bufferIndex] = value;
            } else {
                buffer[bufferIndex] = value;
            }
            // A frame is six bytes that start with 0x5A and end with 0xA5 at index 5; only then is
            // the frame handed on. Any 0x5A byte, even inside a frame, restarts collection at
            // index 0.
            if (bufferIndex == 5 && value == (byte) 0xA5) {
                // handleTempSensor is called synchronously with this shared array; later bytes
                // overwrite it once the call returns.
                handleTempSensor(buffer);
            }
            // Without a new 0x5A, the index passes 5 and the next write throws
            // ArrayIndexOutOfBoundsException. The catch logs the buffer, and collection resumes
            // only at the next 0x5A.
            bufferIndex++;
        } catch (Exception e) {
            logBytes(buffer, buffer.length);
            e.printStackTrace();
        }
    }


    @Override
    public void onCreate() {
        // Kept for the connect thread and the settings loader, which broadcast and read resources
        // through it.
        this.context = this;
        // The one dialog controller, built with a main-looper Handler; every state change below
        // shows or dismisses its dialogs.
        dialog = new DialogHandler(this.getApplicationContext(), new Handler(Looper.getMainLooper()), this);
        // Registers the receiver once per service instance; onDestroy unregisters it.
        setFilter();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on every start request. The settings and mode are re-read each time, and any
        // serial reader from an earlier start is closed before a new one is opened.
        serialPortConnected = false;
        initSettings();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        operationMode = Integer.parseInt(sharedPref.getString(
                getString(R.string.temperature_sensor_operation_mode_key), "0"));


        if (serialHelper != null)
            serialHelper.close();
        if (operationMode == MODE_USB) {
            this.usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
            findSerialPortDevice();
        } else if (operationMode == MODE_SERIAL) {
            /** start Serial **/
            try {
                serialHelper = new TemperatureReader();
                serialHelper.setPort(Setting.TTY);
                // The device serial port always uses 19200 baud; only the USB path reads the
                // serial preferences.
                serialHelper.setBaudRate(19200);
                serialHelper.open();


            } catch (Exception e) {
                dialog.showErrorDialog(e.getMessage());
                e.printStackTrace();
            }
        } else if (operationMode == MODE_TEMPERATURE_PROXIMITY) {
            this.usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
            findSerialPortDevice();
            /** start Serial **/
            try {
                serialHelper = new TemperatureProximityReader();
                serialHelper.setPort(Setting.TTY);
                serialHelper.setBaudRate(19200);
                serialHelper.open();


            } catch (Exception e) {
                dialog.showErrorDialog(e.getMessage());
                e.printStackTrace();
            }
        }
        sound = new Sound(context);
        // START_NOT_STICKY tells Android not to recreate the service after it is killed unless a
        // new start request arrives.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SERVICE_CONNECTED = false;
        unregisterReceiver(usbReceiver);
        try {
            if (serialHelper != null)
                serialHelper.close();
            if (connection != null)
                connection.close();
            if (serialPort != null)
                serialPort.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends raw bytes to the USB port; when no USB port exists, as in serial-port mode, it does
     * nothing.
     */
    public void write(byte[] data) {
        if (serialPort != null)
            serialPort.write(data);
    }

    /**
     * The given Handler receives all MESSAGE_* codes; every send checks for null, so passing null
     * silences them.
     */
    public void setHandler(Handler mHandler) {
        this.mHandler = mHandler;
    }

    /**
     * Each device that does not match resets device and connection to null. The first match, in
     * HashMap iteration order, stays in device and gets the permission request; when there is
     * none, NO_USB is broadcast.
     */
    private void findSerialPortDevice() {
        // Request permission for the first attached device with vendor ID 0x10C4
        HashMap<String, UsbDevice> usbDevices = usbManager.getDeviceList();
        if (!usbDevices.isEmpty()) {
            boolean keep = true;
            for (Map.Entry<String, UsbDevice> entry : usbDevices.entrySet()) {
                device = entry.getValue();
                int deviceVID = device.getVendorId();
                int devicePID = device.getProductId();
                Log.d(TAG, "VendorID: " + deviceVID + ", ProductID: " + devicePID);
                if (deviceVID == 0x10C4) {

                    requestUserPermission();
                    keep = false;
                } else {
                    connection = null;
                    device = null;
                }

                if (!keep)
                    break;
            }
            if (!keep) {
                // A device was found for connection
                return;
            }
        }
        sendBroadcast(new Intent("com.lorrirex.temperature.NO_USB"));
    }

    private void setFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lorrirex.temperature.USB_PERMISSION");
        filter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
        filter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
        filter.addAction("com.lorrirex.temperature.SERIAL_CONFIG_CHANGED");
        filter.addAction("com.lorrirex.temperature.USB_READY");
        filter.addAction("com.lorrirex.temperature.STOP");
        registerReceiver(usbReceiver, filter);
    }

    /*
     * Request user permission. The response will be received in the BroadcastReceiver
     */
    private void requestUserPermission() {
        // The answer arrives as a USB_PERMISSION broadcast carrying EXTRA_PERMISSION_GRANTED,
        // which usbReceiver handles.
        PendingIntent mPendingIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.lorrirex.temperature.USB_PERMISSION"), 0);
        usbManager.requestPermission(device, mPendingIntent);
    }

    /**
     * Returns the low byte of the sum. f is zero only when the sum is zero, so both branches give
     * h % 256 for non-negative bytes; for example, 0xC8 + 0x64 = 300 gives 44 (0x2C).
     */
    public int checkSum(int hight, int low) {
        int result = 0;
        int h = hight + low;
        float f = h / 256.0f;
        if (f != 0) {
            result = h % 256;
        } else {
            result = h;
        }
        return result;
    }

    /**
     * Logs the first length bytes without zero padding, so 0x05 appears as "5". length must not
     * exceed bytes.length.
     */
    public void logBytes(byte[] bytes, int length) {
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < length; i++) {
            hex.append(Integer.toHexString(bytes[i] & 0xFF));
        }
        Log.d(TAG, "buffer[]: " + hex);
    }

    public void cancelMesuringRunnable() {
        // Only a runnable that has not run yet is removed from the handler.
        if (measuringRunnable != null && measuringRunnable.notDone()) {
            handler.removeCallbacks(measuringRunnable);
        }
    }

    /**
     * Keeps at most one pending MeasuringRunnable, fired after MEASURING_DURATION seconds (1000 ms
     * by default).
     */
    public void startMeasuringRunnable() {
        cancelMesuringRunnable();
        measuringRunnable = new MeasuringRunnable();
        handler.postDelayed(measuringRunnable, Setting.MEASURING_DURATION * 1000);
    }

    /**
     * Handles one temperature frame in proximity mode. The latest USB distance is attached, then
     * readerStatus moves between IDLE, COME_CLOSER, MEASURING and SHOWINFO, showing the matching
     * dialog and relaying the frame.
     */
    public void handleTempSensorWithProxymity(byte[] bytes) {
        HuManInfo tempInfo = HuManInfo.getTemprature(bytes, bytes.length);
        // Read once: the USB proximity thread may set currentDistance to null at any time.
        Double distance = currentDistance;
        // A missing distance becomes 0, which lies outside every default range, so the frame
        // causes no state change.
        tempInfo.dist = distance != null ? Float.parseFloat(distance.toString()) : 0;
        tempInfo.state = readerStatus;
        Log.d(TAG, tempInfo.toString());
        // With defaults, someone at 50–100 cm while IDLE or COME_CLOSER hears the welcome at most
        // once per WELCOME_DELAY (60 s).
        if (tempInfo.dist != null && tempInfo.dist >= Setting.WELCOME_MIN && tempInfo.dist <= Setting.WELCOME_MAX && System.currentTimeMillis() > shouldSayWelcome && (readerStatus == HuManInfo.ReaderStatus.IDLE || readerStatus == HuManInfo.ReaderStatus.COME_CLOSER)) { //We have a guest, say welcome
            sound.welcome();
            shouldSayWelcome = System.currentTimeMillis() + (Setting.WELCOME_DELAY * 1000);
        }
        // Only frames with status 0 drive the state machine and are relayed to the client.
        if (tempInfo != null && tempInfo.status == 0) {
            switch (readerStatus) {

                case IDLE:
                    // The buffer is emptied on every idle frame so a measurement starts from fresh
                    // readings; the frame that triggers MEASURING is itself not buffered.
                    temperatureReadings.clear(); //reset current temp reading
                    // The measuring range is tested first. With the overlapping defaults
                    // (MEASURING 20–50, CLOSER 20–100), 35 cm starts measuring and 70 cm shows the
                    // come-closer dialog.
                    if (tempInfo.dist != null && tempInfo.dist >= Setting.MEASURING_MIN && tempInfo.dist <= Setting.MEASURING_MAX) { //Start measuring temp when ting is close enough
                        setReaderStatus(HuManInfo.ReaderStatus.MEASURING);
                        sound.cancelWelcome();
                        measureEndTime = System.currentTimeMillis() + (Setting.MEASURING_DURATION * 1000);
                        dialog.dismiss();
                        dialog.showMeasureDialog("");
                    } else if (tempInfo.dist != null && tempInfo.dist >= Setting.CLOSER_MIN && tempInfo.dist <= Setting.CLOSER_MAX) { //Show Come Closer Dialog
                        sholdCloseComeCloser = System.currentTimeMillis() + Setting.CLOSER_IDLE * 1000;
                        setReaderStatus(HuManInfo.ReaderStatus.COME_CLOSER);
                        dialog.dismiss();
                        dialog.showComeCloserDialog("");
                    }
                    break;
                case MEASURING:
                    // Each frame inside the measuring range is buffered until measureEndTime.
                    // Leaving the range returns to IDLE and discards the measurement without a
                    // result.
                    if (tempInfo.dist != null && tempInfo.dist >= Setting.MEASURING_MIN && tempInfo.dist <= Setting.MEASURING_MAX) { // if the  stays in the measuring range
                        temperatureReadings.add(tempInfo);
                        if (System.currentTimeMillis() > measureEndTime) {
                            tempInfo.result = getAverageReading();
                            // An average at or below STANDARD_TEMP is raised by VARIANCE; for
                            // example, 33.5 with defaults 34 and 0.8 shows 34.3.
                            if (tempInfo.result <= Setting.STANDARD_TEMP) {
                                tempInfo.result += Setting.VARIANCE;
                            }
                            setReaderStatus(HuManInfo.ReaderStatus.SHOWINFO);
                            dialog.dismiss();
                            dialog.showMessageDialog(tempFormat.format(tempInfo.result), tempInfo.result);
                            // Dismisses the result dialog after SHOWINFO_DURATION seconds (60 s by
                            // default).
                            reScheduleCloseInfo();
                        }
                    } else {
                        dialog.dismiss();
                        setReaderStatus(HuManInfo.ReaderStatus.IDLE);
                    }


                    break;
                case COME_CLOSER:
                    // The timeout wins over distance, so moving into range after CLOSER_IDLE
                    // seconds (8 s by default) goes to IDLE first and can start measuring only on
                    // the next frame.
                    if (System.currentTimeMillis() > sholdCloseComeCloser) {
                        dialog.dismiss();
                        setReaderStatus(HuManInfo.ReaderStatus.IDLE);
                    } else if (tempInfo.dist != null && tempInfo.dist >= Setting.MEASURING_MIN && tempInfo.dist <= Setting.MEASURING_MAX) {
                        setReaderStatus(HuManInfo.ReaderStatus.MEASURING);
                        sound.cancelWelcome();
                        measureEndTime = System.currentTimeMillis() + (Setting.MEASURING_DURATION * 1000);
                        dialog.dismiss();
                        dialog.showMeasureDialog("");
                    } else { //Update the distance on the come closer dialog
                        // Still out of range but before the timeout; the dialog is given the
                        // current distance and the MEASURING_MAX target.
                        dialog.comeCloserDialog.updateDistance(tempInfo.dist, Setting.MEASURING_MAX);
                    }
                    break;
                // SHOWINFO frames change nothing here. In this class the state leaves SHOWINFO
                // only through the public setReaderStatus.
                case SHOWINFO:

                    break;
            }
            if (mHandler != null)
                mHandler.obtainMessage(MESSAGE_FROM_TEMP, tempInfo.toString() + System.lineSeparator()).sendToTarget();
        }
    }

    public void reScheduleCloseInfo() {
        // A pending closer is removed first so only one dismissal is scheduled, counted from the
        // latest result.
        if (closeShowInfoRunnable != null && !closeShowInfoRunnable.isDone()) {
            cancelShowInfoClosingRunnable();
        }
        closeShowInfoRunnable = new ShowInfoClosingRunnable();
        handler.postDelayed(closeShowInfoRunnable, Setting.SHOWINFO_DURATION * 1000);
    }

    public void cancelShowInfoClosingRunnable() {
        handler.removeCallbacks(closeShowInfoRunnable);
    }


    /**
     * Handles one temperature frame in USB or serial-only mode. Every frame is buffered whatever
     * the state. An IDLE frame above MEASURING_START_TEMP starts MEASURING and schedules a single
     * evaluation on the main handler after MEASURING_DURATION seconds; later frames only add to
     * the buffer.
     */
    private synchronized void handleTempSensor(byte[] bytes) {
        HuManInfo tempInfo = HuManInfo.getTemprature(bytes, bytes.length);
        tempInfo.state = readerStatus;
        temperatureReadings.add(tempInfo);
        if (readerStatus == HuManInfo.ReaderStatus.IDLE) {
            if (tempInfo.temp > Setting.MEASURING_START_TEMP) {
                setReaderStatus(HuManInfo.ReaderStatus.MEASURING);
                dialog.showMeasureDialog("Me");
                handler.postDelayed(() -> {
                    dialog.dismiss();
                    // The average is stored on the frame that started the measurement. Below
                    // STANDARD_TEMP, VARIANCE is added and recorded, and only a result strictly
                    // above STANDARD_TEMP shows. With defaults, 33.5 becomes 34.3 and shows, while
                    // exactly 34.0 is unchanged and returns to IDLE.
                    tempInfo.result = getAverageReading();
                    if (tempInfo.result < Setting.STANDARD_TEMP) {
                        tempInfo.result += Setting.VARIANCE;
                        tempInfo.variance = Setting.VARIANCE;
                    }

                    if (tempInfo.result > Setting.STANDARD_TEMP) {
                        setReaderStatus(HuManInfo.ReaderStatus.SHOWINFO);
                        dialog.showMessageDialog(tempFormat.format(tempInfo.result), tempInfo.result);
                    } else {
                        setReaderStatus(HuManInfo.ReaderStatus.IDLE);
                    }
                }, Setting.MEASURING_DURATION * 1000);
            }
        }

        if (mHandler != null)
            mHandler.obtainMessage(MESSAGE_FROM_TEMP, tempInfo.toString() + out.toString() + System.lineSeparator()).sendToTarget();
    }

    /**
     * Loads the JSON file first, then lets shared preferences override selected values, using the
     * current Setting value as each default. A missing file only shows an error and keeps the
     * earlier values. A missing required key throws JSONException, so every setting after that
     * key, including all preference overrides, is skipped.
     */
    private void initSettings() {
        String path = "/sdcard/temperature/config.json";
        File f = new File(path);
        if (!f.isFile()) {
            dialog.showErrorDialog(getString(R.string.device_error_file) + ":" + f.getAbsolutePath());
            return;
        }
        byte[] buffer = new byte[(int) f.length()];
        try {
            FileInputStream fs = new FileInputStream(f);
            fs.read(buffer);
            fs.close();
            String configString = new String(buffer, StandardCharsets.UTF_8);
            JSONObject jsonObject = new JSONObject(configString);
            String ttyS = jsonObject.getString("ttyS").trim();
            // A blank ttyS keeps the current TTY; for example, "ttyS1" becomes "/dev/ttyS1".
            if (!"".equals(ttyS)) {
                Setting.TTY = "/dev/" + ttyS;
            }
            Setting.MEASURING_START_TEMP = Float.valueOf(jsonObject.getString("startTemp"));
            Setting.FEVER_TEMPERATURE = Float.valueOf(jsonObject.getString("highTemp"));
            Setting.STANDARD_TEMP = Float.parseFloat(jsonObject.getString("standardTemp"));
            Setting.VARIANCE = Float.parseFloat(jsonObject.getString("variance"));
            AppHttpConsts.URL_UPLOAD = jsonObject.getString("url");
            AppHttpConsts.FIELD_TEMP = jsonObject.getString("temperature");
            AppHttpConsts.FIELD_NAME = jsonObject.getString("name");
            AppHttpConsts.FIELD_CONTACT = jsonObject.getString("contact");
            AppHttpConsts.FIELD_KEYCODE = jsonObject.getString("keycode");
            // "ic" is the only optional key; each other getString throws when its key is absent.
            if (jsonObject.has("ic")) {
                AppHttpConsts.FIELD_IC = jsonObject.getString("ic");
            }
            AppHttpConsts.KEYCODE = jsonObject.getString("keycode_value");

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
            // Preferences store numbers as strings; one that does not parse throws
            // NumberFormatException, which none of the catches below handles.
            Setting.TEMPERATURE_BUFFER_AVERAGE = Integer.parseInt(sharedPref.getString(
                    context.getString(R.string.temperature_buffer_average_key), String.valueOf(Setting.TEMPERATURE_BUFFER_AVERAGE)));
            Setting.MEASURING_START_TEMP = Float.parseFloat(sharedPref.getString(
                    context.getString(R.string.temperature_measuring_start_temp_key), String.valueOf(Setting.MEASURING_START_TEMP)));
            Setting.STANDARD_TEMP = Float.parseFloat(sharedPref.getString(
                    context.getString(R.string.temperature_standard_temp_key), String.valueOf(Setting.STANDARD_TEMP)));
            Setting.VARIANCE = Float.parseFloat(sharedPref.getString(
                    context.getString(R.string.temperature_variance_key), String.valueOf(Setting.VARIANCE)));
            Setting.MEASURING_DURATION = Integer.parseInt(sharedPref.getString(
                    context.getString(R.string.temperature_measuring_duration_key), String.valueOf(Setting.MEASURING_DURATION)));

            Setting.PROXIMITY_BUFFER_AVERAGE = Integer.parseInt(sharedPref.getString(
                    context.getString(R.string.min_distance_average_key), String.valueOf(Setting.PROXIMITY_BUFFER_AVERAGE)));

            Setting.WELCOME_MAX = Float.parseFloat(sharedPref.getString(
                    context.getString(R.string.temperature_welcome_max_key), String.valueOf(Setting.WELCOME_MAX)));
            Setting.WELCOME_MIN = Float.parseFloat(sharedPref.getString(
                    context.getString(R.string.temperature_welcome_min_key), String.valueOf(Setting.WELCOME_MIN)));
            Setting.CLOSER_MAX = Float.parseFloat(sharedPref.getString(
                    context.getString(R.string.temperature_closer_max_key), String.valueOf(Setting.CLOSER_MAX)));
            Setting.CLOSER_MIN = Float.parseFloat(sharedPref.getString(
                    context.getString(R.string.temperature_closer_min_key), String.valueOf(Setting.CLOSER_MIN)));
            Setting.MEASURING_MAX = Float.parseFloat(sharedPref.getString(
                    context.getString(R.string.temperature_measuring_max_key), String.valueOf(Setting.MEASURING_MAX)));
            Setting.MEASURING_MIN = Float.parseFloat(sharedPref.getString(
                    context.getString(R.string.temperature_measuring_min_key), String.valueOf(Setting.MEASURING_MIN)));

            Log.d("Setting", new StringBuffer().append("Setting.PROXIMITY_BUFFER_AVERAGE=").append(Setting.PROXIMITY_BUFFER_AVERAGE).append(", Setting.WELCOME_MAX=").append(Setting.WELCOME_MAX).append(", Setting.WELCOME_MIN=").append(Setting.WELCOME_MIN).append(", Setting.CLOSER_MIN=").append(Setting.CLOSER_MIN).append(", Setting.CLOSER_MAX=").append(Setting.CLOSER_MAX).append(", Setting.MEASURING_MIN=").append(Setting.MEASURING_MIN).append(", Setting.MEASURING_MAX=").append(Setting.MEASURING_MAX).toString());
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

    /**
     * Process-wide mutable configuration written by initSettings and the connect thread and read
     * by every handler. Distances are in cm, temperatures in degrees C, and durations in seconds
     * that callers multiply by 1000.
     */
    public static class Setting {
        /**
         * Milliseconds, compared against differences of System.currentTimeMillis().
         */
        public static final long REUSE_INVALID_DISTANCE = 6000;
        public static String TTY = "/dev/ttyS3";
        public static int TEMPERATURE_BUFFER_AVERAGE = 2;
        public static boolean MEASURING_IGNORE_DISTANCE = true;
        public static int SHOWINFO_DURATION = 60;//seconds
        public static int MEASURING_DURATION = 1;//seconds
        public static float MEASURING_MAX = 50;//cm
        public static float MEASURING_MIN = 20;//cm
        public static int CLOSER_IDLE = 8;//seconds
        public static float CLOSER_MAX = 100;//cm
        public static float CLOSER_MIN = 20;//cm
        public static int CLOSER_DELAY = 60;//seconds
        public static float WELCOME_MAX = 100;//cm
        public static float WELCOME_MIN = 50;//cm
        public static int WELCOME_DELAY = 60;//seconds
        public static int PROXIMITY_BUFFER_AVERAGE = 10;
        public static float MEASURING_START_TEMP = 34;//Deg C
        public static float FEVER_TEMPERATURE = 37.8f;//Deg C
        public static float STANDARD_TEMP = 34;//Deg C
        public static float VARIANCE = 0.8f;//Deg C
    }

    /**
     * Binder giving bound clients access to this service.
     */
    public class TemperatureServiceBinder extends Binder {

        /**
         * Gets the service.
         *
         * @return the service
         */
        public TemperatureService getService() {
            return TemperatureService.this;
        }
    }

    /**
     * Each chunk the serial helper delivers is treated as one complete frame and passed to
     * handleTempSensor; no reassembly is done, unlike the USB path.
     */
    private class TemperatureReader extends SerialHelper {

        @Override
        protected void onDataReceived(byte[] bytes) {
            SERVICE_CONNECTED = true;
            handleTempSensor(bytes);
        }
    }

    /**
     * As TemperatureReader, but frames go to the proximity-aware state machine.
     */
    private class TemperatureProximityReader extends SerialHelper {

        @Override
        protected void onDataReceived(byte[] bytes) {
            SERVICE_CONNECTED = true;
            handleTempSensorWithProxymity(bytes);
        }
    }

    /**
     * Runs the blocking USB setup off the main thread and publishes the outcome as broadcasts.
     */
    private class UsbTemperatureConnectThread extends Thread {


        public void run() {
            // Uses the device and connection remembered from the permission step; a null result
            // means no driver matched.
            serialPort = UsbSerialDevice.createUsbSerialDevice(device, connection);
            if (serialPort != null) {
                try {
                    if (serialPort.open()) { //Set Serial Connection Parameters.
                        serialPortConnected = true;
                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        // Serial parameters come from preferences, with the app's string resources
                        // as defaults.
                        serialPort.setBaudRate(Integer.parseInt(sharedPref.getString(
                                getString(R.string.baudrate_key), getResources().getString(R.string.baudrate_default))));
                        serialPort.setDataBits(Integer.parseInt(sharedPref.getString(
                                getString(R.string.databits_key), getResources().getString(R.string.databits_default))));
                        serialPort.setStopBits(Integer.parseInt(sharedPref.getString(
                                getString(R.string.stopbits_key), getResources().getString(R.string.stopbits_default))));
                        serialPort.setParity(Integer.parseInt(sharedPref.getString(
                                getString(R.string.parity_key), getResources().getString(R.string.parity_default))));
                        serialPort.setFlowControl(Integer.parseInt(sharedPref.getString(
                                getString(R.string.flowcontrol_key), getResources().getString(R.string.flowcontrol_default))));
                        // Re-read here with the resource default, replacing the value set by
                        // initSettings.
                        Setting.PROXIMITY_BUFFER_AVERAGE = Integer.parseInt(sharedPref.getString(
                                getString(R.string.min_distance_average_key), getResources().getString(R.string.min_distance_average_default)));

                        if (operationMode == MODE_USB) {
                            // MODE_USB always uses 19200 baud, overriding the preference applied
                            // above.
                            serialPort.setBaudRate(19200);
                            serialPort.read(usbTempCallback);
                        } else if (operationMode == MODE_TEMPERATURE_PROXIMITY) {
                            serialPort.read(usbProximityCallback);
                        }

                        serialPort.getCTS(ctsCallback);
                        serialPort.getDSR(dsrCallback);
                        // USB_READY goes through usbReceiver, which relays it as
                        // MESSAGE_FROM_USB_CONNECTED to the client Handler.
                        Intent intent = new Intent("com.lorrirex.temperature.USB_READY");
                        context.sendBroadcast(intent);
                        SERVICE_CONNECTED = true;
                        // After setup a single "s" byte is sent to the device.
                        serialPort.write("s".getBytes());

                    } else {
                        // An open failure is reported separately for a CDC device and for other
                        // drivers.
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
            } else { // No driver for given device, even generic CDC driver could not be loaded
                Intent intent = new Intent("com.lorrirex.temperature.USB_NOT_SUPPORTED");
                context.sendBroadcast(intent);
            }
        }
    }

    /**
     * Only dismisses the dialog, without changing readerStatus; wasDone lets reScheduleCloseInfo
     * skip removing a closer that has already run.
     */
    private class ShowInfoClosingRunnable implements Runnable {
        private boolean wasDone = false;

        @Override

        public void run() {
            wasDone = true;
            dialog.dismiss();
        }

        /**
         * Whether the runnable has already run.
         *
         * @return true, if it has run
         */
        public boolean isDone() {
            return wasDone;
        }
    }

    /**
     * Evaluates a MEASURING state after its delay. It needs at least one buffered reading, since
     * get(size - 1) throws on an empty list. The result is stored on the newest frame, compared
     * with MEASURING_START_TEMP, and has no VARIANCE added. After a shown result readerStatus
     * stays MEASURING.
     */
    public class MeasuringRunnable implements Runnable {
        private boolean wasDone = false;


        @Override
        public void run() {
            dialog.dismiss();
            if (readerStatus == HuManInfo.ReaderStatus.MEASURING) {
                HuManInfo info = temperatureReadings.get(temperatureReadings.size() - 1);
                info.result = getAverageReading();
                if (info.result > Setting.MEASURING_START_TEMP) {
                    dialog.dismiss();
                    dialog.showMessageDialog(tempFormat.format(info.result), info.result);
                    reScheduleCloseInfo();
                } else {
                    dialog.dismiss();
                    setReaderStatus(HuManInfo.ReaderStatus.IDLE);
                }
            }
            wasDone = true;
        }

        /**
         * True until run has finished, so cancelMesuringRunnable removes only pending instances.
         */
        public boolean notDone() {
            return !wasDone;
        }
    }
}
