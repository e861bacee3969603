/*
 * Stand-in for an open FTDI serial port of FTDI's D2XX driver; the meter on its far side is a
 * device that no machine here has. It keeps the configuration and the bytes the app sends, and
 * hands the app, in order, the bytes that the meter's side queued with fromDevice.
 */
package com.ftdi.j2xx;

import java.io.ByteArrayOutputStream;

public class FT_Device {
    public byte bitMask;
    public byte bitMode;
    public int baudRate;
    public byte dataBits;
    public byte stopBits;
    public byte parity;
    public short flowControl;
    public byte xon;
    public byte xoff;
    public byte latency;
    public final ByteArrayOutputStream written = new ByteArrayOutputStream();

    private final ByteArrayOutputStream queued = new ByteArrayOutputStream();
    private boolean open = true;

    public synchronized boolean isOpen() {
        return open;
    }

    public synchronized void close() {
        open = false;
    }

    public synchronized boolean setBitMode(byte mask, byte mode) {
        bitMask = mask;
        bitMode = mode;
        return open;
    }

    public synchronized boolean setBaudRate(int baudRate) {
        this.baudRate = baudRate;
        return open;
    }

    public synchronized boolean setDataCharacteristics(byte dataBits, byte stopBits, byte parity) {
        this.dataBits = dataBits;
        this.stopBits = stopBits;
        this.parity = parity;
        return open;
    }

    public synchronized boolean setFlowControl(short flowControl, byte xon, byte xoff) {
        this.flowControl = flowControl;
        this.xon = xon;
        this.xoff = xoff;
        return open;
    }

    public synchronized boolean setLatencyTimer(byte latency) {
        this.latency = latency;
        return open;
    }

    public synchronized int write(byte[] data, int length) {
        if (!open) {
            return -1;
        }
        written.write(data, 0, length);
        return length;
    }

    public synchronized int getQueueStatus() {
        return open ? queued.size() : 0;
    }

    /**
     * Returns at once with what is queued, at most length bytes. The D2XX driver's read waits for
     * length bytes until its timeout.
     */
    public synchronized int read(byte[] data, int length) {
        byte[] bytes = queued.toByteArray();
        int count = Math.min(length, bytes.length);
        System.arraycopy(bytes, 0, data, 0, count);
        queued.reset();
        queued.write(bytes, count, bytes.length - count);
        return count;
    }

    /** The meter's side: queues bytes for the app to read. */
    public synchronized void fromDevice(byte[] data) {
        queued.write(data, 0, data.length);
    }
}
