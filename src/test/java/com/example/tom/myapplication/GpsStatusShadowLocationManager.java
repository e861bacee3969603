package com.example.tom.myapplication;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test-side shadow of LocationManager. On API 35, Robolectric 4.18.1 refuses the GpsStatus API
 * whatever the app targets, while Android allows it to apps targeting 30 or lower, as this one
 * does. This shadow keeps the GpsStatus listeners and answers getGpsStatus from the last
 * GnssStatus that a test simulates, which it reports to them as a satellite-status event.
 */
@Implements(LocationManager.class)
public class GpsStatusShadowLocationManager extends ShadowLocationManager {
    /**
     * Copy-on-write lets a listener remove itself during the loop in simulateGnssStatus without a
     * ConcurrentModificationException.
     */
    private final List<GpsStatus.Listener> gpsStatusListeners = new CopyOnWriteArrayList<>();
    private GnssStatus gnssStatus;

    @Implementation
    @Override
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        return gpsStatusListeners.add(listener);
    }

    @Implementation
    @Override
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        gpsStatusListeners.remove(listener);
    }

    @Implementation
    protected GpsStatus getGpsStatus(GpsStatus status) {
        // The argument is ignored; each call builds a new GpsStatus from the last GnssStatus
        // simulated.
        return GpsStatus.create(gnssStatus, 0);
    }

    @Override
    public List<GpsStatus.Listener> getGpsStatusListeners() {
        return gpsStatusListeners;
    }

    @Override
    public void simulateGnssStatus(GnssStatus status) {
        super.simulateGnssStatus(status);
        // Stored before the listeners run, so a listener that calls getGpsStatus sees this status
        // and not the previous one.
        gnssStatus = status;
        for (GpsStatus.Listener listener : gpsStatusListeners) {
            listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
        }
    }
}
