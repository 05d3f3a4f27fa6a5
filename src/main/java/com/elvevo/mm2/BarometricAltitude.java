/*
 * Callers check isAvailable, create an instance once CMessageBox.default_context is set, and then
 * pair Start with Stop; between those calls each reading goes to the native GotPressureData.
 */
package com.elvevo.mm2;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

// Reads the pressure sensor and passes each reading with its altitude to native code
public class BarometricAltitude implements SensorEventListener {
    private SensorManager mSensorManager;

    BarometricAltitude() {
        // Reads the static context without a null check, so it must be set before construction;
        // isAvailable makes that check.
        mSensorManager = (SensorManager) CMessageBox.default_context.getSystemService(Context.SENSOR_SERVICE);
    }

    static boolean isAvailable() {
        if (CMessageBox.default_context == null)
            return false;
        SensorManager sensorManager = (SensorManager) CMessageBox.default_context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager == null)
            return false;

        Sensor pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        if (pressureSensor != null)
            return true;

        return false;
    }

    boolean Start() {
        if (mSensorManager == null)
            return false;
        Sensor pressureSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        if (pressureSensor == null)
            return false;
        // The last argument is the sampling period in microseconds, which asks for about one
        // reading per second.
        mSensorManager.registerListener(this, pressureSensor, 1000000);
        return true;
    }

    void Stop() {
        mSensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Readings reporting low, unreliable or no-contact accuracy are dropped.
        if (event.accuracy != SensorManager.SENSOR_STATUS_ACCURACY_LOW &&
                event.accuracy != SensorManager.SENSOR_STATUS_NO_CONTACT &&
                event.accuracy != SensorManager.SENSOR_STATUS_UNRELIABLE) {
            float pressure = event.values[0];
            // Uses standard sea-level pressure (1013.25 hPa) rather than a local reference; for
            // example, 1000 hPa gives about 111 m.
            float altitude_relative_to_SL = SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, pressure); // altitude corresponding to ground pressure
            GotPressureData(pressure, altitude_relative_to_SL);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    native static void GotPressureData(float pressure, float altitude);

}
