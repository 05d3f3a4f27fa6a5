package com.elvevo.mm2;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** Starts the phone app as a user who granted its permissions, and helps the tests read its views. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	ActivityController<memorymap> controller;
	memorymap app;
	Intent launch;   // the intent the app is started with, if any

	memorymap start() {
		Application a = RuntimeEnvironment.getApplication();
		shadowOf(a).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		controller = Robolectric.buildActivity(memorymap.class, launch).setup();
		app = controller.get();
		run(1500);
		return app;
	}

	static void run(int ms) {
		for (int t = 0; t < ms; t += 100)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	@After
	public void stop() {
		if (controller != null)
			controller.pause().stop().destroy();
		newProcess();
	}

	/** The app's statics outlive a test in this JVM, the system services they hold do not. */
	static void newProcess() {
		memorymap.instance_running = false;
		memorymap.loaded_library = false;
		CLocationStuff.m_LocationListener = null;
		Background.service_active = false;
		PowerManagement.battery_is_low = false;
	}

	static List<String> texts(View v) {
		List<String> out = new ArrayList<>();
		if (v instanceof TextView)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return out;
	}
}
