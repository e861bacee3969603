/*
 * Gives each Robolectric test a prepared device and helpers around MainActivity. setUpPhone grants
 * location, mounts external storage and adds the two sensors before any test body runs. A test
 * then calls attachMeter, if it wants a meter, before launch, because launch runs the whole
 * start-up and the fragment looks for devices there. launch stores the activity and its fragment
 * in fields that the helpers and subclasses share. endActivity closes the controller after each
 * test.
 */
package com.example.tom.myapplication;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;

/** Starts MainActivity as a phone would, with the stand-in FTDI meter attached on demand. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * One meter reply line ending in CR LF; tests split it on commas and spaces and expect
     * "19.29m" as its second field.
     */
    static final String REPLY = "r, 19.29m,0000022921Hz,0000000020c,0000000.000s, 027.0C\r\n";

    /**
     * Filled by setUpPhone before every test; controller, activity and fragment stay null until
     * launch.
     */
    Application app;
    UsbManager usbManager;
    SensorManager sensorManager;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    DeviceUARTFragment fragment;

    @Before
    public void setUpPhone() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Without a mounted state, the app's log file under getExternalFilesDir has nowhere to go.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor finds only sensors added here, so the app can register for the
        // accelerometer and the magnetometer.
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
    }

    @After
    public void endActivity() {
        // Null in tests that never call launch.
        if (controller != null) {
            controller.close();
        }
    }

    UsbDevice attachMeter() {
        // Vendor id 0x0403 is the one D2xxManager.createDeviceInfoList keeps, so this device is
        // counted and can be opened.
        UsbDevice meter = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0403, 0x6001, 0, 0, 0,
                "FTDI", "FT232R USB UART", "6.00", new UsbConfiguration[0], "A10KZP45",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "A10KZP45";
                    }
                });
        // The true grants permission, which openByIndex checks before it returns an FT_Device;
        // with false the open yields null.
        shadowOf(usbManager).addOrUpdateUsbDevice(meter, true);
        return meter;
    }

    void launch() {
        // setup() takes the activity through create, start and resume, so the fragment has already
        // tried to open the meter.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        fragment = activity.fragment;
        // Runs main-thread work that start-up posted, such as toasts and view updates.
        idle();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Idles the main looper every few milliseconds until the log view holds the given lines. */
    String awaitLog(int lines) throws InterruptedException {
        // Gives up after about 5000 ms of sleeps; idling on each pass lets log lines posted from
        // other threads reach the view.
        for (int waited = 0; waited < 5000; waited += 5) {
            idle();
            String log = text(R.id.text_log);
            // Split with -1 keeps the trailing empty piece, so the test passes once there are
            // `lines` newlines: "a\nb\n" gives 3 pieces, enough for lines = 2.
            if (log.split("\n", -1).length > lines) {
                return log;
            }
            Thread.sleep(5);
        }
        fail("log did not reach " + lines + " lines: " + text(R.id.text_log));
        return null;
    }
}
