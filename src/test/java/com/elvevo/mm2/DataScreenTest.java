/*
 * Drives the search dialog, the pull-down data screen, the layout menu and the watch data through
 * the running activity, checking what a user would see. Helpers build on AppTest.start():
 * startWithOverlays seeds overlay and map files first, and pullHandle opens the data screen and
 * sets ds. item, value, choose and arrangeTouch then all read or touch ds or the latest dialog.
 * Positions are checked through saved(), which pauses the activity so it writes settings.txt and
 * then resumes it.
 */
package com.elvevo.mm2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Search (J14), the data screen (J16) and the watch data (J18). */
public class DataScreenTest extends AppTest {
	/**
	 * Null until pullHandle runs; item, arrangeTouch and box all read it.
	 */
	DataScreenView ds;

	/** Starts with a mark, a route and a track in the overlays and a map with known bounds. */
	void startWithOverlays() throws Exception {
		// The files are written before start() so they already exist when the activity is created.
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		dir.mkdirs();
		write(new File(dir, "overlays.gpx"), "<?xml version=\"1.0\"?><gpx>"
				+ "<wpt lat=\"50.1\" lon=\"-4.2\"><name>Harbour</name></wpt>"
				+ "<rte><name>Coast Path</name><rtept lat=\"50.0\" lon=\"-5.0\"/><rtept lat=\"50.2\" lon=\"-4.8\"/></rte>"
				+ "<trk><name>Coast Walk</name><trkseg><trkpt lat=\"49.9\" lon=\"-5.1\"/></trkseg></trk></gpx>");
		File maps = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Memory-Map");
		maps.mkdirs();
		write(new File(maps, "coastal.qct"), "x");
		// One tab-separated line for coastal.qct; the search test later expects this map to centre
		// at lat 50.0, lon -5.0, the midpoints of the 49..51 and -6..-4 values given here.
		write(new File(maps, "maps.txt"), "coastal\tCoastal Chart\t\t49,-6,51,-4\t50000\tfree\n");
		start();
	}

	static void write(File f, String text) throws Exception {
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	double saved(String key) throws Exception {
		// Pausing makes the app write settings.txt; resuming afterwards leaves the activity
		// running for the rest of the test.
		controller.pause();
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(JNIUtils.app_private_dir + "/settings.txt")) {
			p.load(in);
		}
		controller.resume();
		// A missing key makes getProperty return null, and parseDouble then throws
		// NullPointerException, so the assertion fails on an absent key.
		return Double.parseDouble(p.getProperty(key));
	}

	DlgSearchIndex search(String text) {
		app.onOptionsItemSelected(new RoboMenuItem(memorymap.MENU_SEARCH));
		DlgSearchIndex d = (DlgSearchIndex) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.search)).setText(text);
		// The 100 ms lets the dialog react to the new text before its rows are read.
		run(100);
		return d;
	}

	static List<View> rows(DlgSearchIndex d, int n) {
		ListView list = d.findViewById(R.id.listView);
		List<View> out = new ArrayList<>();
		for (int k = 0; k < n; k++)
			out.add(list.getAdapter().getView(k, null, list));
		return out;
	}

	static String rowText(View row) {
		return ((TextView) row.findViewById(R.id.text)).getText().toString();
	}

	@Test
	public void searchFromTheMenuFindsAMarkAndCentresTheMapOnIt() throws Exception {
		startWithOverlays();
		// Only Harbour contains "harb"; the expected row text appends the kind in brackets.
		DlgSearchIndex d = search("harb");
		View row = rows(d, 1).get(0);
		assertEquals("Harbour (Mark)", rowText(row));
		row.performClick();
		run(100);
		assertFalse(d.isShowing());
		// Selecting the mark is expected to centre the map on the waypoint's own lat 50.1 and lon
		// -4.2.
		assertEquals(50.1, saved("lat"), 1e-4);
		assertEquals(-4.2, saved("lon"), 1e-4);
	}

	@Test
	public void searchMatchesEveryKindIgnoringCaseAndLeavesRowsPastTheEndEmpty() throws Exception {
		startWithOverlays();
		// Upper-case COAST still matches the route, track and map names; Harbour does not, so
		// three rows hold text and the fourth is empty.
		DlgSearchIndex d = search("COAST");
		List<String> texts = new ArrayList<>();
		for (View r : rows(d, 4))
			texts.add(rowText(r));
		assertEquals(List.of("Coast Path (Route)", "Coast Walk (Track)", "Coastal Chart (Map)", ""), texts);
		rows(d, 4).get(3).performClick();
		assertTrue("a row past the end selects nothing", d.isShowing());
		((EditText) d.findViewById(R.id.search)).setText("chart");
		// Retyping the filter in the open dialog leaves only the map, since no other name contains
		// chart.
		run(100);
		View map = rows(d, 1).get(0);
		assertEquals("Coastal Chart (Map)", rowText(map));
		map.performClick();
		assertEquals(50.0, saved("lat"), 1e-4);
		assertEquals(-5.0, saved("lon"), 1e-4);
	}

	// ---- the data screen ----

	void pullHandle() {
		View handle = app.findViewById(R.id.datascreendrag);
		long t = SystemClock.uptimeMillis();
		// The tap at (5, 5) is in the handle's own coordinates, and the 200 ms lets the screen
		// open before ds is looked up.
		handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		run(200);
		ds = app.findViewById(R.id.datascreenlayout);
	}

	/** The item view whose label reads the text. */
	View item(String label) {
		for (int k = 0; k < ds.getChildCount(); k++) {
			View c = ds.getChildAt(k);
			// && binds tighter than ||, so the satellites item is matched by type alone, since it
			// holds no matching label text; the first matching child in index order wins.
			if (texts(c).contains(label) || label.equals("Satellites") && c instanceof DrawItemAdaptorView)
				return c;
		}
		return null;
	}

	static String value(View item) {
		return ((TextView) item.findViewById(R.id.value)).getText().toString();
	}

	/** Chooses a leaf of the latest DlgTreeList by its text (-1 closes it with X). */
	static void choose(String leaf) {
		DlgTreeList d = (DlgTreeList) ShadowDialog.getLatestDialog();
		if (leaf == null) {
			d.findViewById(R.id.close).performClick();
		} else {
			View v = find(d.getWindow().getDecorView(), leaf);
			// The found view is often a bare label, so the walk climbs to the nearest ancestor
			// with a click listener, the row that selects the leaf.
			while (!v.hasOnClickListeners())
				v = (View) v.getParent();
			v.performClick();
		}
		run(100);
	}

	static View find(View v, String text) {
		// Matching is on the whole text, exact and case-sensitive; the search is depth-first and
		// returns the first hit in child order.
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
			return v;
		if (v instanceof ViewGroup)
			for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
				View r = find(((ViewGroup) v).getChildAt(k), text);
				if (r != null)
					return r;
			}
		return null;
	}

	void layoutMenu(int item) {
		app.onOptionsItemSelected(new RoboMenuItem(memorymap.MENU_DATALAYOUT));
		// The item index picks an entry in the data layout menu; in these tests 0 adds an item, 1
		// starts arranging, 3 asks for a background picture and 4 resets.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		run(100);
	}

	void arrangeTouch(int action, int x, int y) {
		long t = SystemClock.uptimeMillis();
		// Touches go to the last child of ds, the topmost layer, which handles arranging.
		View layer = ds.getChildAt(ds.getChildCount() - 1);
		layer.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	Rect box() {
		Rect r = new Rect();
		// getSelectionBox reports whether an item is selected; the assertion makes a missing
		// selection fail at once rather than return an empty Rect.
		assertTrue(ds.getSelectionBox(r));
		return r;
	}

	@Test
	public void pullHandleShowsTheDataScreenWithLiveValuesAndATapChangesAnItemsKind() {
		start();
		pullHandle();
		assertTrue(ds.isShown());
		assertTrue(ds.getHeight() > 0);
		// The speed argument of 10 gives the expected 36.0 km/h: 10 × 3.6 = 36.
		CLocationStuff.updatePosition(50.1, -4.2, System.currentTimeMillis(), 10f, 90f, 120, 5, true);
		CLocationStuff.Satellite(0, 40, true, 30, 90);
		CLocationStuff.Satellite(1, 20, false, 10, 200);
		CLocationStuff.Satellite(-1, 0, false, 0, 0);
		item("Go To Distance").performClick();
		choose("Speed");
		// 1.1 s of looper time lets the new item show a value before it is read.
		run(1100);
		assertEquals("36.0 km/h", value(item("Speed")));
		item("Track Distance").performClick();
		choose("Satellites");
		View sats = item("Satellites");
		assertNotNull("satellites drawn in a DrawItemAdaptorView", sats);
		Bitmap b = Bitmap.createBitmap(sats.getWidth(), sats.getHeight(), Bitmap.Config.ARGB_8888);
		sats.draw(new Canvas(b));
		int used = 0, unused = 0;
		for (int x = 0; x < b.getWidth(); x++) {
			// The scan runs across a row 4 px above the bottom edge and counts exact pixels of
			// each of the two colours.
			int p = b.getPixel(x, b.getHeight() - 4);
			used += p == 0xFF20A040 ? 1 : 0;
			unused += p == 0xFF909090 ? 1 : 0;
		}
		assertTrue("an SNR bar for the used and the unused satellite", used > 0 && unused > 0);
		item("Heading").performClick();
		choose("Position");
		run(1100);
		// Five decimal places with hemisphere letters: -4.2 becomes 4.20000W.
		assertEquals("50.10000N 4.20000W", value(item("Position")));
		// Built directly so the tree is made only from these two paths; choose then picks it up as
		// the latest dialog.
		DlgTreeList paths = new DlgTreeList(ds, "Data Item", new CharSequence[] {"Speed", "Speed:Max"}, -1);
		choose("Speed");   // a later item's path through the same name leaves it a leaf
		assertFalse(paths.isShowing());
	}

	@Test
	public void arrangingMovesAndResizesTheSelectedItemAndLayoutsOutliveARestart() throws Exception {
		start();
		pullHandle();
		layoutMenu(1);
		// Adding while arranging is already on checks that the new item takes part at once.
		layoutMenu(0);   // an item added while arranging is arranged at once
		choose("AIS Targets");
		View first = item("AIS Targets");
		int cx = first.getLeft() + first.getWidth() / 2, cy = first.getTop() + first.getHeight() / 2;
		arrangeTouch(MotionEvent.ACTION_DOWN, cx, cy);
		Rect before = box();
		// An offset of 100000 px is far past any screen, so the checks below test that the move
		// stops at the edges.
		arrangeTouch(MotionEvent.ACTION_MOVE, cx + 100000, cy + 100000);
		arrangeTouch(MotionEvent.ACTION_UP, cx + 100000, cy + 100000);
		Rect moved = box();
		assertEquals("moved to the right edge, not past it", ds.getWidth(), moved.right, 2);
		assertEquals("moved to the bottom edge", ds.getHeight(), moved.bottom, 2);
		// the bottom-right corner resizes: down to the smallest size, and no larger than the screen
		arrangeTouch(MotionEvent.ACTION_DOWN, moved.right - 2, moved.bottom - 2);
		arrangeTouch(MotionEvent.ACTION_MOVE, moved.left - 100000, moved.top - 100000);
		Rect small = box();
		// A resize keeps the left edge fixed; only the width and height change.
		assertEquals(moved.left, small.left);
		assertTrue(small.width() > 0 && small.width() < before.width());
		arrangeTouch(MotionEvent.ACTION_MOVE, moved.right + 100000, moved.bottom + 100000);
		Rect big = box();
		assertEquals(ds.getWidth(), big.right, 2);
		arrangeTouch(MotionEvent.ACTION_UP, 0, 0);
		// a long press on another item offers Change / Delete
		View third = ds.getChildAt(3);
		int x3 = third.getLeft() + 10, y3 = third.getTop() + 10;
		arrangeTouch(MotionEvent.ACTION_DOWN, x3, y3);
		// Holding past the long-press timeout before lifting turns the touch into a long press;
		// item 1 of the menu that follows is Delete.
		run(ViewConfiguration.getLongPressTimeout() + 100);
		arrangeTouch(MotionEvent.ACTION_UP, x3, y3);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		run(100);
		layoutMenu(2);
		assertEquals(7, ds.getChildCount());
		// restart: the same arrangement comes back
		controller.pause().stop().destroy();
		// No launch intent is passed, so the restored layout comes only from what the app saved
		// when destroyed.
		controller = Robolectric.buildActivity(memorymap.class).setup();
		app = controller.get();
		run(500);
		pullHandle();
		assertEquals(7, ds.getChildCount());
		// The width is compared with a 2 px tolerance to the size left by the enlarging drag.
		assertEquals(big.width(), item("AIS Targets").getWidth(), 2);
	}

	/** The document picker's side: a picture on the device, under its display name. */
	public static class Picker extends ContentProvider {
		File file(Uri uri) {
			// The file name is the last path segment of the uri, looked up in the app's external
			// files dir.
			return new File(getContext().getExternalFilesDir(null), uri.getLastPathSegment());
		}
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			// Whatever projection is asked for, the cursor holds one row with only the display
			// name.
			MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
			c.addRow(new Object[] {uri.getLastPathSegment()});
			return c;
		}
		@Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
			// Read-only; a missing file makes ParcelFileDescriptor.open throw
			// FileNotFoundException.
			return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
		}
		/**
		 * insert, delete and update below do nothing, since the picker is only read.
		 */
		@Override public String getType(Uri uri) { return "image/png"; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void dataLayoutMenuAddsAnItemSetsABackgroundAndResets() throws Exception {
		start();
		pullHandle();
		layoutMenu(0);
		choose("AIS Targets");
		assertNotNull(item("AIS Targets"));
		layoutMenu(0);
		// Closing the item tree with X adds nothing, so the count stays at the one reached by
		// adding AIS Targets.
		choose(null);
		assertEquals(8, ds.getChildCount());
		File png = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "picture.png");
		// A 4×4 bitmap written as PNG is enough to be decoded as a background.
		Bitmap b = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(png)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		layoutMenu(3);
		Intent asked = shadowOf(app).getNextStartedActivityForResult().intent;
		assertEquals("image/*", asked.getType());
		// The provider is registered under the authority picker before the result arrives, so the
		// content uri can be resolved.
		Robolectric.setupContentProvider(Picker.class, "picker");
		shadowOf(app).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picker/" + png.getName())));
		run(100);
		ImageView bg = app.findViewById(R.id.databackground);
		assertNotNull(bg.getDrawable());
		layoutMenu(4);
		// Reset leaves 7 children and removes the item added above.
		assertEquals(7, ds.getChildCount());
		assertNull(item("AIS Targets"));
	}

	@Test
	public void watchDataHoldsTheFirstFiveItemsAndTheStartTimerSwitchesLayouts() {
		start();
		pullHandle();
		CLocationStuff.updatePosition(50.1, -4.2, System.currentTimeMillis(), 10f, 90f, 120, 5, true);
		// getWearData fills the static WearDataLabels and WearDataValues arrays from the latest
		// position.
		memorymap.getWearData();
		assertEquals(List.of("Speed", "Course", "Altitude", "Time", "Position"), List.of(memorymap.WearDataLabels));
		assertEquals("36.0 km/h", memorymap.WearDataValues[0]);
		// The altitude argument of 120 shows as 120 m at index 2, matching the third label.
		assertEquals("120 m", memorymap.WearDataValues[2]);
		// the start timer shows the main arrangement after the start
		assertNull(item("Speed"));
		app.onOptionsItemSelected(new RoboMenuItem(memorymap.MENU_SETTINGS));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		run(100);
		DlgStartTimer timer = (DlgStartTimer) ShadowDialog.getLatestDialog();
		timer.findViewById(R.id.choose_layout).performClick();
		choose("Main");
		// A zero-minute countdown ends within the 1.1 s run below, switching the data screen to
		// the Main arrangement.
		timer.minutes.setText("0");
		timer.findViewById(R.id.start_countdown).performClick();
		run(1100);
		assertEquals("36.0 km/h", value(item("Speed")));
		assertNull(item("Go To Distance"));
	}
}
