/*
 * Starts the phone and watch activities under Robolectric and checks what they show, using the
 * start, run and texts helpers and the app field from AppTest. The first test draws the chart view
 * and reads the scale bar and the data screen. The second checks that a launch with unmounted
 * storage does not block a later start, and that a second instance does not stop the first. The
 * third checks the watch's first page and its ambient colour.
 */
package com.elvevo.mm2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

public class StartTest extends AppTest {
	@Test
	public void phoneStartsDrawsTheMapAndFillsTheDataScreen() {
		start();
		QuickChartView qcv = app.findViewById(R.id.qct);
		assertNotEquals(0, qcv.cqcvptr);
		Bitmap b = Bitmap.createBitmap(qcv.getWidth(), qcv.getHeight(), Bitmap.Config.ARGB_8888);
		qcv.draw(new Canvas(b));
		// Samples every second pixel across the middle row and counts those that differ from the
		// pixel at (1,1).
		int background = b.getPixel(1, 1), other = 0;
		for (int x = 0; x < b.getWidth(); x += 2)
			if (b.getPixel(x, b.getHeight() / 2) != background) other++;
		assertTrue("graticule lines drawn", other > 0);
		TextView scale = app.findViewById(R.id.scale_bar);
		assertEquals(View.VISIBLE, scale.getVisibility());
		// The pattern needs a leading 1, 2 or 5, then any zeros, a space, an optional k and m, so
		// "200 m" and "5 km" pass.
		assertTrue(scale.getText().toString().matches("[125]0* k?m"));
		DataScreenView ds = app.findViewById(R.id.datascreenlayout);
		assertTrue(ds.c_ptr != 0);
		assertTrue(texts(ds).contains("Go To Distance"));
		memorymap.getWearData();
		assertEquals("Speed", memorymap.WearDataLabels[0]);
	}

	@Test
	public void aLaunchWithoutStorageLetsTheNextStartAndASecondInstanceLeavesTheFirstRunning() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// This instance runs its whole lifecycle before start(), so the later start must not be
		// blocked by it.
		Robolectric.buildActivity(memorymap.class).setup().pause().stop().destroy();
		start();
		assertNotEquals(0, ((QuickChartView) app.findViewById(R.id.qct)).cqcvptr);
		ActivityController<memorymap> second = Robolectric.buildActivity(memorymap.class).setup();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("another instance"));
		second.pause().stop().destroy();
		// Destroying the rejected second instance must leave instance_running set.
		assertTrue("the first instance still runs", memorymap.instance_running);
	}

	@Test
	public void watchShowsItsFirstPage() {
		ActivityController<MyActivity> controller = Robolectric.buildActivity(MyActivity.class).setup();
		MyActivity watch = controller.get();
		run(500);
		View pager = watch.findViewById(R.id.pager);
		assertEquals(MyActivity.WearDataLabels[0], texts(pager).get(0));
		controller.pause().stop().restart().start().resume();
		// Ambient mode is entered by a direct call with no details.
		watch.onEnterAmbient(null);
		assertEquals(Color.WHITE, ((TextView) pager.findViewById(R.id.label)).getCurrentTextColor());
	}
}
