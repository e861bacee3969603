/*
 * Hosts one DeviceUARTFragment that fills the content view and passes USB attach and detach
 * broadcasts on to it. onCreate reuses a fragment that the fragment manager restored, or creates
 * one with the D2xxManager singleton, and then registers the receiver. onDestroy unregisters it.
 * The receiver reads the fragment field, so it relies on onCreate having set that field before any
 * broadcast arrives.
 */
package com.example.tom.myapplication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.ftdi.j2xx.D2xxManager;

/**
 * Shows the logging fragment and hands it the system's USB attach and detach broadcasts.
 */
public class MainActivity extends FragmentActivity {

    /**
     * Set in onCreate and package-private, so the receiver below and the tests read the same
     * instance.
     */
    DeviceUARTFragment fragment;

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                fragment.notifyUSBDeviceAttach();
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                fragment.notifyUSBDeviceDetach();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After the system recreates the activity, the fragment it restored is the one shown.
        fragment = (DeviceUARTFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Null only when no fragment was restored. Adding one unconditionally would stack a second
        // fragment on android.R.id.content after recreation.
        if (fragment == null) {
            fragment = new DeviceUARTFragment(this, D2xxManager.getInstance(this));
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Stays registered from create to destroy, so a detach still reaches the fragment while
        // the activity is paused or stopped.
        registerReceiver(usbReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        // Paired with the registration in onCreate; without it the receiver would outlive the
        // activity and keep calling its fragment.
        unregisterReceiver(usbReceiver);
        super.onDestroy();
    }
}
