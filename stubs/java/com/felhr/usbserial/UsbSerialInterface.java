/*
 * Stand-in for the USB serial library's callback types, which no registry serves.
 */
package com.felhr.usbserial;

public interface UsbSerialInterface {

    interface UsbReadCallback {
        void onReceivedData(byte[] data);
    }

    interface UsbCTSCallback {
        void onCTSChanged(boolean state);
    }

    interface UsbDSRCallback {
        void onDSRChanged(boolean state);
    }
}
