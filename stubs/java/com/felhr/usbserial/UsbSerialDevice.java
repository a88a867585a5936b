/*
 * Stand-in for the USB serial library's UsbSerialDevice, which no registry serves. It works
 * through Android's own USB API on the device's first interface with a bulk IN and a bulk OUT
 * endpoint.
 */
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.util.Arrays;

public abstract class UsbSerialDevice implements UsbSerialInterface {
    private static final int TIMEOUT = 1000;
    protected final UsbDeviceConnection connection;
    protected final UsbInterface usbInterface;
    protected UsbEndpoint inEndpoint;
    protected UsbEndpoint outEndpoint;
    private UsbCTSCallback ctsCallback;
    private UsbDSRCallback dsrCallback;
    private UsbRequest request;
    private volatile boolean reading;

    protected UsbSerialDevice(UsbDeviceConnection connection, UsbInterface usbInterface) {
        this.connection = connection;
        this.usbInterface = usbInterface;
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK)
                continue;
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN)
                inEndpoint = endpoint;
            else
                outEndpoint = endpoint;
        }
    }

    /**
     * Returns a CDC serial device on the first interface with bulk IN and OUT endpoints, or null
     * when the device has none.
     */
    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        // This stub builds a CDC driver for any interface with bulk IN and OUT endpoints, whatever
        // the vendor; the real library chooses a driver such as CP210x, FTDI or CDC by vendor and
        // product id and returns null for unsupported devices.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            CDCSerialDevice serial = new CDCSerialDevice(device, connection, device.getInterface(i));
            if (serial.inEndpoint != null && serial.outEndpoint != null)
                return serial;
        }
        return null;
    }

    public boolean open() {
        return connection != null && connection.claimInterface(usbInterface, true);
    }

    public abstract void setBaudRate(int baudRate);

    public abstract void setDataBits(int dataBits);

    public abstract void setStopBits(int stopBits);

    public abstract void setParity(int parity);

    public abstract void setFlowControl(int flowControl);

    /**
     * Reads the IN endpoint on its own thread, a packet at a time, and hands each packet to the
     * callback.
     */
    public void read(UsbReadCallback callback) {
        request = new UsbRequest();
        request.initialize(connection, inEndpoint);
        reading = true;
        Thread thread = new Thread(() -> {
            int size = inEndpoint.getMaxPacketSize();
            while (reading) {
                ByteBuffer buffer = ByteBuffer.allocate(size);
                if (!request.queue(buffer, size) || connection.requestWait() == null)
                    break;
                if (reading && buffer.position() > 0)
                    callback.onReceivedData(Arrays.copyOf(buffer.array(), buffer.position()));
            }
        }, "UsbSerialDevice read");
        thread.setDaemon(true);
        thread.start();
    }

    public void write(byte[] data) {
        connection.bulkTransfer(outEndpoint, data, data.length, TIMEOUT);
    }

    public void getCTS(UsbCTSCallback ctsCallback) {
        this.ctsCallback = ctsCallback;
    }

    public void getDSR(UsbDSRCallback dsrCallback) {
        this.dsrCallback = dsrCallback;
    }

    public void close() {
        reading = false;
        if (request != null)
            request.close();
        connection.releaseInterface(usbInterface);
    }

    protected int controlTransfer(int request, int value, byte[] data) {
        return connection.controlTransfer(UsbConstants.USB_TYPE_CLASS | 0x01, request, value,
                usbInterface.getId(), data, data == null ? 0 : data.length, TIMEOUT);
    }
}
