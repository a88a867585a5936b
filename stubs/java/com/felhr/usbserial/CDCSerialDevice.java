/*
 * Stand-in for the USB serial library's CDC driver, which no registry serves. Line settings go to
 * the device as a CDC SET_LINE_CODING control transfer.
 */
package com.felhr.usbserial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

public class CDCSerialDevice extends UsbSerialDevice {
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    /**
     * dwDTERate (little endian), bCharFormat, bParityType, bDataBits: 9600 8N1.
     */
    private final byte[] lineCoding = {(byte) 0x80, 0x25, 0x00, 0x00, 0x00, 0x00, 0x08};
    private int flowControl;

    public CDCSerialDevice(UsbDevice device, UsbDeviceConnection connection, UsbInterface usbInterface) {
        super(connection, usbInterface);
    }

    @Override
    public boolean open() {
        if (!super.open())
            return false;
        controlTransfer(SET_CONTROL_LINE_STATE, 0x03, null);
        return controlTransfer(SET_LINE_CODING, 0, lineCoding) >= 0;
    }

    @Override
    public void setBaudRate(int baudRate) {
        for (int i = 0; i < 4; i++)
            lineCoding[i] = (byte) (baudRate >> (8 * i));
        controlTransfer(SET_LINE_CODING, 0, lineCoding);
    }

    @Override
    public void setDataBits(int dataBits) {
        lineCoding[6] = (byte) dataBits;
        controlTransfer(SET_LINE_CODING, 0, lineCoding);
    }

    /**
     * 1 and 2 are stop bits; any other value is 1.5 stop bits.
     */
    @Override
    public void setStopBits(int stopBits) {
        lineCoding[4] = (byte) (stopBits == 1 ? 0 : stopBits == 2 ? 2 : 1);
        controlTransfer(SET_LINE_CODING, 0, lineCoding);
    }

    /**
     * 0 none, 1 odd, 2 even, 3 mark, 4 space, as CDC numbers them.
     */
    @Override
    public void setParity(int parity) {
        lineCoding[5] = (byte) parity;
        controlTransfer(SET_LINE_CODING, 0, lineCoding);
    }

    @Override
    public void setFlowControl(int flowControl) {
        this.flowControl = flowControl;
    }
}
