/*
 * Drives marks, routes, tracks, the Overlays list dialog and GPX files through the running app.
 * Results are checked mostly in overlays.gpx in the app's private folder, in the dialogs and
 * alerts shown, and in the notifications posted. start is overridden to clear FileProvider's
 * static cache before each app start and to pick up the chart view and its overlay tool. The
 * helpers tap, drag and touch then drive those views with raw MotionEvents. Positions come in
 * through fix. menu, pick, click and yes act on the latest dialog or alert and then run briefly so
 * the app can react.
 */
package com.elvevo.mm2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.regex.Pattern;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Marks, routes, tracks, the Overlays list and files (J6-J9). */
public class OverlaysTest extends AppTest {
	/**
	 * Three points 0.01° of latitude apart, about 1.11 km per leg.
	 */
	static final String ROUTE = "<gpx><rte><name>R</name><rtept lat=\"50.00\" lon=\"0\"/><rtept lat=\"50.01\" lon=\"0\"/>"
			+ "<rtept lat=\"50.02\" lon=\"0\"/></rte></gpx>";
	/**
	 * Set by start from the activity, so usable only after start.
	 */
	QuickChartView qcv;
	OverlayTool tool;

	@Override
	memorymap start() {
		try {   // FileProvider keeps the folders of the first test's app; each test has its own
			// Reaches the private static sCache map by reflection. If the field cannot be reached,
			// the test fails with an AssertionError.
			java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
			cache.setAccessible(true);
			((java.util.Map<?, ?>) cache.get(null)).clear();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		super.start();
		qcv = app.findViewById(R.id.qct);
		tool = qcv.overlay_tool;
		return app;
	}

	/**
	 * Sends the item straight to onOptionsItemSelected, without showing a menu.
	 */
	void menu(int id) { app.onOptionsItemSelected(new RoboMenuItem(id)); run(200); }
	static Dialog dlg() { return ShadowDialog.getLatestDialog(); }

	/** Starts the app, makes a mark from the menu and opens its edit dialog through the tool's menu. */
	DlgEditMark editNewMark() {
		start();
		menu(memorymap.MENU_MARK);
		// The tool's menu button shows an alert list, and Edit from it opens DlgEditMark.
		tool.findViewById(R.id.mark_menu).performClick();
		pick("Edit");
		return (DlgEditMark) dlg();
	}
	static AlertDialog alert() { return ShadowAlertDialog.getLatestAlertDialog(); }
	static String message() { return shadowOf(alert()).getMessage().toString(); }
	static void click(Dialog d, int id) { d.findViewById(id).performClick(); run(200); }
	static void yes() { alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); run(200); }
	/**
	 * Clicks every item whose text equals the given one. If none matches, nothing is clicked, but
	 * the 200 ms run still happens.
	 */
	static void pick(String item) {
		CharSequence[] items = shadowOf(alert()).getItems();
		for (int i = 0; i < items.length; i++)
			if (items[i].toString().equals(item)) shadowOf(alert()).clickOnItem(i);
		run(200);
	}
	static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Action codes are MotionEvent's: 0 down, 1 up and 2 move. Down time and event time are
		// both now.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}
	void tap(float x, float y) { touch(qcv, 0, x, y); touch(qcv, 1, x, y); run(100); }
	/**
	 * Down at 5,5 on the move icon, one move dx pixels right, then up at the same place.
	 */
	void drag(float dx) { touch(tool.move_icon, 0, 5, 5); touch(tool.move_icon, 2, 5 + dx, 5); touch(tool.move_icon, 1, 5 + dx, 5); run(100); }
	static String gpx() throws Exception { return read(JNIUtils.app_private_dir + "/overlays.gpx"); }
	static String read(String p) throws Exception { return new String(Files.readAllBytes(new File(p).toPath()), "UTF-8"); }
	/**
	 * Writes the text to a file in the temp cache dir and returns its path, for open commands and
	 * intents.
	 */
	static String file(String name, String text) throws Exception {
		File f = new File(JNIUtils.temp_cache_dir, name);
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f.getPath();
	}
	/**
	 * Pushes a fix stamped with ms, then runs 1100 ms before any check.
	 */
	static void fix(double lat, double lon, long ms) { CLocationStuff.updatePosition(lat, lon, ms, 0, 0, 0, 5, true); run(1100); }
	static String notification() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Text of the last notification posted. The test fails if none exists.
		return shadowOf(shadowOf(nm).getAllNotifications().get(shadowOf(nm).getAllNotifications().size() - 1)).getContentText().toString();
	}
	/** The Overlays list on the given tab. */
	DlgOverlayList list(int tab) {
		menu(memorymap.MENU_OVERLAYS);
		DlgOverlayList l = (DlgOverlayList) dlg();
		((TabHost) l.findViewById(R.id.tabhost)).setCurrentTab(tab);
		run(100);
		return l;
	}
	static ListView rows(Dialog d) { return (ListView) ((TabHost) d.findViewById(R.id.tabhost)).getCurrentView(); }
	static View row(ListView lv, int i) { return lv.getAdapter().getView(i, null, lv); }
	/**
	 * All texts on the data screen joined with |, for contains checks.
	 */
	String dataScreen() { return String.join("|", texts(app.findViewById(R.id.datascreenlayout))); }

	@Test
	public void markFromMenuMovesSelectsDeletesAndCameraKeyMakesOne() throws Exception {
		start();
		// MENU_MARK makes Mark 1, shows the tool and shows the done button.
		menu(memorymap.MENU_MARK);
		assertEquals(View.VISIBLE, tool.parent_abs_layout.getVisibility());
		assertTrue(memorymap.doneButtonIsShown);
		String before = tool.mark_info.getText().toString();
		assertTrue(before.startsWith("Mark 1\n"));
		// Dragging moves the mark, which changes its info text, and the mark is saved.
		drag(30);
		assertNotEquals(before, tool.mark_info.getText().toString());
		assertTrue(gpx().contains("<name>Mark 1</name>"));
		app.findViewById(R.id.doneButton).performClick();
		assertEquals(View.INVISIBLE, tool.parent_abs_layout.getVisibility());
		assertFalse(memorymap.doneButtonIsShown);
		// Tapping 30 px right of centre, where the drag left the mark, selects it again.
		tap(qcv.getWidth() / 2f + 30, qcv.getHeight() / 2f);
		assertEquals(View.VISIBLE, tool.parent_abs_layout.getVisibility());
		tool.findViewById(R.id.mark_menu).performClick();
		pick("Delete");
		assertFalse(gpx().contains("<wpt"));
		assertEquals(View.INVISIBLE, tool.parent_abs_layout.getVisibility());
		// The camera key makes a new mark, again named Mark 1 now that none remain.
		app.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA, 1));
		run(100);
		assertTrue(gpx().contains("<name>Mark 1</name>"));
	}

	@Test
	public void editMarkSavesFieldsIconEmailAndAlarmZoneNotifies() throws Exception {
		DlgEditMark d = editNewMark();
		assertEquals("Mark 1", d.name.getText().toString());
		assertTrue(d.position.getText().toString().matches("[0-9.]+N [0-9.]+W"));
		// & and angle brackets check XML escaping in the saved name.
		d.name.setText("Quay & <B>");
		d.notes.setText("n1");
		d.category.setText("Moorings");
		d.link.setText("http://example.org/q");
		// 50N 4W is saved with seven decimals and a negative longitude for west.
		d.position.setText("50.00000N 4.00000W");
		click(d, R.id.enable_alarm);
		assertEquals(View.VISIBLE, d.findViewById(R.id.alarm_inner_group).getVisibility());
		d.alarm_zone_inner.setText("100");
		click(d, R.id.icon);
		DlgMarkIcon ic = (DlgMarkIcon) dlg();
		// Spinner position 2 with swatch col14 must give a preview whose pixels are all
		// transparent or 0x00C000, with at least one opaque.
		ic.m_spinner.setSelection(2);
		run(100);
		click(ic, R.id.col14);
		Bitmap b = ((BitmapDrawable) ic.m_preview.getDrawable()).getBitmap();
		int[] px = new int[b.getWidth() * b.getHeight()];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		assertTrue(java.util.Arrays.stream(px).allMatch(c -> c >>> 24 == 0 || (c & 0xFFFFFF) == 0x00C000));
		assertTrue(java.util.Arrays.stream(px).anyMatch(c -> c == 0xFF00C000));
		// make_default carries the icon over to new marks. The second MENU_MARK below must
		// therefore also save mark_flag, giving two.
		ic.make_default.setChecked(true);
		click(ic, R.id.ok);
		click(d, R.id.email);
		Intent sent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, sent.getAction());
		// The chooser wraps a send Intent whose stream is a content URI from the app's
		// FileProvider.
		Uri u = ((Intent) sent.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("com.elvevo.mm2.fileprovider", u.getAuthority());
		click(d, R.id.ok);
		String g = gpx();
		// -16728064 is 0xFF00C000 read as a signed int.
		for (String s : new String[] {"lat=\"50.0000000\" lon=\"-4.0000000\"", "<name>Quay &amp; &lt;B&gt;</name>", "<desc>n1</desc>",
				"<type>Moorings</type>", "<sym>mark_flag</sym>", "<color>-16728064</color>", "<alarm_on>1</alarm_on><alarm_inner>100</alarm_inner>",
				"<link>http://example.org/q</link>"})
			assertTrue(s + " in " + g, g.contains(s));
		// 0.0005° of latitude is about 56 m, inside the 100 m zone set above.
		fix(50.0005, -4.0, System.currentTimeMillis());
		assertEquals("Entered the alarm zone of Quay & <B>", notification());
		menu(memorymap.MENU_MARK);
		// Limit -1 keeps trailing empty parts, so parts minus one counts every occurrence.
		assertEquals(2, gpx().split("<sym>mark_flag</sym>", -1).length - 1);
	}

	@Test
	public void lockedMarkRefusesToMoveUntilUnlocked() throws Exception {
		DlgEditMark d = editNewMark();
		d.locked.setChecked(true);
		click(d, R.id.ok);
		tap(qcv.getWidth() / 2f, qcv.getHeight() / 2f);
		String before = tool.mark_info.getText().toString(), saved = gpx();
		// Moving the tool directly leaves a locked mark where it was.
		tool.MoveToolBy(40, 0);
		assertEquals(before, tool.mark_info.getText().toString());
		// Pressing the move icon asks to unlock. yes then allows the drag, which is saved.
		touch(tool.move_icon, 0, 5, 5);
		run(100);
		assertTrue(message().contains("is locked"));
		yes();
		drag(40);
		assertNotEquals(before, tool.mark_info.getText().toString());
		assertNotEquals(saved, gpx());
	}

	@Test
	public void newRouteByTapsEditColourDrawnInStyle() throws Exception {
		start();
		// Tab 1 holds routes. New Route closes the list so that taps on the chart add points.
		DlgOverlayList l = list(1);
		click(l, R.id.menu);
		pick("New Route");
		assertFalse(l.isShowing());
		for (int x : new int[] {100, 300})
			tap(x, 100);
		app.findViewById(R.id.doneButton).performClick();
		assertEquals(2, gpx().split("<rtept").length - 1);
		row(rows(list(1)), 0).performClick();
		run(100);
		DlgEditRoute r = (DlgEditRoute) dlg();
		assertTrue(r.distance.getText().toString().endsWith(", 2 points"));
		click(r, R.id.color);
		DlgLineProps lp = (DlgLineProps) dlg();
		// New routes start blue, #0000FF.
		assertEquals("#0000FF", lp.selected_color);
		lp.selected_color = "#00FF00";
		lp.thickness = 6;
		lp.line_style = 1;
		click(lp, R.id.ok);
		click(r, R.id.ok);
		// #00FF00 is stored as signed ARGB -16711936, i.e. 0xFF00FF00.
		assertTrue(gpx().contains("<color>-16711936</color><width>6</width><style>1</style>"));
		Bitmap b = Bitmap.createBitmap(qcv.getWidth(), qcv.getHeight(), Bitmap.Config.ARGB_8888);
		qcv.draw(new Canvas(b));
		int green = 0;
		// Counts pure green pixels along y 100 across the 180 columns between the tapped points.
		// Style 1 must leave gaps, so the count must fall between 60 and 175.
		for (int x = 110; x < 290; x++)
			if (b.getPixel(x, 100) == 0xFF00FF00) green++;
		assertTrue(green > 60 && green < 175);   // dashed
	}

	@Test
	public void followRouteFromNearerEndReversesAtTheEnd() throws Exception {
		start();
		qcv.onActivityCommand("open", file("r.gpx", ROUTE));
		// A fix at 50.02 before following makes that end the nearer one, so the route is followed
		// from it.
		fix(50.02, 0, 1000);
		row(rows(list(1)), 0).performClick();
		run(100);
		click(dlg(), R.id.follow_route);
		fix(50.02, 0, 2000);
		// One leg, 0.01° of latitude, is expected on the data screen both here and after arriving
		// at 50.00, when the route has been reversed.
		assertTrue(dataScreen().contains("1.11 km"));
		fix(50.01, 0, 3000);
		fix(50.00, 0, 4000);
		assertEquals("Arrived at the end of R", notification());
		assertTrue(dataScreen().contains("1.11 km"));
		row(rows(list(1)), 0).performClick();
		run(100);
		// After cancelling, the next fix no longer shows the leg distance.
		click(dlg(), R.id.cancel_navigation);
		fix(50.00, 0, 5000);
		assertFalse(dataScreen().contains("1.11 km"));
	}

	@Test
	public void trackRecordsFromGpsSettingsWithStatsStopAndResume() throws Exception {
		start();
		controller.pause().resume();   // a pause before recording saves that no track records
		menu(memorymap.MENU_SETTINGS);
		pick("GPS");
		DlgGPSSettings s = (DlgGPSSettings) dlg();
		s.recording.setChecked(true);
		click(s, R.id.ok);
		// Fix times are t plus the second column in seconds. The track runs 0.0006° north, about
		// 67 m, over 130 s. The 22 m steps taken in 10 s give the 8.0 km/h maximum. The 100 s step
		// is left out of moving time, leaving 30 s and about 44.5 m, or 5.3 km/h.
		long t = 1_600_000_000_000L;
		double[][] pts = {{50, 0}, {50.00005, 10}, {50.0002, 20}, {50.0004, 120}, {50.0006, 130}};
		for (int i = 0; i < pts.length; i++) {
			if (i == 3) {   // Android ends the paused app's process without onDestroy; the next start records on
				controller.pause().stop();
				newProcess();
				start();
			}
			fix(pts[i][0], 0, t + (long) pts[i][1] * 1000);
		}
		row(rows(list(2)), 0).performClick();
		run(100);
		DlgEditTrack d = (DlgEditTrack) dlg();
		assertEquals("67 m|0:02:10|0:00:30|5.3 km/h|8.0 km/h", String.join("|", d.distance.getText(), d.elapsed.getText(),
				d.moving.getText(), d.average.getText(), d.max.getText()));
		click(d, R.id.stop_recording);
		fix(50.001, 0, t + 200_000);
		click(d, R.id.resume_recording);
		fix(50.002, 0, t + 300_000);
		click(d, R.id.ok);
		assertEquals(5, gpx().split("<trkpt").length - 1);
	}

	@Test
	public void overlayListTabsCountsAisRowAndMenuDeleteAll() throws Exception {
		start();
		qcv.onActivityCommand("open", file("a.gpx", "<gpx><wpt lat=\"50\" lon=\"-4\"><name>M1</name></wpt><wpt lat=\"50.1\" lon=\"-4\"/>"
				+ "<trk><name>T</name><trkseg><trkpt lat=\"50\" lon=\"-4\"/></trkseg></trk></gpx>"));
		// Two marks and a track make three items.
		assertEquals("3 items loaded from a.gpx", message());
		DlgOverlayList.selected_tab = 3;   // AIS was chosen last, and no AIS target is known now
		menu(memorymap.MENU_OVERLAYS);
		// With no AIS target, the list opens on the marks, two rows.
		assertEquals(2, rows(dlg()).getAdapter().getCount());
		click(dlg(), R.id.close);
		CLocationStuff.onNMEA("!AIVDM,1,1,,A,11mg=5@01TOed80LWJt72?v00000,0*2E");
		DlgOverlayList l = list(0);
		TabHost host = l.findViewById(R.id.tabhost);
		host.setCurrentTab(3);
		// AIS is tab 3, with tag "a".
		assertEquals("a", host.getCurrentTabTag());
		// Two marks, no routes, one track and the single AIS target just received.
		int[] counts = {2, 0, 1, 1};
		for (int tab = 0; tab < 4; tab++) {
			host.setCurrentTab(tab);
			run(100);
			assertEquals(counts[tab], rows(l).getAdapter().getCount());
		}
		View r = row(rows(l), 0);
		assertEquals("MMSI 123456789", ((TextView) r.findViewById(R.id.text)).getText().toString());
		r.performClick();
		run(100);
		assertTrue(message().contains("MMSI: 123456789\nSpeed: 10.0 kn\nCourse: 180°\nCPA: "));
		host.setCurrentTab(0);
		assertEquals("Mark 2", ((TextView) row(rows(l), 1).findViewById(R.id.text)).getText().toString());
		// The menu key opens the list's own menu. Delete All in tab clears only the marks, and the
		// track stays.
		l.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		pick("Delete All in tab");
		yes();
		assertEquals(0, rows(l).getAdapter().getCount());
		assertFalse(gpx().contains("<wpt"));
		click(l, R.id.close);
		assertEquals(1, rows(list(2)).getAdapter().getCount());
	}

	@Test
	public void fileDialogSavesLoadsExportsEmailsDeletesAndOpensFromDevice() throws Exception {
		start();
		menu(memorymap.MENU_MARK);
		list(0).findViewById(R.id.menu).performClick();
		pick("Save File");
		Dialog f = dlg();
		((TextView) f.findViewById(R.id.savename)).setText("trip");
		click(f, R.id.saveButton);
		assertTrue(read(JNIUtils.app_private_dir + "/gpx/trip.gpx").contains("<name>Mark 1</name>"));
		list(0).findViewById(R.id.menu).performClick();
		pick("Load File");
		f = dlg();
		ListView lv = f.findViewById(R.id.listView);
		// The first row opens a file from the device, so trip.gpx is row 1.
		assertEquals("From device…", ((TextView) row(lv, 0).findViewById(R.id.text)).getText().toString());
		row(lv, 1).findViewById(R.id.detail).performClick();
		pick("Export…");
		File out = new File(JNIUtils.temp_cache_dir, "exported.gpx");
		// The export picker is answered with a file URI in the temp cache, and the mark must be
		// written there.
		shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
		assertTrue(read(out.getPath()).contains("<name>Mark 1</name>"));
		row(lv, 1).findViewById(R.id.detail).performClick();
		pick("Email");
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());
		row(lv, 1).performClick();
		run(100);
		assertEquals("1 items loaded from trip.gpx", message());
		assertFalse(f.isShowing());
		// Loading trip.gpx adds its mark to the existing one, giving two.
		assertEquals(2, gpx().split("<wpt").length - 1);
		list(0).findViewById(R.id.menu).performClick();
		pick("Load File");
		lv = dlg().findViewById(R.id.listView);
		row(lv, 1).findViewById(R.id.detail).performClick();
		pick("Delete");
		assertFalse(new File(JNIUtils.app_private_dir + "/gpx/trip.gpx").exists());
		// After the delete, only the From device row remains.
		assertEquals(1, lv.getAdapter().getCount());
		row(lv, 0).performClick();
		Intent pickFile = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pickFile.getAction());
		// A file picked from the device is reported as loaded from opened_file.
		shadowOf(app).receiveResult(pickFile, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(file("r.gpx", ROUTE)))));
		run(100);
		assertEquals("1 items loaded from opened_file", message());
		assertEquals(3, gpx().split("<rtept").length - 1);
		list(0).findViewById(R.id.menu).performClick();
		pick("Load File");
		row(dlg().findViewById(R.id.listView), 0).performClick();
		// A content URI that cannot be read loads nothing, so the route point count stays at 3.
		shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://nowhere/r.gpx")));
		run(100);
		assertEquals("a copy that failed loads nothing", 3, gpx().split("<rtept").length - 1);
	}

	@Test
	public void openCommandIntentsMapFilesAndOverlaysKeptAcrossRestart() throws Exception {
		start();
		qcv.onActivityCommand("open", file("x.qct", "chart"));
		assertEquals("Map added: x.qct", message());
		assertEquals("chart", read(JNIUtils.download_memorymap_dir + "/x.qct"));
		Uri content = Uri.parse("content://docs/files/shared");
		// The shadow resolver serves ROUTE for this content URI. Its name in the message gets the
		// .gpx ending from the GPX mime type.
		shadowOf(app.getContentResolver()).registerInputStream(content, new ByteArrayInputStream(ROUTE.getBytes()));
		controller.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(content, "application/gpx+xml"));
		run(100);
		assertEquals("1 items loaded from shared.gpx", message());
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(file("w.gpx", "<gpx><wpt lat=\"1\" lon=\"2\"/></gpx>")))));
		run(100);
		assertEquals("1 items loaded from w.gpx", message());
		controller.pause().stop().destroy();
		// This Intent is used by the next start, as if the app had been launched to view v.gpx.
		launch = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(file("v.gpx", "<gpx><wpt lat=\"3\" lon=\"4\"/></gpx>"))));
		start();
		// Pause and resume must not open the launch file again, leaving w's and v's marks, two.
		controller.pause().resume();
		assertEquals(1, rows(list(1)).getAdapter().getCount());
		assertEquals("the launch file is opened once", 2, rows(list(0)).getAdapter().getCount());
	}

	@Test
	public void gpxRoundTripKeepsEverythingAndMalformedFilesChangeNothing() throws Exception {
		start();
		String trk = "<trk><name>T &amp; &lt;1&gt;</name><desc>d</desc><extensions><color>-256</color><width>5</width><style>2</style>"
				+ "<alpha>128</alpha><visible>0</visible><locked>1</locked></extensions><trkseg>"
				+ "<trkpt lat=\"50.1234567\" lon=\"-4.7654321\"><ele>12.5</ele><time>2020-01-02T03:04:05Z</time></trkpt></trkseg></trk>";
		qcv.onActivityCommand("open", file("t.gpx", "<?xml version=\"1.0\"?>\n<gpx><!-- c -->" + trk + "</gpx>"));
		String g = gpx();
		for (String s : new String[] {"<name>T &amp; &lt;1&gt;</name><desc>d</desc>", "<color>-256</color><width>5</width><style>2</style><alpha>128</alpha>",
				"<visible>0</visible><locked>1</locked>", "lat=\"50.1234567\" lon=\"-4.7654321\"><ele>12.5</ele><time>2020-01-02T03:04:05Z</time>"})
			assertTrue(s + " in " + g, g.contains(s));
		qcv.onActivityCommand("open", file("again.gpx", g));
		// The reloaded file adds an identical trk block, so splitting on that block yields three
		// parts around two copies.
		assertEquals(3, gpx().split(Pattern.quote(g.substring(g.indexOf("<trk>"), g.indexOf("</trk>"))), -1).length);
		// An unclosed tag, a broken attribute quote and a non-GPX root each give the same message.
		for (String bad : new String[] {"<gpx><wpt lat=\"1\" lon=\"2\"><name>x</wpt></gpx>", "<gpx><wpt lat=\"1></gpx>", "<kml></kml>"}) {
			qcv.onActivityCommand("open", file("bad.gpx", bad));
			assertEquals("bad.gpx is not a valid GPX file", message());
		}
		qcv.onActivityCommand("open", file("bad.txt", "hello"));
		assertEquals("Cannot open bad.txt", message());
		// The failed opens added no marks. The tracks are the first file's and its reloaded copy.
		assertEquals(0, rows(list(0)).getAdapter().getCount());
		assertEquals(2, rows(list(2)).getAdapter().getCount());
	}
}
