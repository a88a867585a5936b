/*
 * Stand-in for the serial port library's SerialHelper, which no registry serves. It opens the
 * port's device file (a tty, pseudo-terminal, FIFO or plain file), reads it on its own thread and
 * hands each chunk read to onDataReceived. The baud rate is kept but not applied to the line.
 */
package com.bjw.ComAssistant;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public abstract class SerialHelper {
    private String port;
    private int baudRate;
    private InputStream input;
    private Thread readThread;
    private volatile boolean running;

    public void setPort(String port) {
        this.port = port;
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    public void open() throws IOException {
        input = new FileInputStream(port);
        running = true;
        readThread = new Thread(this::readLoop, "SerialHelper " + port);
        readThread.setDaemon(true);
        readThread.start();
    }

    public void close() {
        running = false;
        if (readThread != null)
            readThread.interrupt();
        try {
            if (input != null)
                input.close();
        } catch (IOException ignored) {
        }
    }

    private void readLoop() {
        byte[] buffer = new byte[512];
        try {
            while (running) {
                int n = input.read(buffer);
                if (n > 0) {
                    onDataReceived(Arrays.copyOf(buffer, n));
                } else {
                    // End of a plain file: wait for it to grow.
                    Thread.sleep(50);
                }
            }
        } catch (IOException | InterruptedException e) {
            running = false;
        }
    }

    protected abstract void onDataReceived(byte[] bytes);
}
