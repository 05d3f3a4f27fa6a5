/*
 * Checks the map view, GPS, TCP and Bluetooth position sources, AIS alarms and the Settings
 * dialogs through the running activity. start() also fetches the map view into qcv, and saved()
 * pauses the activity so it writes settings.txt, reads the file, then resumes. nmea adds an NMEA
 * checksum and line end, and ais builds an armoured position report on top of it. The source tests
 * feed these sentences to the app and read the resulting centre back through saved(). settings
 * opens a Settings submenu entry by index, and click presses a dialog button and idles.
 */
package com.elvevo.mm2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.UUID;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

/** The map view, position sources and the Settings dialogs (J2-J5, J15, J17). */
public class MapAndSettingsTest extends AppTest {
	QuickChartView qcv;

	@Override
	memorymap start() {
		// qcv can only be found once super.start() has created the activity.
		super.start();
		qcv = app.findViewById(R.id.qct);
		return app;
	}

	/** The view's centre and scale as the app saves them when it pauses. */
	Properties saved() throws Exception {
		controller.pause();
		Properties p = new Properties();
		// The file path comes from JNIUtils.app_private_dir, so it is only valid after the app has
		// started.
		try (FileInputStream in = new FileInputStream(JNIUtils.app_private_dir + "/settings.txt")) {
			p.load(in);
		}
		controller.resume();
		return p;
	}

	double saved(String key) throws Exception {
		// A key missing from settings.txt makes parseDouble throw NullPointerException.
		return Double.parseDouble(saved().getProperty(key));
	}

	/** An NMEA sentence with its checksum. */
	static String nmea(String body) {
		int sum = 0;
		// The checksum is the XOR of every character after the leading $ or !; for "$AB" it is
		// 0x41 ^ 0x42 = 0x03, giving "$AB*03\r\n".
		for (char c : body.substring(1).toCharArray())
			sum ^= c;
		return String.format("%s*%02X\r\n", body, sum);
	}

	/** An AIS position report of class A (type 1), armoured as !AIVDM. */
	static String ais(int mmsi, double lat, double lon, double sog, double cog) {
		// Pairs of value and bit width, 168 bits in all, so the payload below is exactly 28
		// six-bit characters; lat and lon are in 1/600000 degree units, and negative values keep
		// their two's complement low bits through the arithmetic shift.
		long[][] fields = {{1, 6}, {0, 2}, {mmsi, 30}, {0, 4}, {0, 8}, {Math.round(sog * 10), 10}, {0, 1},
				{Math.round(lon * 600000), 28}, {Math.round(lat * 600000), 27}, {Math.round(cog * 10), 12}, {511, 9}, {0, 6}, {0, 25}};
		StringBuilder bits = new StringBuilder();
		for (long[] f : fields)
			for (int b = (int) f[1] - 1; b >= 0; b--)
				bits.append((f[0] >> b) & 1);
		StringBuilder payload = new StringBuilder();
		for (int i = 0; i < bits.length(); i += 6) {
			int v = Integer.parseInt(bits.substring(i, i + 6), 2);
			// Six-bit values 0-39 map to '0'..'W' (0 → '0', 39 → 'W') and 40-63 to '`'..'w' (40 →
			// '`', 63 → 'w').
			payload.append((char) (v < 40 ? v + 48 : v + 56));
		}
		return nmea("!AIVDM,1,1,,A," + payload + ",0");
	}

	void touch(int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		qcv.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	void settings(int item) {
		app.onOptionsItemSelected(new RoboMenuItem(memorymap.MENU_SETTINGS));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		run(200);
	}

	static void click(Dialog d, int id) {
		d.findViewById(id).performClick();
		run(200);
	}

	String status() {
		TextView s = app.findViewById(R.id.statusMessage);
		// null stands for a hidden status line, so tests can assert that a message went away.
		return s.getVisibility() == View.VISIBLE ? s.getText().toString() : null;
	}

	@Test
	public void panMovesTheCentreAndZoomButtonsHalveTheScale() throws Exception {
		start();
		double lon = saved("lon"), mpp = saved("mpp");
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		touch(MotionEvent.ACTION_MOVE, 140, 100);
		touch(MotionEvent.ACTION_MOVE, 200, 100);
		touch(MotionEvent.ACTION_UP, 200, 100);
		// The drag moves 100 px right, and the centre moves west by that arc: 100 × mpp metres
		// divided by 6378137, then times 180/π for degrees.
		assertEquals(lon - 100 * mpp / 6378137.0 * 180 / Math.PI, saved("lon"), 1e-6);
		((android.view.ViewGroup) app.findViewById(R.id.zoomControls)).getChildAt(1).performClick();
		run(1000);
		// The 1 s run lets the zoom finish before the scale is saved.
		assertEquals(mpp / 2, saved("mpp"), mpp * 1e-6);
		app.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, 1));
		// The expected value is twice the starting mpp, not twice the halved one.
		assertEquals(mpp * 2, saved("mpp"), mpp * 1e-6);
	}

	@Test
	public void gpsLockWaitsForAFixThenFollowsIt() throws Exception {
		start();
		app.onOptionsItemSelected(new RoboMenuItem(memorymap.MENU_LOCATE));
		assertNotNull(status());
		app.onOptionsItemSelected(new RoboMenuItem(memorymap.MENU_LOCATE));
		// The second MENU_LOCATE toggles following off and hides the status; the third starts
		// waiting again.
		assertEquals("following ended", null, status());
		app.onOptionsItemSelected(new RoboMenuItem(memorymap.MENU_LOCATE));
		assertNotNull(status());
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(60.1);
		l.setLongitude(24.9);
		l.setAltitude(10);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(l);
		run(200);
		assertEquals(null, status());
		assertEquals(60.1, saved("lat"), 1e-6);
		assertEquals(24.9, saved("lon"), 1e-6);
	}

	@Test
	public void networkSourceReadsNmeaLinesOverTcp() throws Exception {
		start();
		// Port 0 gives a free ephemeral port on loopback only, with a backlog of one.
		try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			app.onOptionsItemSelected(new RoboMenuItem(memorymap.MENU_LOCATE));
			settings(1);
			Dialog gps = ShadowDialog.getLatestDialog();
			click(gps, R.id.connection);
			// Item 2 of the connection choice opens the dialog with IP address and port fields.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
			run(200);
			Dialog tcp = ShadowDialog.getLatestDialog();
			((TextView) tcp.findViewById(R.id.ip_address)).setText("127.0.0.1");
			((TextView) tcp.findViewById(R.id.port)).setText("" + server.getLocalPort());
			click(tcp, R.id.connect);
			// accept returns once the app, started by the connect click above, has opened its
			// socket.
			try (Socket s = server.accept(); OutputStream out = s.getOutputStream()) {
				// a bad checksum is dropped; a line split in two is joined
				out.write(nmea("$GPGGA,120000,1000.000,N,01000.000,E,1,08,0.9,545.4,M,46.9,M,,").replace("*", "*0").getBytes());
				// The RMC fix is 48 + 7.038/60 = 48.1173 N and 11 + 31/60 = 11.5167 E; the
				// trailing "$GPGGA,1235" is an unfinished line.
				out.write((nmea("$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W") + "$GPGGA,1235").getBytes());
				out.flush();
				run(500);
				assertEquals(48.1173, saved("lat"), 1e-4);
				assertEquals(11.5167, saved("lon"), 1e-4);
				// substring(11) drops the 11 characters "$GPGGA,1235" already sent, so joined they
				// form one whole GGA with S and W.
				out.write(nmea("$GPGGA,123519,4807.038,S,01131.000,W,1,08,0.9,545.4,M,46.9,M,,").substring(11).getBytes());
				out.flush();
				run(500);
				assertEquals(-48.1173, saved("lat"), 1e-4);
				out.write(nmea("$HCHDG,100.0,2.0,E,3.0,W").getBytes());
				out.flush();
				run(500);
				settings(5);
				// The expected 099 is the heading 100 plus 2 minus 3.
				assertEquals("099", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.live_heading)).getText().toString());
			}
		}
	}

	@Test
	public void bluetoothSourceJoinsBytesIntoNmeaLines() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice gpsDevice = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(gpsDevice).setName("Puck GPS");
		// The bonded device is set up before start() so the app's device list can include it.
		shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(gpsDevice)));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		start();
		settings(1);
		click(ShadowDialog.getLatestDialog(), R.id.connection);
		// Item 1 of the connection choice lists bonded Bluetooth devices.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		run(200);
		AlertDialog devices = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Puck GPS", devices.getListView().getAdapter().getItem(0).toString());
		// the host hands every caller the same serial-port socket
		BluetoothSocket socket = gpsDevice.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		shadowOf(devices).clickOnItem(0);
		OutputStream feed = shadowOf(socket).getInputStreamFeeder();
		String rmc = nmea("$GPRMC,123519,A,5130.000,N,00007.200,W,000.0,000.0,230394,003.1,W");
		// The sentence arrives in two writes split at 20 characters, so the reader must join them
		// into one line.
		feed.write(rmc.substring(0, 20).getBytes());
		feed.write(rmc.substring(20).getBytes());
		// Twenty rounds of a real 50 ms sleep and 100 ms of looper time give about a second of
		// wall time and two seconds of looper time before reading.
		for (int t = 0; t < 20; t++) {
			Thread.sleep(50);
			run(100);
		}
		assertEquals(51.5, saved("lat"), 1e-6);
		// 5130.000 N is 51 + 30/60 = 51.5, and 00007.200 W is 7.2/60 = 0.12, negated for west.
		assertEquals(-0.12, saved("lon"), 1e-6);
	}

	@Test
	public void aisTargetInsideTheCpaLimitNotifies() throws Exception {
		start();
		settings(3);
		Dialog ais = ShadowDialog.getLatestDialog();
		((CompoundButton) ais.findViewById(R.id.alarm_beep)).setChecked(true);
		click(ais, R.id.ok);
		// The target is reported 0.02° of latitude, 1.2 nautical miles, north of this position on
		// the same longitude, heading 180 at 10, so it closes head on.
		CLocationStuff.updatePosition(47.58, -122.35, System.currentTimeMillis(), 0, 0, 0, 5, true);
		// trim drops the CRLF that nmea appends, since onNMEA takes a single sentence.
		CLocationStuff.onNMEA(ais(123456789, 47.60, -122.35, 10, 180).trim());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		assertEquals("AIS alarm", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentTitle().toString());
	}

	@Test
	public void generalSettingsRoundTripAndReset() throws Exception {
		start();
		settings(0);
		Dialog d = ShadowDialog.getLatestDialog();
		CompoundButton bar = d.findViewById(R.id.show_scale_bar);
		assertTrue(bar.isChecked());
		bar.setChecked(false);
		click(d, R.id.ok);
		run(200);
		assertEquals(View.GONE, app.findViewById(R.id.scale_bar).getVisibility());
		settings(0);
		d = ShadowDialog.getLatestDialog();
		bar = d.findViewById(R.id.show_scale_bar);
		assertFalse(bar.isChecked());
		click(d, R.id.reset);
		// Reset changes the open dialog's checkbox back to checked; the saved value stays 0
		// because the dialog is then closed, not confirmed.
		assertTrue(bar.isChecked());
		click(d, R.id.close);
		settings(5);   // Course Axis opened and closed untouched sets no axis
		click(ShadowDialog.getLatestDialog(), R.id.close);
		Properties p = saved();
		assertEquals("0", p.getProperty("show_scale_bar"));
		// The property is expected to be absent, not 0.
		assertEquals(null, p.getProperty("axis_on"));
	}

	@Test
	public void startTimerEndNotifiesAndSwitchesLayout() throws Exception {
		start();
		settings(4);
		Dialog d = ShadowDialog.getLatestDialog();
		((TextView) d.findViewById(R.id.minutes)).setText("0");
		click(d, R.id.start_countdown);
		run(1200);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Start Timer", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentTitle().toString());
		assertTrue(texts(app.findViewById(R.id.datascreenlayout)).contains("Speed"));
	}

	@Test
	public void backgroundRecordingRunsWhilePausedUntilTheBatteryIsLow() throws Exception {
		start();
		settings(1);
		Dialog d = ShadowDialog.getLatestDialog();
		((CompoundButton) d.findViewById(R.id.record_in_background)).setChecked(true);
		((CompoundButton) d.findViewById(R.id.record)).setChecked(true);
		click(d, R.id.ok);
		controller.pause();
		Intent started;
		// Started services are taken in order until Background appears, skipping any others the
		// activity started before it.
		do started = shadowOf(app).getNextStartedService();
		while (!started.getComponent().getClassName().equals(Background.class.getName()));
		// The flag is set by hand, so the resume below takes the path for a running service and is
		// expected to ask it to shut down.
		Background.service_active = true;
		controller.resume();
		assertEquals(Intent.ACTION_SHUTDOWN, shadowOf(app).getNextStartedService().getAction());
		app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		run(100);
		assertFalse("a charger says nothing of the battery level", PowerManagement.battery_is_low);
		// A level of 5 on a scale of 100 is 5 %, which the test expects to count as low and to
		// stop recording again.
		Intent low = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 5).putExtra(BatteryManager.EXTRA_SCALE, 100);
		app.sendBroadcast(low);
		run(100);
		assertTrue(PowerManagement.battery_is_low);
		assertEquals(Intent.ACTION_SHUTDOWN, shadowOf(app).getNextStartedService().getAction());
	}
}
