package com.elvevo.mm2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {
	@Test
	public void phoneStartsDrawsTheMapAndFillsTheDataScreen() {
		start();
		QuickChartView qcv = app.findViewById(R.id.qct);
		assertNotEquals(0, qcv.cqcvptr);
		Bitmap b = Bitmap.createBitmap(qcv.getWidth(), qcv.getHeight(), Bitmap.Config.ARGB_8888);
		qcv.draw(new Canvas(b));
		int background = b.getPixel(1, 1), other = 0;
		for (int x = 0; x < b.getWidth(); x += 2)
			if (b.getPixel(x, b.getHeight() / 2) != background) other++;
		assertTrue("graticule lines drawn", other > 0);
		TextView scale = app.findViewById(R.id.scale_bar);
		assertEquals(View.VISIBLE, scale.getVisibility());
		assertTrue(scale.getText().toString().matches("[125]0* k?m"));
		DataScreenView ds = app.findViewById(R.id.datascreenlayout);
		assertTrue(ds.c_ptr != 0);
		assertTrue(texts(ds).contains("Go To Distance"));
		memorymap.getWearData();
		assertEquals("Speed", memorymap.WearDataLabels[0]);
	}

	@Test
	public void watchShowsItsFirstPage() {
		MyActivity watch = Robolectric.buildActivity(MyActivity.class).setup().get();
		run(500);
		View pager = watch.findViewById(R.id.pager);
		assertEquals(MyActivity.WearDataLabels[0], texts(pager).get(0));
	}
}
