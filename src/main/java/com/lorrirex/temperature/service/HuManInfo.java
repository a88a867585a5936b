/*
 * Decodes a six-byte reader frame into ambient and body temperature plus a status byte. It also
 * carries values filled in later: distance, result, variance and state. toString prints one log
 * line and leaves out each optional part while it is null.
 */
package com.lorrirex.temperature.service;

import java.text.SimpleDateFormat;
import java.util.Locale;

/*
 * Interpreting the response bytes from the Temperature Reader.
 *
 */
class HuManInfo {
    /**
     * The Reader Status, for the state machine around here
     */
    enum ReaderStatus {IDLE,WELCOME,COME_CLOSER,MEASURING,SHOWINFO}

    /**
     * Receive time in ms; it stays 0 for a frame that fails the check.
     */
    public long time;
    float ambientTemp;
    float temp;
    Float dist;
    byte status;
    public Float result = null;
    public Float variance = null;
    public ReaderStatus state = null;

    /**
     * Accepts only a 6-byte frame that starts with 0x5a and ends with 0xa5. Byte 2 gives the
     * ambient temperature (offset 25.0), byte 3 the body temperature (offset 36.0) and byte 4 the
     * status. Any other input returns a new object with every field at its default, never null.
     */
    public static HuManInfo getTemprature(byte[] responseBytes, int readBytes) {
        HuManInfo info = new HuManInfo();
        if (readBytes == 6 && responseBytes[0] == (byte) 0x5a && responseBytes[readBytes - 1] == (byte) 0xa5) {
            info.ambientTemp = getTemp(responseBytes[2], 25.0f);
            info.temp = getTemp(responseBytes[3], 36.0f);
            info.status = responseBytes[4];
            info.time = System.currentTimeMillis();
            return info;
        }
        return info;
    }

    @Override
    public String toString() {
        String d = "";
        if (dist != null)
            d = ", dist=" + dist + "cm";
        // Only the time of day is printed, in 24-hour form with milliseconds.
        return new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(time) +
                ", amb=" + ambientTemp +
                ", temp=" + temp +
                d +
                (result!=null?", result="+result+" ℃":"") +
                (variance!=null?", variance="+variance:"") +
                ", state=" + state;
    }

    /**
     * Reads the byte as signed tenths of a degree and adds the offset. For example, 0x0C (12) with
     * offset 36.0 gives 37.2.
     */
    public static float getTemp(byte value, float adjustment) {
        int tempInt = 0x0ff & value;
        if (tempInt > 127) {
            // Values above 127 are negative. Byte 0xFB (251) becomes -5, so with offset 36.0 the
            // result is 35.5.
            tempInt -= 0x100;
        }
        return (tempInt / 10.0f) + adjustment;
    }
}
