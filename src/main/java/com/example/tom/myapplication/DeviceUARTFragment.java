/*
 * Runs a screen that polls a USB serial device attached through the FTDI D2XX driver and shows and
 * stores each reply together with the phone's compass heading, tilt and last GPS position.
 * onResume lists and opens the device, configures the UART, and starts the read thread and a
 * watchdog. The Start button starts a query thread that writes "rx" to the device at the chosen
 * interval. The read thread drains the device queue every 50 ms and passes each accepted reply to
 * the UI handler, which appends it to the log view and to a file. Sensor and location callbacks
 * only update shared fields that the read thread samples when it formats a line.
 */
package com.example.tom.myapplication;

import android.content.Context;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UnknownFormatConversionException;

/**
 * A fragment that logs readings from a USB serial device together with
 * the phone's orientation and GPS position.
 */
public class DeviceUARTFragment extends Fragment implements SensorEventListener, LocationListener, GpsStatus.Listener {

    /**
     * Static, so the context is shared by every instance and left set after this fragment is gone.
     */
    static Context DeviceUARTContext;
    FT_Device ftDev = null;
    D2xxManager ftdid2xx;

    /**
     * -1 means no device was found, and onResume briefly sets it to 0 before listing; the buttons
     * act only when it is positive.
     */
    int DevCount = -1;
    /**
     * Index of the device that is open now, or -1; connectFunction compares it with openIndex to
     * avoid reopening the same port.
     */
    int currentIndex = -1;

    /**
     * Not reassigned in this class, so the first device in the driver's list is always the one
     * opened.
     */
    int openIndex = 0;

    public static final int readLength = 512;

    int baudRate = 115200;  /*baud rate*/

    /** Transmission parameters */
    byte stopBit = 1;
    byte dataBit = 8;
    // 0: None, 1: Odd, 2: Even, 3: Mark, 4: Space
    byte parity = 0;
    // 0: None, 1: Flow Control(CTS/RTS), 2: Flow control(DTR/DSR), 3: Flow Control(XON/XOFF)
    byte flowControl = 1;

    /**
     * Shared with the read thread, which writes iavailable on each poll and caps it at readLength
     * before reading.
     */
    public int readcount = 0;
    public int iavailable = 0;
    static int iEnableReadFlag = 1;
    /**
     * The read thread's loop condition: connectFunction sets it before starting the thread, and
     * disconnectFunction clears it to end the loop.
     */
    public boolean bReadThreadGoing = false;
    public readThread read_thread;
    /**
     * One buffer reused by every read pass, allocated in onCreateView with readLength bytes.
     */
    byte[] readData;
    String readMsg;

    /**
     * Set only by SetConfig after the port parameters are applied and cleared whenever a port is
     * reopened, so Start and Read once refuse to query an unconfigured port.
     */
    boolean uart_configured = false;

    private TextView readText;
    private TextView folderText;
    private TextView satText;
    private TextView gpsText;
    private TextView sqmText;
    private Button readOnceButton;
    private Button startButton;
    private Button stopButton;
    private EditText intervalText;
    private EditText filenameText;
    private SensorManager mSensorManager;
    private Sensor grav_sensor;
    private Sensor mag_sensor;

    /**
     * Latest accelerometer and magnetometer readings. Written by onSensorChanged and read by the
     * read thread when it computes orientation; before the first events they are zero vectors.
     */
    private float[] grav_vector = {0.0f,0.0f,0.0f};
    private float[] mag_vector = {0.0f,0.0f,0.0f};

    private LocationManager mLocationManager;

    /**
     * Last known position. It is seeded from the provider's cached fix in onResume and updated by
     * onLocationChanged, and the read thread copies it into every output line.
     */
    private double longitude = 0;
    private double latitude = 0;
    private double altitude = 0;

    /**
     * Set by each location update and cleared by the watchdog on each pass, so it means "a fix
     * arrived within the last watchdog period".
     */
    private boolean recentFix;
    private boolean recording = false;

    /**
     * Milliseconds between queries. Start overwrites it from the interval field, which holds
     * seconds.
     */
    private int queryInterval = 3000;

    int portNumber;

    private QueryThread queryThread;
    private WatchdogThread watchDog;

    ArrayList<CharSequence> portNumberList;

    public DeviceUARTFragment() {
    }

    public DeviceUARTFragment(Context parentContext, D2xxManager ftdid2xxManager){
        DeviceUARTContext = parentContext;
        ftdid2xx = ftdid2xxManager;
    }

    public int getShownIndex() {
        // Falls back to 5 when the arguments bundle has no "index" entry.
        return getArguments().getInt("index", 5);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A fragment that the system restores is built with the no-argument constructor, so it
        // takes the context and the driver from its activity.
        if (ftdid2xx == null) {
            DeviceUARTContext = getActivity();
            ftdid2xx = D2xxManager.getInstance(DeviceUARTContext);
        }

        // With no container there is nothing to attach to, so no views are built and the field
        // references stay unset.
        if (container == null) {
            return null;
        }

        super.onCreate(savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_logging, container, false);
        readData = new byte[readLength];

        readText = view.findViewById(R.id.text_log);
        readText.setMovementMethod(new ScrollingMovementMethod());

        readOnceButton = view.findViewById(R.id.button_readonce);
        startButton = view.findViewById(R.id.button_start);
        stopButton = view.findViewById(R.id.button_stop);
        stopButton.setEnabled(false);

        intervalText = view.findViewById(R.id.text_period);
        filenameText = view.findViewById(R.id.text_filename);

        folderText = view.findViewById(R.id.text_folder);
        satText = view.findViewById(R.id.textSats);
        gpsText = view.findViewById(R.id.textGPS);
        sqmText = view.findViewById(R.id.textSQM);

        // The default log filename is the current date and time plus ".csv", so each new screen
        // starts a new file unless the user edits the name.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String datetime = sdf.format(new Date());
        filenameText.setText(datetime + ".csv");

        readOnceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read once needs an open device and a configured UART, in that order; each
                // failure shows its own toast.
                if(DevCount > 0 && ftDev != null ) {
                    if(!uart_configured) {
                        Toast.makeText(DeviceUARTContext, "UART not configure yet...", Toast.LENGTH_SHORT).show();
                    }
                    else {
                        sendMessage();
                    }
                }
                else {
                    /* device not opened */
                    Toast.makeText(DeviceUARTContext, "Device not open yet...", Toast.LENGTH_SHORT).show();
                }
            }
        });

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View v) {
                if(DevCount > 0 && ftDev != null ) {
                    if(!uart_configured) {
                        Toast.makeText(DeviceUARTContext, "UART not configure yet...", Toast.LENGTH_SHORT).show();
                    }
                    else {
                        // The interval and filename fields are locked while recording, so the
                        // query thread and the file writer see stable values.
                        stopButton.setEnabled(true);
                        startButton.setEnabled(false);
                        readOnceButton.setEnabled(false);
                        intervalText.setEnabled(false);
                        filenameText.setEnabled(false);
                        recording = true;
                        // The field holds seconds and is turned into milliseconds, so "3" gives
                        // 3000 ms. Empty or non-numeric text keeps the last interval.
                        try {
                            queryInterval = 1000 * Integer.parseInt(intervalText.getText().toString());
                        } catch (NumberFormatException e) {
                            Toast.makeText(DeviceUARTContext, "Interval not a number, keeping " + queryInterval / 1000 + " s", Toast.LENGTH_SHORT).show();
                        }
                        Log.d("mylog", "interval " + queryInterval);
                        // Replacing queryThread makes any older query thread fail its identity
                        // check and end after its current sleep.
                        queryThread = new QueryThread();
                        queryThread.start();
                    }
                }
                else {
                    /* device not opened */
                    Toast.makeText(DeviceUARTContext, "Device not open yet...", Toast.LENGTH_SHORT).show();
                }
            }
        });


        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopButton.setEnabled(false);
                startButton.setEnabled(true);
                readOnceButton.setEnabled(true);
                intervalText.setEnabled(true);
                filenameText.setEnabled(true);
                // Clearing the flag ends the query thread only after its current sleep, and that
                // sleep is followed by one more sendMessage, so a single query can still go out
                // after Stop.
                recording = false;
            }
        });

        // Only the sensors are looked up here; listeners are registered in onResume and removed in
        // onPause.
        mSensorManager = (SensorManager) DeviceUARTContext.getSystemService(Context.SENSOR_SERVICE);
        grav_sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mag_sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart(){
        super.onStart();
        // Refreshes DevCount from the driver each time the fragment becomes visible. Opening the
        // device happens in onResume.
        createDeviceList();
    }

    @Override
    public void onStop(){
        // Closes the port before the superclass stops the fragment. onStart lists devices again,
        // and onResume reopens the port.
        disconnectFunction();
        super.onStop();
    }

    public void notifyUSBDeviceAttach() {
        createDeviceList();
    }

    public void notifyUSBDeviceDetach() {
        disconnectFunction();
    }

    /**
     * Stores the driver's device count when it is positive. Zero or a negative result resets both
     * DevCount and currentIndex to -1, and the buttons treat that as "not open".
     */
    public void createDeviceList() {
        int tempDevCount = ftdid2xx.createDeviceInfoList(DeviceUARTContext);

        if (tempDevCount > 0 )
        {
            if( DevCount != tempDevCount )
                DevCount = tempDevCount;
        }
        else
        {
            DevCount = -1;
            currentIndex = -1;
        }
    }

    /**
     * Resets the device state so a later connectFunction reopens the port instead of reporting it
     * as already open.
     */
    public void disconnectFunction() {
        DevCount = -1;
        currentIndex = -1;
        bReadThreadGoing = false;
        try {
            // The read thread sleeps 50 ms per pass, so this pause gives it time to see the
            // cleared flag before the port is closed.
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if(ftDev != null)
        {
            // Locking on the device makes close wait for any read pass that holds the same lock.
            synchronized(ftDev)
            {
                if( true == ftDev.isOpen())
                {
                    ftDev.close();
                }
            }
        }
    }

    public void connectFunction() {
        // openIndex is zero-based and the messages are one-based, so index 0 is reported as port
        // 1.
        int tmpPortNumber = openIndex + 1;

        if( currentIndex != openIndex )
        {
            if(null == ftDev)
            {
                ftDev = ftdid2xx.openByIndex(DeviceUARTContext, openIndex);
            }
            else
            {
                synchronized(ftDev)
                {
                    ftDev = ftdid2xx.openByIndex(DeviceUARTContext, openIndex);
                }
            }
            // A newly opened handle has not had its parameters set, so SetConfig must run again
            // before queries are allowed.
            uart_configured = false;
        }
        else
        {
            Toast.makeText(DeviceUARTContext, "Device port " + tmpPortNumber + " is already opened", Toast.LENGTH_LONG).show();
            return;
        }

        if(ftDev == null)
        {
            Toast.makeText(DeviceUARTContext, "open device port(" + tmpPortNumber + ") NG, ftDev == null", Toast.LENGTH_LONG).show();

            return;
        }

        if (true == ftDev.isOpen())
        {
            currentIndex = openIndex;
            Toast.makeText(DeviceUARTContext, "open device port(" + tmpPortNumber + ") OK", Toast.LENGTH_SHORT).show();

            // Only one read thread is started. If the flag is still set from an earlier
            // connection, the existing thread keeps polling whatever ftDev now refers to.
            if(false == bReadThreadGoing)
            {
                read_thread = new readThread(handler);
                bReadThreadGoing = true;
                read_thread.start();
            }
        }
        else
        {
            Toast.makeText(DeviceUARTContext, "open device port(" + tmpPortNumber + ") NG", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Must run after connectFunction has opened the port. It maps the class's own codes onto
     * driver values and marks the UART configured. For example, stopBits 1 sends 0, stopBits 2
     * sends 2, any other value falls back to 0, and data bits other than 7 or 8 become 8.
     */
    public void SetConfig(int baud, byte dataBits, byte stopBits, byte parity, byte flowControl) {
        int dataBitsCode;
        int stopBitsCode;
        int parityCode;
        short flowCtrlSetting;

        if (ftDev == null || ftDev.isOpen() == false) {
            Log.e("j2xx", "SetConfig: device not open");
            return;
        }

        // configure our port
        // reset to UART mode for 232 devices
        ftDev.setBitMode((byte) 0, (byte) 0);

        ftDev.setBaudRate(baud);

        switch (dataBits) {
            case 7:
                dataBitsCode = 7;
                break;
            case 8:
                dataBitsCode = 8;
                break;
            default:
                dataBitsCode = 8;
                break;
        }

        switch (stopBits) {
            case 1:
                stopBitsCode = 0;
                break;
            case 2:
                stopBitsCode = 2;
                break;
            default:
                stopBitsCode = 0;
                break;
        }

        switch (parity) {
            case 0:
                parityCode = 0;
                break;
            case 1:
                parityCode = 1;
                break;
            case 2:
                parityCode = 2;
                break;
            case 3:
                parityCode = 3;
                break;
            case 4:
                parityCode = 4;
                break;
            default:
                parityCode = 0;
                break;
        }
        // Data bits, stop bits and parity go to the driver in one call, after the baud rate.
        ftDev.setDataCharacteristics((byte) dataBitsCode, (byte) stopBitsCode, (byte) parityCode);

        // Flow-control codes 1, 2 and 3 select single-bit driver flags 0x0100, 0x0200 and 0x0400.
        // Unknown codes turn flow control off.
        switch (flowControl) {
            case 0:
                flowCtrlSetting = 0;
                break;
            case 1:
                flowCtrlSetting = 0x0100; //RTS/CTS
                break;
            case 2:
                flowCtrlSetting = 0x0200; //DTR/DSR
                break;
            case 3:
                flowCtrlSetting = 0x0400; //XON/XOFF
                break;
            default:
                flowCtrlSetting = 0;
                break;
        }

        ftDev.setFlowControl(flowCtrlSetting, (byte) 0x0b, (byte) 0x0d);

        uart_configured = true;
        Toast.makeText(DeviceUARTContext, "Config done", Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns quietly when the port is closed, so the query thread can keep calling it after a
     * disconnect without failing.
     */
    public void sendMessage() {

        if (ftDev == null || ftDev.isOpen() == false) {
            Log.e("j2xx", "SendMessage: device not open");
            return;
        }

        // set the latency timer
        ftDev.setLatencyTimer((byte) 16);

        String writeData = "rx";
        byte[] OutData = writeData.getBytes();
        // Writes the two ASCII bytes of "rx". The length passed is the character count, which
        // equals the byte count for this string.
        ftDev.write(OutData, writeData.length());
    }

    /**
     * Runs on the UI thread. Each accepted line is appended to the on-screen log and to a file
     * under the app's external files directory.
     */
    final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // The message carries the line, as the read thread overwrites readMsg on its next poll.
            String readMsg = (String) msg.obj;
            if (readMsg != null) {
                readText.append(readMsg + "\n");
                String filename = filenameText.getText().toString();
                // File logging is skipped when external storage is not mounted or the filename
                // field is empty; the line is still shown on screen.
                if(isExternalStorageWritable() && (filename.length() > 0)) {
                    // Append to file
                    File file = new File(DeviceUARTContext.getExternalFilesDir(null), filename);
                    folderText.setText(file.getAbsolutePath());
                    try {
                        // The file is opened in append mode and closed for each line, so lines
                        // from earlier runs with the same name are kept and each line is flushed
                        // as it arrives.
                        PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(file, true)));
                        out.println(readMsg);
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(DeviceUARTContext, "Writing " + file.getAbsolutePath() + " failed", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    };



    /**
     * Polls the device every 50 ms while bReadThreadGoing is set, holding the device lock for each
     * poll so disconnectFunction cannot close the port mid-read.
     */
    private class readThread extends Thread {
        Handler mHandler;

        readThread(Handler h) {
            mHandler = h;
            this.setPriority(Thread.MIN_PRIORITY);
        }

        public void run() {
            int i;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");

            while (true == bReadThreadGoing) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }

                synchronized (ftDev) {
                    iavailable = ftDev.getQueueStatus();
                    if (iavailable > 0) {
                        if (iavailable > readLength) {
                            iavailable = readLength;
                        }

                        ftDev.read(readData, iavailable);
                        try {
                            // Only a poll that finds exactly 57 bytes queued is parsed. A reply
                            // spread over two polls, or two replies read at once, fails this check
                            // and is logged and dropped.
                            if (iavailable != 57) throw new UnknownFormatConversionException("length != 57");
                            char[] readDataToText = new char[readLength];
                            for (i = 0; i < iavailable; i++) {
                                readDataToText[i] = (char) readData[i];
                            }
                            // Only the first 55 characters are split on commas. They must give
                            // exactly 6 fields, and the first must be "r"; field 1 is the only one
                            // copied into the output.
                            String[] elems = String.copyValueOf(readDataToText, 0, 55).split(",");
                            if (elems.length != 6) throw new UnknownFormatConversionException("length != 6");
                            if (!elems[0].equals("r")) throw new UnknownFormatConversionException("first elemet not r");
                            String datetime = sdf.format(new Date());
                            float[] R = new float[9];
                            float[] I = new float[9];
                            float[] ori = {0.0f, 0.0f, 0.0f};
                            // getRotationMatrix returns false when the gravity and magnetic
                            // vectors give no usable rotation, for example while both are still
                            // zero. In that case ori stays at zeros and the line reports azimuth 0
                            // and pitch 0.
                            if(SensorManager.getRotationMatrix(R, I, grav_vector, mag_vector)){
                                SensorManager.getInclination(I);
                                SensorManager.getOrientation(R, ori);
                            }
                            // Converts azimuth from radians to degrees and folds negative values
                            // into 0–360. For example, ori[0] = -1.5708 gives about -90, which
                            // becomes 270.
                            double azi = 180.0 * ori[0] / 3.14159;
                            if(azi < 0)azi += 360;
                            // The pitch is negated after the radians-to-degrees conversion. The
                            // line carries time, the device's field 1, azimuth, pitch, latitude,
                            // longitude and altitude, in that order.
                            readMsg = String.format(Locale.ENGLISH, "%s, %s, %3.1f, %3.1f, %f, %f %f", datetime, elems[1], azi, -180.0 * ori[1] / 3.14159, latitude, longitude, altitude);
                            Message msg = mHandler.obtainMessage(0, readMsg);
                            mHandler.sendMessage(msg);
                        } catch (UnknownFormatConversionException e) {
                            Log.e("mylog", "Invalid message, assertion failed: " + e.getMessage());
                        }
                    }
                }
            }
        }
    }

    public void onSensorChanged(SensorEvent event) {
        // Events are told apart by comparing the sensor object with the two sensors looked up in
        // onCreateView; events from any other sensor are ignored.
        if(event.sensor == grav_sensor) {
            grav_vector[0] = event.values[0];
            grav_vector[1] = event.values[1];
            grav_vector[2] = event.values[2];
        }
        else if(event.sensor == mag_sensor) {
            mag_vector[0] = event.values[0];
            mag_vector[1] = event.values[1];
            mag_vector[2] = event.values[2];
        }
    }
    public void onAccuracyChanged(Sensor sensor, int accuracy){

    }
    @Override
    public void onLocationChanged(Location location){
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        altitude = location.getAltitude();
        // Marks a fresh fix for the watchdog, which turns the GPS labels green on its next pass.
        recentFix = true;
        Log.d("mylog", "new position " + latitude + " " + longitude);
    }
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras){}
    @Override
    public void onProviderEnabled(String provider){}
    @Override
    public void onProviderDisabled(String provider){}
    @Override
    public void onGpsStatusChanged(int event) {

        int gpscount = 0;
        int gpscountmax = 0;

        switch (event) {
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                // On each satellite status event, counts satellites used in the fix against all
                // satellites reported. For example, 4 used out of 9 visible shows "4/9".
                GpsStatus gpsStatus = mLocationManager.getGpsStatus(null);
                Iterable<GpsSatellite> satlist = gpsStatus.getSatellites();
                for (GpsSatellite satellite : satlist) {
                    if (satellite.usedInFix()) {
                        gpscount++;
                    }
                    gpscountmax++;
                }
                satText.setText(gpscount + "/" + gpscountmax);
                break;
        }
    }

    private class QueryThread extends Thread {
        QueryThread() {
            this.setPriority(Thread.MIN_PRIORITY);
        }

        public void run() {
            // Each pass sleeps first and then queries, so the first query is sent one full
            // interval after Start. A thread that a later Start has replaced ends too.
            while (true == recording && queryThread == this) {
                try {
                    Thread.sleep(queryInterval);
                } catch (InterruptedException e) {
                    Log.d("mylog", "Can't get no sleep");
                }
                // A closed port makes sendMessage return at once, so the loop keeps running until
                // recording is cleared or the thread is replaced.
                sendMessage();
            }
        }
    }

    /**
     * Writable only in the MEDIA_MOUNTED state; read-only and every other state return false.
     */
    private static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Every 5 seconds, reports GPS freshness in arg1 and device state in arg2 to the UI handler: 1
     * means red and 2 means green.
     */
    private class WatchdogThread extends Thread {
        WatchdogThread() {
            this.setPriority(Thread.MIN_PRIORITY);
        }

        public void run() {
            // Ends after its sleep once onPause or a later onResume has let it go.
            while (watchDog == this) {
                Message msg = watchdoghandler.obtainMessage();
                if(!recentFix){
                    msg.arg1 = 1;
                }
                else {
                    msg.arg1 = 2;
                }
                if(ftDev != null && ftDev.isOpen()){
                    msg.arg2 = 2;
                }
                else {

                    msg.arg2 = 1;
                }
                // Clearing the flag after each report means a fix must arrive again within the
                // next 5 seconds for the GPS labels to stay green.
                recentFix = false;
                Log.d("mylog", "watchdog says" + msg.arg1);
                watchdoghandler.sendMessage(msg);
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    Log.d("mylog", "Can't get no sleep");
                }
            }
        }
    }

    /**
     * Runs on the UI thread, because views may only be changed there; it recolours the labels from
     * the watchdog's codes.
     */
    final Handler watchdoghandler = new Handler() {
        public void handleMessage(Message msg) {
            Log.d("mylog", "watchdog handler got" + msg.arg1);
            if(msg.arg1 == 1){
                satText.setTextColor(Color.RED);
                gpsText.setTextColor(Color.RED);
            }
            else if(msg.arg1 == 2){
                satText.setTextColor(Color.GREEN);
                gpsText.setTextColor(Color.GREEN);
            }
            if(msg.arg2 == 1){
                sqmText.setTextColor(Color.RED);
            }
            else if(msg.arg2 == 2){
                sqmText.setTextColor(Color.GREEN);
            }
        }
    };

    @Override
    public void onResume()
    {
        super.onResume();
        mSensorManager.registerListener(this, mag_sensor, SensorManager.SENSOR_DELAY_NORMAL);
        mSensorManager.registerListener(this, grav_sensor, SensorManager.SENSOR_DELAY_NORMAL);
        Log.d("mylog", "Fragment resumed");

        // Setting DevCount to 0 first means a failed listing leaves it at -1 rather than at a
        // stale positive count.
        DevCount = 0;
        createDeviceList();

        // The port is opened and then configured, because SetConfig returns early when the device
        // is not open.
        if(DevCount > 0){
            connectFunction();
            SetConfig(baudRate, dataBit, stopBit, parity, flowControl);
        }


        mLocationManager = (LocationManager)DeviceUARTContext.getSystemService(Context.LOCATION_SERVICE);
        try {
            // Asks for GPS updates with a 5 ms minimum time and no minimum distance. A missing
            // location permission raises SecurityException, which is logged, and the last known
            // fix is then not read.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5, 0, this);
            // Seeds the position from the provider's cached fix, so lines written before the first
            // new fix carry a position instead of zeros.
            Location loc = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (loc != null) {
                latitude = loc.getLatitude();
                longitude = loc.getLongitude();
                altitude = loc.getAltitude();
            }
        }
        catch (SecurityException e) {
            Log.e("mylog", "nogps");
        }
        mLocationManager.addGpsStatusListener(this);
        // Each resume starts a new watchdog. Replacing the field makes any earlier one end after
        // its sleep.
        watchDog = new WatchdogThread();
        watchDog.start();
    }
    @Override
    public void onPause() {
        super.onPause();
        // Sensor, location and GPS status callbacks are removed here and added again in onResume,
        // so they only update the fields while the fragment is resumed.
        mSensorManager.unregisterListener(this);
        try {
        mLocationManager.removeUpdates(this);
        }
        catch (SecurityException e){
            Log.e("mylog", "nogps");
        }
        mLocationManager.removeGpsStatusListener(this);
        watchDog = null;
    }
}
