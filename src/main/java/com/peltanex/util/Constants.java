/*
 * Shared string constants: line endings, the log directory name, file extension and charset, an
 * intent extra key, and intent action names for USB, serial and service events.
 */
package com.peltanex.util;

@SuppressWarnings("unused")
public class Constants {

    /**
     * CR_LF is the two-character Windows-style ending, while CR and LF are its single-character
     * parts.
     */
    public static final String CR_LF = "\r\n";
    public static final String CR = "\r";
    public static final String LF = "\n";

    public static final String LOG_DIR_NAME = "Log";

    public static final String LOG_EXT = ".txt";
    public static final String EXTRA_LOG_FILE = "EXTRA_LOG_FILE";
    public static final String CHARSET = "UTF-8";

    /**
     * The device-selection and proximity-distance settings screens broadcast this action after any
     * of their preferences changes, so listeners can reload the connection settings.
     */
    public static final String ACTION_SERIAL_CONFIG_CHANGED = "com.lorrirex.temperature.SERIAL_CONFIG_CHANGED";
    public static final String ACTION_NO_USB = "com.lorrirex.temperature.NO_USB";
    public static final String ACTION_USB_READY = "com.lorrirex.temperature.USB_READY";
    /**
     * These two use the platform's own USB attach and detach action strings, so receivers
     * filtering on them get the system's USB events.
     */
    public static final String ACTION_USB_ATTACHED = "android.hardware.usb.action.USB_DEVICE_ATTACHED";
    public static final String ACTION_USB_DETACHED = "android.hardware.usb.action.USB_DEVICE_DETACHED";
    /**
     * The other actions use the app's package prefix, which keeps them apart from platform
     * actions.
     */
    public static final String ACTION_USB_PERMISSION = "com.lorrirex.temperature.USB_PERMISSION";
    public static final String ACTION_CDC_DRIVER_NOT_WORKING = "com.lorrirex.temperature.ACTION_CDC_DRIVER_NOT_WORKING";
    public static final String ACTION_USB_DEVICE_NOT_WORKING = "com.lorrirex.temperature.ACTION_USB_DEVICE_NOT_WORKING";
    public static final String ACTION_USB_DISCONNECTED = "com.lorrirex.temperature.USB_DISCONNECTED";
    public static final String ACTION_USB_NOT_SUPPORTED = "com.lorrirex.temperature.USB_NOT_SUPPORTED";
    public static final String ACTION_USB_PERMISSION_NOT_GRANTED = "com.lorrirex.temperature.USB_PERMISSION_NOT_GRANTED";
    public static final String ACTION_USB_PERMISSION_GRANTED = "com.lorrirex.temperature.USB_PERMISSION_GRANTED";
    public static final String ACTION_STOP = "com.lorrirex.temperature.STOP";
}
