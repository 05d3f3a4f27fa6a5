/*
 * Stand-in for android.support.wearable (the Android Wear support library, which no registry
 * serves): an Activity with the ambient-mode callbacks the watch app overrides. No system ambient
 * service exists here, so the callbacks run only when something calls them.
 */
package android.support.wearable.activity;

import android.app.Activity;
import android.os.Bundle;

public class WearableActivity extends Activity {

	public void setAmbientEnabled() {
	}

	public void onEnterAmbient(Bundle ambientDetails) {
	}

	public void onUpdateAmbient() {
	}

	public void onExitAmbient() {
	}
}
