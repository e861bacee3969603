/*
 * Drives MainActivity through clicks, meter replies, location fixes, GNSS status, sensor events
 * and lifecycle changes. It checks the screen log, the log file, the bytes written to the
 * FT_Device, the enabled controls, the colours and the live threads. Much of this work runs off
 * the main thread, so the helpers poll with short sleeps up to fixed limits. reply waits until the
 * app has drained the queued bytes, awaitLog and awaitColor idle the main looper while they wait,
 * and awaitWritten and awaitLiveThreads only sleep. Each test that starts recording clicks Stop
 * before it ends.
 */
package com.example.tom.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ftdi.j2xx.FT_Device;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Jobs 2 to 11 of shared/JOBS.md, run from MainActivity, and the rules they rest on. */
public class JobsTest extends AppTestBase {

    private void click(int id) {
        // performClick only queues follow-up work on the main looper, so idle runs it before the
        // caller asserts.
        activity.findViewById(id).performClick();
        idle();
    }

    private void reply(String text) throws InterruptedException {
        FT_Device meter = fragment.ftDev;
        // US-ASCII keeps one byte per character, so substring lengths in the tests are byte
        // counts.
        meter.fromDevice(text.getBytes(StandardCharsets.US_ASCII));
        // The queue empties only when the app has read the bytes, or when the device closes and
        // getQueueStatus reports 0. Waiting here makes the next assertion see the read.
        for (int waited = 0; meter.getQueueStatus() > 0; waited += 5) {
            assertTrue("reply not read", waited < 5000);
            Thread.sleep(5);
        }
    }

    /** Reads once and returns the fields of the line that the meter's reply becomes. */
    private String[] readOnce(int lines) throws InterruptedException {
        // Queue the reply only after the click, so the bytes answer this query.
        click(R.id.button_readonce);
        reply(REPLY);
        String[] log = awaitLog(lines).split("\n");
        // split without -1 drops the trailing empty piece, so log[lines - 1] is the newest line.
        // Splitting on runs of commas and spaces makes field 1 "19.29m" and field 0 the timestamp.
        return log[lines - 1].split("[, ]+");
    }

    private void awaitColor(int id, int color) throws InterruptedException {
        // Waits up to about 7000 ms, longer than the other helpers, and idles each pass so colour
        // changes posted to the main thread are applied.
        for (int waited = 0; waited < 7000; waited += 10) {
            idle();
            if (((TextView) activity.findViewById(id)).getCurrentTextColor() == color) {
                return;
            }
            Thread.sleep(10);
        }
        // Repeats the check as an assertion so a timeout reports the expected and actual colours.
        assertEquals(color, ((TextView) activity.findViewById(id)).getCurrentTextColor());
    }

    /** While recording, only Stop is enabled; otherwise all but Stop are. */
    private void assertControls(boolean recording) {
        assertEquals(recording, activity.findViewById(R.id.button_stop).isEnabled());
        for (int id : new int[] {R.id.button_start, R.id.button_readonce, R.id.text_period, R.id.text_filename}) {
            assertEquals(!recording, activity.findViewById(id).isEnabled());
        }
    }

    private void awaitWritten(FT_Device meter, String sent) throws InterruptedException {
        // No looper idling here, because the test needs only the bytes the app wrote to the
        // device, up to about 4000 ms.
        for (int waited = 0; waited < 4000 && !meter.written.toString().equals(sent); waited += 10) {
            Thread.sleep(10);
        }
        assertEquals(sent, meter.written.toString());
    }

    private static int liveThreads(String name) {
        int live = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Matches nested classes by their simple name, so every live instance of any outer
            // class's nested class with this name counts.
            if (thread.isAlive() && thread.getClass().getName().endsWith("$" + name)) {
                live++;
            }
        }
        return live;
    }

    /** Waits until exactly the given number of the fragment's threads of that kind run. */
    private static void awaitLiveThreads(String name, int count) throws InterruptedException {
        // A count above the target also keeps it waiting, so a leftover thread from a stopped run
        // fails the test after about 10 s.
        for (int waited = 0; waited < 10000 && liveThreads(name) != count; waited += 50) {
            Thread.sleep(50);
        }
        assertEquals(count, liveThreads(name));
    }

    private GpsStatusShadowLocationManager locationShadow() {
        // The cast holds only while GpsStatusShadowLocationManager is the shadow in use for
        // LocationManager.
        return Shadow.extract(app.getSystemService(Context.LOCATION_SERVICE));
    }

    private static Location fix(double latitude, double longitude, double altitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(altitude);
        // Stamped with the current wall-clock time, so the fix is not dated at time zero.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void readOnceLogsReplyOnScreenAndInFile() throws Exception {
        attachMeter();
        launch();

        String[] fields = readOnce(1);

        // "rx" is the query that one Read once writes to the meter.
        assertEquals("rx", fragment.ftDev.written.toString());
        assertTrue(fields[0].matches("\\d{8}_\\d{6}"));
        assertEquals("19.29m", fields[1]);
        // The log file is named by the filename field inside the app's external files directory,
        // and the folder field must show its absolute path.
        File file = new File(activity.getExternalFilesDir(null), text(R.id.text_filename));
        assertEquals(file.getAbsolutePath(), text(R.id.text_folder));
        assertEquals(text(R.id.text_log), new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void malformedRepliesAreDroppedAndGoodOnesLogged() throws Exception {
        attachMeter();
        launch();
        click(R.id.button_readonce);

        // REPLY has 57 characters, so its first 56 keep the "\r" and lose the final "\n". The next
        // two change the separator after "m" and the leading "r".
        reply(REPLY.substring(0, 56));
        reply(REPLY.replace("m,", "m;"));
        reply("x" + REPLY.substring(1));
        // About 200 ms of idling gives the app time to post anything it would log before the empty
        // check.
        for (int i = 0; i < 20; i++) {
            idle();
            Thread.sleep(10);
        }
        assertEquals("", text(R.id.text_log));

        // The log must still accept a good reply after the bad ones.
        reply(REPLY);
        assertTrue(awaitLog(1).contains(" 19.29m, "));
    }

    @Test
    public void buttonsRefuseWithoutOpenOrConfiguredDevice() {
        launch();
        for (int button : new int[] {R.id.button_readonce, R.id.button_start}) {
            ShadowToast.reset();
            click(button);
            assertEquals("Device not open yet...", ShadowToast.getTextOfLatestToast());
        }

        attachMeter();
        // Reaches the fragment through MainActivity's receiver, which calls notifyUSBDeviceAttach.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        idle();
        // After this call the device is open but not configured, so both buttons must refuse with
        // a second message.
        fragment.connectFunction();
        for (int button : new int[] {R.id.button_readonce, R.id.button_start}) {
            ShadowToast.reset();
            click(button);
            assertEquals("UART not configure yet...", ShadowToast.getTextOfLatestToast());
        }
        // Neither refusal may send a query.
        assertEquals("", fragment.ftDev.written.toString());
        assertFalse(activity.findViewById(R.id.button_stop).isEnabled());
    }

    @Test
    public void emptyFileNameLogsOnScreenOnly() throws Exception {
        attachMeter();
        launch();
        ((EditText) activity.findViewById(R.id.text_filename)).setText("");

        readOnce(1);

        assertEquals("", text(R.id.text_folder));
        // An empty file name still logs on screen but must leave the external files directory
        // empty.
        assertEquals(0, activity.getExternalFilesDir(null).list().length);
    }

    @Test
    public void startQueriesEveryInterval() throws Exception {
        attachMeter();
        launch();
        ((EditText) activity.findViewById(R.id.text_period)).setText("1");

        click(R.id.button_start);

        // Start disables every control except Stop at once, before any reply comes in.
        assertControls(true);
        awaitWritten(fragment.ftDev, "rx");
        reply(REPLY);
        assertTrue(awaitLog(1).contains(" 19.29m, "));
        // With a one-second interval, a second "rx" must follow without another click.
        awaitWritten(fragment.ftDev, "rxrx");
        // Stops the query thread so it does not outlive the test.
        click(R.id.button_stop);
    }

    @Test
    public void stopRestoresControlsAndEndsQueries() throws Exception {
        attachMeter();
        launch();
        ((EditText) activity.findViewById(R.id.text_period)).setText("1");
        click(R.id.button_start);

        click(R.id.button_stop);

        assertControls(false);
        // Two 1.5 s windows, each longer than the 1 s interval. An unchanged written buffer across
        // the second window shows that no query was sent after Stop.
        Thread.sleep(1500);
        String sent = fragment.ftDev.written.toString();
        Thread.sleep(1500);
        assertEquals(sent, fragment.ftDev.written.toString());
    }

    @Test
    public void quickRestartRunsOneQueryThreadAndEmptyIntervalKeepsLast() throws Exception {
        attachMeter();
        launch();
        EditText interval = (EditText) activity.findViewById(R.id.text_period);
        interval.setText("1");
        click(R.id.button_start);
        click(R.id.button_stop);
        // An empty interval must be refused with a toast while Start still goes ahead on the
        // previous value of 1 s.
        interval.setText("");

        click(R.id.button_start);

        assertControls(true);
        assertEquals("Interval not a number, keeping 1 s", ShadowToast.getTextOfLatestToast());
        // Exactly one means the thread from the first run has ended and the restart did not add a
        // second.
        awaitLiveThreads("QueryThread", 1);
        click(R.id.button_stop);
    }

    @Test
    public void lastKnownAndNewFixesFillPosition() throws Exception {
        // Simulated before launch, so the fragment can only learn it as the last known location.
        locationShadow().simulateLocation(fix(48.1, 11.5, 520.0));
        attachMeter();
        launch();

        String[] fields = readOnce(1);
        // Fields 4, 5 and 6 are latitude, longitude and altitude, each printed with six decimals.
        assertEquals("48.100000", fields[4]);
        assertEquals("11.500000", fields[5]);
        assertEquals("520.000000", fields[6]);

        // This fix arrives after launch through the location listener; the second read's line must
        // show it in place of the first.
        locationShadow().simulateLocation(fix(-33.9, 18.4, 12.0));
        idle();
        fields = readOnce(2);
        assertEquals("-33.900000", fields[4]);
        assertEquals("18.400000", fields[5]);
        assertEquals("12.000000", fields[6]);
    }

    @Test
    public void watchdogColoursFollowFixAndDevice() throws Exception {
        UsbDevice meter = attachMeter();
        launch();
        // With the meter open and no fix yet, only the meter's indicator turns green.
        awaitColor(R.id.textSQM, Color.GREEN);
        awaitColor(R.id.textGPS, Color.RED);
        awaitColor(R.id.textSats, Color.RED);

        locationShadow().simulateLocation(fix(48.1, 11.5, 520.0));
        idle();
        awaitColor(R.id.textGPS, Color.GREEN);
        awaitColor(R.id.textSats, Color.GREEN);

        // The device is removed from UsbManager before the broadcast, so a fresh device count
        // finds none.
        shadowOf(usbManager).removeUsbDevice(meter);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        // The test expects the GPS indicator to turn red again along with the meter's after the
        // detach.
        awaitColor(R.id.textSQM, Color.RED);
        awaitColor(R.id.textGPS, Color.RED);
    }

    @Test
    public void satelliteStatusShowsUsedOfTotal() {
        launch();
        GnssStatus.Builder status = new GnssStatus.Builder();
        for (int svid = 1; svid <= 6; svid++) {
            // The arguments are constellation, svid, C/N0, elevation, azimuth, ephemeris, almanac,
            // usedInFix and carrier and baseband fields. Only svid 6 is not used in the fix, so 5
            // of the 6 are used.
            status.addSatellite(GnssStatus.CONSTELLATION_GPS, svid, 30f, 45f, 90f * svid,
                    true, true, svid != 6, false, 0f, false, 0f);
        }

        // The shadow reports a satellite-status event to the GpsStatus listeners, and getGpsStatus
        // then builds its answer from this status.
        locationShadow().simulateGnssStatus(status.build());

        assertEquals("5/6", text(R.id.textSats));
    }

    @Test
    public void orientationGivesAzimuthWrappedToPositiveDegrees() throws Exception {
        attachMeter();
        launch();
        String[] fields = readOnce(1);
        // With no sensor events yet, fields 2 and 3 read as zero.
        assertEquals(0.0, Double.parseDouble(fields[2]), 0.0);
        assertEquals(0.0, Double.parseDouble(fields[3]), 0.0);

        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // Lying flat, top of the phone to the west: magnetic north is off its right side.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0f, 0f, 9.81f}).build());
        // Gravity along +z and a field of (20, 0, -40) give a horizontal component along +x. The
        // rotation matrix then yields an azimuth of atan2(-1, 0) = -90 degrees, which the log must
        // show as 270.0.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[] {20f, 0f, -40f}).build());

        fields = readOnce(2);
        assertEquals("270.0", fields[2]);
        assertEquals(0.0, Double.parseDouble(fields[3]), 0.0);
    }

    @Test
    public void usbBroadcastsReachFragment() {
        UsbDevice meter = attachMeter();
        launch();
        // Kept so the test can check that the detach closed this device and not some later one.
        FT_Device opened = fragment.ftDev;

        shadowOf(usbManager).removeUsbDevice(meter);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        idle();
        assertFalse(opened.isOpen());
        // After the detach the fragment's device count is -1, and a fresh attach restores it to 1.
        assertEquals(-1, fragment.DevCount);

        attachMeter();
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        idle();
        assertEquals(1, fragment.DevCount);
    }

    @Test
    public void pauseStopAndResumeReleaseAndReopen() throws Exception {
        attachMeter();
        launch();
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        GpsStatusShadowLocationManager locationShadow = Shadow.extract(locations);
        // The fragment itself is the sensor, location and GpsStatus listener, so membership is
        // checked by identity.
        assertTrue(shadowOf(sensors).hasListener(fragment));
        assertTrue(locationShadow.getLocationUpdateListeners().contains(fragment));
        assertTrue(locationShadow.getGpsStatusListeners().contains(fragment));
        FT_Device first = fragment.ftDev;

        // Pausing alone must drop all three listeners, while the device stays open until stop.
        controller.pause();
        assertFalse(shadowOf(sensors).hasListener(fragment));
        assertFalse(locationShadow.getLocationUpdateListeners().contains(fragment));
        assertFalse(locationShadow.getGpsStatusListeners().contains(fragment));

        controller.stop();
        assertFalse(first.isOpen());

        ShadowToast.reset();
        // restart then resume must open a fresh FT_Device and configure it again at 115200 baud.
        controller.restart().resume();
        idle();
        assertNotSame(first, fragment.ftDev);
        assertTrue(fragment.ftDev.isOpen());
        assertEquals(115200, fragment.ftDev.baudRate);
        assertEquals("Config done", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(sensors).hasListener(fragment));
        // One watchdog thread again, not one left over from before the stop plus a new one.
        awaitLiveThreads("WatchdogThread", 1);
    }

    @Test
    public void recreatedActivityShowsOneWorkingFragment() throws Exception {
        attachMeter();
        launch();

        controller.recreate();
        activity = controller.get();
        fragment = activity.fragment;
        idle();

        // MainActivity reuses the restored fragment instead of adding another, so the content view
        // holds exactly one child.
        assertEquals(1, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
        assertTrue(fragment.ftDev.isOpen());
        assertEquals("19.29m", readOnce(1)[1]);
    }

    @Test
    public void setConfigMapsSettingsOntoDriver() {
        attachMeter();
        launch();
        FT_Device meter = fragment.ftDev;
        // data bits, stop bits, parity, flow control -> driver's data bits, stop bits, parity, flow
        int[][] cases = {
            {7, 2, 1, 3, 7, 2, 1, 0x0400},
            {5, 3, 9, 9, 8, 0, 0, 0},
            {8, 1, 4, 2, 8, 0, 4, 0x0200},
            {8, 1, 2, 0, 8, 0, 2, 0},
        };
        for (int[] c : cases) {
            // Cleared before every case, so the final assertion proves that this call set it.
            fragment.uart_configured = false;
            fragment.SetConfig(9600, (byte) c[0], (byte) c[1], (byte) c[2], (byte) c[3]);
            assertEquals(9600, meter.baudRate);
            assertEquals(c[4], meter.dataBits);
            assertEquals(c[5], meter.stopBits);
            assertEquals(c[6], meter.parity);
            assertEquals(c[7], meter.flowControl);
            assertTrue(fragment.uart_configured);
        }
    }

    @Test
    public void getShownIndexReturnsIndexArgument() {
        // Built with the no-argument constructor, so only the arguments bundle supplies the index.
        DeviceUARTFragment shown = new DeviceUARTFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("index", 2);
        shown.setArguments(arguments);

        assertEquals(2, shown.getShownIndex());
    }
}
