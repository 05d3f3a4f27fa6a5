/*
 * Feeds native code with position, satellite, NMEA and compass data taken from Android location
 * and sensor services. The constructor sets up the shared static listeners once, pushes the last
 * known fix (or an all-zero invalid fix) and starts a five-second timer. onOpen then registers the
 * GPS, NMEA and sensor listeners according to the static enable flags and the native
 * enableCompass. onClose stops the timer and removes every listener. While they run, the timer
 * switches the compass sensors off when the last GPS speed is above 0.5 m/s and back on below it.
 * Position and fix state are static fields written from the listener callbacks.
 */
package com.elvevo.mm2;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.location.OnNmeaMessageListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

public class CLocationStuff {
    /**
     * Static and shared; it is set only when a constructor with a context runs before the listener
     * exists.
     */
    static LocationManager location_mgr;
    static boolean location_updates_stopped = true;
    /**
     * Set true by each location update and by each NMEA sentence.
     */
    static boolean gps_updated_since_5s_tick;
    /**
     * 999 is outside the range of any latitude or longitude, so it means no position yet.
     */
    static double lat = 999.0, lon = 999.0;
    static float location_accuracy;
    /**
     * True when a location has an altitude and accuracy under 50 m; any NMEA sentence also sets it
     * true.
     */
    static boolean gps_fix_is_good;
    /**
     * The callbacks check these flags every time, so clearing one stops forwarding even while the
     * listener stays registered.
     */
    static boolean enable_location_service, enable_NMEA_service;

    static CmyLocationListener m_LocationListener;
    static CmyNMEAListener m_NMEAListener;

    /**
     * CmyLocationListener is an inner class created once, so its timer reads this field and
     * sensorManager from the instance that first created it.
     */
    boolean heading_updates_stopped = true;
    SensorManager sensorManager;

    static native void updateCompass(float actualDirection, double timeStamp);

    /**
     * taFixIsReal false marks a last-known or placeholder position; zero coordinates with time 0
     * invalidate the position.
     */
    static native void updatePosition(double taLatitude, double taLongitude,
                                      long taTime, float taSpeed, float taODirection,
                                      double taAltitude, float taAccuracy, boolean taFixIsReal);

    /**
     * Called once per satellite with a running index, then once with index -1 to end the list.
     */
    static native void Satellite(int satIndex, int satSNR, boolean satFixedOK,
                                 int satElevation, int satAzimuth);

    static native boolean enableCompass();

    static native void onNMEA(String sentence);

    public static native boolean optionScreenKeepAlive();

    public static native boolean recordInBackground();

    /**
     * Without a context no listener is created, and onOpen then registers nothing for locations or
     * the compass.
     */
    CLocationStuff() {
        if (CMessageBox.default_context == null)
            return;

        // Acquire a reference to the system Location Manager
        if (m_LocationListener == null) {
            // Done only on the first construction; later instances reuse location_mgr and both
            // listeners.
            location_mgr = (LocationManager) CMessageBox.default_context.getSystemService(Context.LOCATION_SERVICE);
            // Define a listener that responds to location updates
            m_LocationListener = new CmyLocationListener();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // OnNmeaMessageListener exists only from Android N, so older devices have no NMEA
                // listener.
                m_NMEAListener = new CmyNMEAListener();
            }
        }

        // Get last known position.
        try {
            // Either result can be null if that provider has no stored fix.
            Location location_gps = location_mgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location location_net = location_mgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            // prefer the network fix unless the GPS fix is newer
            Location location = location_net;
            // Example: a network fix at time 1000 and a GPS fix at 2000 selects GPS; a GPS fix at
            // 500 keeps the network fix. With no network fix, the GPS result is used even if it is
            // null.
            if (location_net == null) {
                location = location_gps;
            } else {
                if (location_gps != null && location_gps.getTime() > location_net.getTime())
                    location = location_gps;
            }

            if (location != null) {
                lat = location.getLatitude();
                lon = location.getLongitude();
                // Speed, bearing and altitude are sent as zero and the fix is flagged not real, so
                // native code gets a position but not a live fix.
                updatePosition(lat, lon, location.getTime(), 0.0f, 0.0f, 0.0, location.getAccuracy(), false);
            } else {                                        // invalidate position
                updatePosition(0.0, 0.0, 0L, 0.0f, 0.0f, 0.0, 0.0f, false);
            }
        } catch (IllegalArgumentException e) {
            // An unknown provider throws IllegalArgumentException and missing location permission
            // throws SecurityException; both fall back to the invalid position.
            updatePosition(0.0, 0.0, 0L, 0.0f, 0.0f, 0.0, 0.0f, false);
        } catch (SecurityException e) {
            updatePosition(0.0, 0.0, 0L, 0.0f, 0.0f, 0.0, 0.0f, false);
        }

        // get orientation from MAGNETIC_FIELD
        sensorManager = (SensorManager) CMessageBox.default_context.getSystemService(Context.SENSOR_SERVICE);
        // Posts the first tick of the timer, which reposts itself every 5 s until onClose removes
        // it.
        m_LocationListener.mHandler.postDelayed(m_LocationListener.m5sRunnable, 5000);
    }

    public void onOpen() {
        // An exception from any registration is swallowed and skips the remaining steps in this
        // block.
        try {
            if (m_LocationListener != null) {
                if (enable_location_service) {
                    // Register the listener with the Location Manager to receive location updates
                    location_mgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, m_LocationListener);
                    // Satellite lists from this listener arrive in onGpsStatusChanged.
                    location_mgr.addGpsStatusListener(m_LocationListener);
                }
                if (enable_NMEA_service) {
                    // Times and distances of 0 ask for every update; when both flags are set, this
                    // request for the same listener replaces the one above.
                    location_mgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, m_LocationListener);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && m_NMEAListener != null) {
                        // A null handler delivers sentences on the calling thread's looper.
                        location_mgr.addNmeaListener(m_NMEAListener, null);
                    }
                }
            }

            // enableCompass is asked of native code on each open, so the compass option can change
            // between opens.
            if (sensorManager != null && enableCompass()) {
                if (m_LocationListener != null) {
                    // get orientation from MAGNETIC_FIELD
                    sensorManager.registerListener(m_LocationListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
                    sensorManager.registerListener(m_LocationListener, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
                    heading_updates_stopped = false;
                }
            }

        } catch (IllegalArgumentException e) {
        } catch (SecurityException e) {
        }
    }

    public void onClose() {
        // The timer is stopped first so it cannot register the compass sensors again after they
        // are removed below.
        if (m_LocationListener != null)
            m_LocationListener.mHandler.removeCallbacks(m_LocationListener.m5sRunnable);

        if (sensorManager != null) {
            sensorManager.unregisterListener(m_LocationListener);
            heading_updates_stopped = true;
        }

        if (location_mgr != null) {
            location_mgr.removeUpdates(m_LocationListener);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The NMEA listener is removed only on Android N and later, matching where it is
                // created.
                location_mgr.removeNmeaListener(m_NMEAListener);
            }
            location_mgr.removeGpsStatusListener(m_LocationListener);
            location_updates_stopped = true;
        }
    }

    /**
     * Static nested class, so it needs no CLocationStuff instance.
     */
    static class CmyNMEAListener implements OnNmeaMessageListener {
        @Override
        public void onNmeaMessage(String message, long timestamp) {
            if (enable_NMEA_service) {
                // if we get new data, other than from Location listener, ping the ducks
                gps_updated_since_5s_tick = true;
                // Any sentence counts as a good fix here, whatever its content.
                gps_fix_is_good = true;
                onNMEA(message);
            }
        }

    }

    /**
     * One object receives location, sensor and GPS status callbacks, and its runnable uses the
     * outer instance's sensorManager and heading_updates_stopped.
     */
    class CmyLocationListener implements LocationListener, SensorEventListener, GpsStatus.Listener {
        /**
         * Bound to the looper of the thread that creates the listener, which is where the timer
         * runs.
         */
        public Handler mHandler = new Handler();
        /**
         * Last speed in m/s from onLocationChanged; it is 0 when the fix is not good or has no
         * speed or bearing.
         */
        float speed = 0.0f;
        public Runnable m5sRunnable = new Runnable() {
            @Override
            public void run() {
                // Example: at 1.2 m/s with the compass on, a tick unregisters the sensors; once
                // speed falls to 0.3, the next tick registers them again if enableCompass allows.
                // Exactly 0.5 matches neither branch, so the state is kept.
                if (!heading_updates_stopped && speed > 0.5) // automatically stop compass updates while moving (sensor readings will be all over the place)
                {
                    sensorManager.unregisterListener(m_LocationListener);
                    heading_updates_stopped = true;
                } else if (heading_updates_stopped && speed < 0.5) // automatically resume compass updates when slow again
                {
                    if (enableCompass()) {
                        sensorManager.registerListener(m_LocationListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
                        sensorManager.registerListener(m_LocationListener, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
                        heading_updates_stopped = false;
                    }
                }
                mHandler.postDelayed(this, 5000);
            }
        };

        @Override
        public void onLocationChanged(final Location location) {
            // Updates are ignored unless location service is enabled, even though NMEA mode
            // registers this same listener.
            if (!enable_location_service)
                return;

            lat = location.getLatitude();
            lon = location.getLongitude();
            long time = location.getTime();

            // if we get new data, other than from NMEA listener, ping the ducks
            gps_updated_since_5s_tick = true;
            location_accuracy = location.getAccuracy();
            // Example: 30 m accuracy with an altitude is good; 60 m, or no altitude, is not.
            gps_fix_is_good = location.hasAltitude() && (location_accuracy < 50.0f);
            float spd = 0;
            float odir = 0;
            // Otherwise speed and bearing stay 0, which also lets the timer resume the compass.
            if (gps_fix_is_good && location.hasSpeed() && location.hasBearing()) {
                spd = location.getSpeed();
                odir = location.getBearing();
            }
            speed = spd;
            updatePosition(lat, lon, time, spd, odir, location.getAltitude(), location_accuracy, gps_fix_is_good);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Any status other than available resends the last coordinates with the current time
            // and no real fix.
            if (status != LocationProvider.AVAILABLE)
                updatePosition(lat, lon, System.currentTimeMillis(), 0.0f, 0.0f, 0.0, 0.0f, false);
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        /**
         * Latest accelerometer vector; no heading is computed until one exists.
         */
        float[] mGravity;
        float[] mGeomagnetic;
        /**
         * Sensor timestamps are in nanoseconds.
         */
        long time_of_next_compass_event = 0;
        /**
         * 999 is never a heading, so the first computed value always differs by more than a degree
         * and is sent.
         */
        float last_compass_value = 999.0f;

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
                mGravity = event.values.clone();
            else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                // Example: an event at t passes, and the next magnetic event counts only after t +
                // 200,000,000 ns, so at most five headings are computed per second.
                if ((event.timestamp > time_of_next_compass_event) && mGravity != null) {
                    time_of_next_compass_event = event.timestamp + 200000000; // 200 milliseconds.
                    mGeomagnetic = event.values.clone();

                    float R[] = new float[9];
                    float I[] = new float[9];
                    float R_remapped[] = new float[9];
                    // Returns false when the two vectors cannot give a rotation matrix, and that
                    // reading is skipped.
                    if (SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic)) {
                        SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_X, SensorManager.AXIS_Z, R_remapped);
                        float orientation[] = new float[3];
                        SensorManager.getOrientation(R_remapped, orientation);
                        // at this point, orientation contains the azimuth(direction), pitch and roll values

                        float actualDirection = orientation[0] * 57.295826f; // rad -> deg

                        // only pass on changes of more than one degree
                        if (Math.abs(actualDirection - last_compass_value) > 1.0f) {
                            // last_compass_value changes only when a heading is sent, so slow
                            // drift is still sent once it builds up past one degree; for example,
                            // last 90.0 with new 90.8 is skipped, but 91.2 is sent. The timestamp
                            // is passed in seconds.
                            updateCompass(actualDirection, event.timestamp / 1000000000.0);
                            last_compass_value = actualDirection;
                        }
                    }
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onGpsStatusChanged(int event) {
            try {
                if (!enable_location_service)
                    return;

                if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
                    int i;
                    GpsStatus status = location_mgr.getGpsStatus(null);

                    i = 0;
                    // The index restarts at 0 on each status event and follows iteration order.
                    for (GpsSatellite sat : status.getSatellites()) {
                        Satellite(i, (int) sat.getSnr(), sat.usedInFix(), (int) sat.getElevation(), (int) sat.getAzimuth());
                        i++;
                    }
                    // The -1 terminator is sent even when there are no satellites, so native code
                    // always learns the list is complete.
                    Satellite(-1, 0, false, 0, 0);
                }
            } catch (IllegalArgumentException e) {
            } catch (SecurityException e) {
            }
        }

    }

}
