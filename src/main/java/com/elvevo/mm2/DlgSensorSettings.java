/*
 * Sensor settings dialog with compass and barometer toggles and an altitude field with units.
 * Tapping the barometer toggle enables the altitude field only while the toggle is checked.
 */
package com.elvevo.mm2;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

public class DlgSensorSettings extends MMDialog {
    CompoundButton use_compass;
    CompoundButton use_barometer;
    TextView altitude;
    TextView alt_units;

    public DlgSensorSettings(View parent) {
        super(parent, "Sensor Settings", R.layout.dlg_sensor_settings);

        use_compass = (CompoundButton) findViewById(R.id.use_compass);
        use_barometer = (CompoundButton) findViewById(R.id.use_barometer);
        altitude = (TextView) findViewById(R.id.altitude);
        alt_units = (TextView) findViewById(R.id.alt_units);

        // A click listener runs only on user taps, so a programmatic setChecked leaves the
        // altitude field's enabled state as it was.
        use_barometer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                altitude.setEnabled(use_barometer.isChecked());
            }
        });
    }
}
