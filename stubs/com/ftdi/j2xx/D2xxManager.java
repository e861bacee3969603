/*
 * Stand-in for FTDI's D2XX driver manager, which no registry here serves. It lists the FTDI
 * devices (USB vendor id 0x0403) that Android's UsbManager reports and opens them as FT_Device.
 * Only the members that the app calls are here.
 */
package com.ftdi.j2xx;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class D2xxManager {
    private static final int FTDI_VENDOR_ID = 0x0403;
    private static D2xxManager instance;

    private final List<UsbDevice> devices = new ArrayList<UsbDevice>();

    private D2xxManager() {
    }

    public static synchronized D2xxManager getInstance(Context context) {
        if (instance == null) {
            instance = new D2xxManager();
        }
        return instance;
    }

    public synchronized int createDeviceInfoList(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        devices.clear();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() == FTDI_VENDOR_ID) {
                devices.add(device);
            }
        }
        return devices.size();
    }

    /** Like the driver, opens nothing that Android has not given the app permission to use. */
    public synchronized FT_Device openByIndex(Context context, int index) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (index < 0 || index >= devices.size() || !usbManager.hasPermission(devices.get(index))) {
            return null;
        }
        return new FT_Device();
    }
}
