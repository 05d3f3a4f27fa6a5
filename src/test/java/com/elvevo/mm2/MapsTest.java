/*
 * Drives the maps list, map details, downloads, licence activation, sign-in and MapPackService
 * against a small HttpServer on 127.0.0.1. Each test calls store, which starts that server and
 * writes settings.txt so the app's store_host points at it. The test may then add paths to files,
 * seeds device maps with deviceMaps, starts the app and works the dialogs through top, shown,
 * find, click and tap. The handler reads files, cut and slow on every request, so a test can
 * change them after store to add content, make ranged reads fail or delay answers. stopStore shuts
 * the server down after each test.
 */
package com.elvevo.mm2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The maps list, downloads, licences, accounts and MapPackService, against a store on 127.0.0.1. */
public class MapsTest extends AppTest {
	/**
	 * Null until store runs, which is why stopStore checks it before stopping.
	 */
	HttpServer server;
	/**
	 * Request path mapped to the body served. Any path not here gets 404, so a store path a test
	 * never adds is refused. Entries added after store still count, since the handler looks the
	 * path up per request.
	 */
	Map<String, byte[]> files = new HashMap<>();
	/**
	 * With the default no offset reaches it. With 65536, a Range request starting before byte
	 * 65536 gets 206 and one starting at 65536 or later gets 503 with no body.
	 */
	int cut = Integer.MAX_VALUE;                 // ranges starting here or later fail
	int slow;                                    // ms the store waits before it answers
	/**
	 * host:port of the running server, as written into settings.txt and used to build the URLs the
	 * tests expect.
	 */
	String host;

	/** Serves files (with HEAD and byte ranges; .gpx without a length) and points store_host at it. */
	void store(String catalogue) throws Exception {
		files.put("/DMS/catalogue.txt", catalogue.getBytes(StandardCharsets.UTF_8));
		// Port 0 lets the system pick a free port, which is read back into host once the server
		// has started.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			try {
				// Each request first waits slow ms. An interrupt during the wait returns without
				// sending any response.
				Thread.sleep(slow);
			} catch (InterruptedException e) {
				return;
			}
			byte[] b = files.get(ex.getRequestURI().getPath());
			String range = ex.getRequestHeaders().getFirst("Range");
			// Defaults are the whole body with 200, or 404 with an empty range when the path is
			// unknown.
			int from = 0, to = b == null ? 0 : b.length, code = b == null ? 404 : 200;
			if (b != null && range != null) {
				// The header is read as bytes=FROM-TO, and substring(6) drops the "bytes=" prefix.
				// TO is inclusive, so to becomes TO+1 capped at the body length. For example,
				// bytes=0-9 on a 5-byte body gives from 0 and to 5.
				String[] r = range.substring(6).split("-");
				from = Integer.parseInt(r[0]);
				to = Math.min(to, Integer.parseInt(r[1]) + 1);
				// Only ranged requests can fail this way. Unranged ones keep 200 however large the
				// file.
				code = from >= cut ? 503 : 206;
			}
			// For .gpx paths the length passed to sendResponseHeaders is 0, which makes the JDK
			// server send the body chunked. HEAD also omits Content-Length for them.
			boolean chunked = ex.getRequestURI().getPath().endsWith(".gpx");
			if (ex.getRequestMethod().equals("HEAD")) {
				// HEAD reports the full body length, not the range size. The -1 means no body
				// follows.
				if (b != null && !chunked) ex.getResponseHeaders().set("Content-Length", "" + b.length);
				ex.sendResponseHeaders(code, -1);
			} else {
				// Error codes send no body (-1). Otherwise the fixed length is the range size, to
				// - from.
				ex.sendResponseHeaders(code, code >= 400 ? -1 : chunked ? 0 : to - from);
				if (code < 400) try (OutputStream o = ex.getResponseBody()) { o.write(b, from, to - from); }
			}
			ex.close();
		});
		server.start();
		host = "127.0.0.1:" + server.getAddress().getPort();
		// Overwrites settings.txt with only store_host, so an app started after this call reaches
		// the local server.
		write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "settings.txt"), "store_host=" + host + "\n");
	}

	@After
	public void stopStore() {
		if (server != null) server.stop(0);
	}

	static File mapsDir() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Memory-Map");
	}
	static void write(File f, String text) throws Exception {
		// Creates missing parent folders so tests can write straight into fresh directories.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
	static String read(File f) throws Exception {
		// A missing file reads as the empty string, so contains checks on it fail as assertions
		// instead of throwing.
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
	}
	/** Maps on the device before the app starts: id.qct files and their maps.txt lines. */
	static void deviceMaps(String... lines) throws Exception {
		StringBuilder txt = new StringBuilder();
		for (String l : lines) {
			// The id is the text before the first tab. Each id gets an id.qct file whose content
			// is the word map.
			write(new File(mapsDir(), l.split("\t")[0] + ".qct"), "map");
			txt.append(l).append('\n');
		}
		// maps.txt is replaced and holds exactly the given lines, each ended by a newline.
		write(new File(mapsDir(), "maps.txt"), txt.toString());
	}

	static Dialog top() {
		return ShadowDialog.getLatestDialog();
	}
	static List<String> shown(Dialog d) {
		// Texts of the whole dialog window, from its decor view down.
		return texts(d.getWindow().getDecorView());
	}
	static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}
	/** Clicks the clickable row holding the text. */
	static void click(Dialog d, String text) {
		// If the text is absent, find gives null and the test fails with a NullPointerException.
		// The loop climbs to the first ancestor with a click listener, since the row rather than
		// its label handles the click.
		View v = find(d.getWindow().getDecorView(), text);
		while (!v.hasOnClickListeners()) v = (View) v.getParent();
		v.performClick();
		run(300);
	}
	static View find(View v, String text) {
		// Depth first with children in order: the first TextView whose whole text equals the
		// string wins, and the result is null if none matches.
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
		if (v instanceof android.view.ViewGroup)
			for (int k = 0; k < ((android.view.ViewGroup) v).getChildCount(); k++) {
				View f = find(((android.view.ViewGroup) v).getChildAt(k), text);
				if (f != null) return f;
			}
		return null;
	}
	static void tap(Dialog d, int id) {
		d.findViewById(id).performClick();
		run(600);
	}
	String openedUrl() {
		// Data URL of the next activity the application started. Each call consumes one started
		// Intent.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString();
	}
	void settingsItem(int item) {
		// Opens the settings menu, then clicks the item at that position in the list alert it
		// shows.
		shadowOf(app).clickMenuItem(memorymap.MENU_SETTINGS);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		run(300);
	}

	/**
	 * Each map line is tab-separated: id, name, folder, bounds, a number and paid or free. The
	 * second line ends in CRLF. The third has no tabs. The last has an x in its bounds, which the
	 * list test expects to be skipped.
	 */
	static final String CATALOGUE = "n1\tNorth Hills\tHills\t51,-1,52,1\t50000\tpaid\n"
			+ "s1\tSouth Coast\tCoast\t10,10,11,11\t25000\tfree\r\n"
			+ "a line that is no map\n"
			+ "b2\tBad Bounds\tHills\t52,x,53,1\t50000\tfree\n";

	@Test
	public void mapListFiltersDeviceAndStoreMapsAndKeepsFoldersOpen() throws Exception {
		store(CATALOGUE);
		deviceMaps("here\tHere Map\t\t51,-1,52,1\t25000\tfree", "far\tFar Map\t\t10,10,11,11\t25000\tfree");
		start();
		shadowOf(app).clickMenuItem(memorymap.MENU_MAPS);
		run(300);
		Dialog list = top();
		assertTrue(list instanceof DlgMapList);
		assertTrue(shown(list).contains("Here Map"));
		// The list opens filtered to the view, and Far Map's bounds at 10,10 do not hold it.
		assertFalse("at view keeps maps holding the centre", shown(list).contains("Far Map"));
		// everwhere lifts the location filter, so both device maps show.
		tap(list, R.id.everwhere);
		assertTrue(shown(list).containsAll(Arrays.asList("Here Map", "Far Map")));
		// dms switches to the store catalogue, grouped into folders named by the third field.
		tap(list, R.id.dms);
		assertTrue(shown(list).containsAll(Arrays.asList("Hills", "Coast")));
		click(list, "Hills");
		assertTrue(shown(list).contains("North Hills"));
		assertFalse("a line with bad bounds is skipped", shown(list).contains("Bad Bounds"));
		// Back at view, the Coast folder has no map around the view and disappears.
		tap(list, R.id.atview);
		assertFalse(shown(list).contains("Coast"));
		assertTrue("the open folder stays open", shown(list).contains("North Hills"));
		tap(list, R.id.everwhere);
		((SearchView) list.findViewById(R.id.search)).setQuery("coast", true);
		run(300);
		assertTrue(shown(list).contains("Coast"));
		assertFalse(shown(list).contains("Hills"));
	}

	@Test
	public void mapDetailsDownloadAWholeStoreMapThenDeleteIt() throws Exception {
		store(CATALOGUE);
		// 100000 bytes of value 7. 100000 / 1024 is about 97.7, shown rounded as 98 KB.
		byte[] pkg = new byte[100000];
		Arrays.fill(pkg, (byte) 7);
		files.put("/DMS/n1.mmpkg", pkg);
		start();
		shadowOf(app).clickMenuItem(memorymap.MENU_MAPS);
		run(300);
		Dialog list = top();
		tap(list, R.id.dms);
		click(list, "Hills");
		// The detail button sits in the same row as the name label, so it is found through the
		// label's parent.
		View row = find(list.getWindow().getDecorView(), "North Hills");
		((View) row.getParent()).findViewById(R.id.detail).performClick();
		run(300);
		Dialog details = top();
		assertTrue(details instanceof DlgMapDetails);
		assertEquals("Size: 98 KB", ((TextView) details.findViewById(R.id.mapsize)).getText().toString());
		assertTrue(((TextView) details.findViewById(R.id.details)).getText().toString().contains("Locked"));
		// bulk opens a choice dialog, and download_whole_map in it starts the download under a
		// DlgProgress.
		tap(details, R.id.bulk);
		tap(top(), R.id.download_whole_map);
		assertTrue(top() instanceof DlgProgress);
		run(2000);
		assertTrue(Arrays.equals(pkg, Files.readAllBytes(new File(mapsDir(), "n1.mmpkg").toPath())));
		// The catalogue line is copied into maps.txt unchanged, ending in a newline.
		assertTrue(read(new File(mapsDir(), "maps.txt")).contains("n1\tNorth Hills\tHills\t51,-1,52,1\t50000\tpaid\n"));
		tap(details, R.id.deletemap);
		assertTrue(message().contains("Delete North Hills"));
		// Confirms the delete in the alert. The package file must then be gone.
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		run(300);
		assertFalse(new File(mapsDir(), "n1.mmpkg").exists());
	}

	@Test
	public void fetchAndHttpIntentDownloadBlockByBlockOrImportGpx() throws Exception {
		store("");
		byte[] map = new byte[150000];
		// A fixed seed gives the same 150000 random bytes on every run.
		new java.util.Random(1).nextBytes(map);
		files.put("/files/big.qct", map);
		files.put("/files/marks.gpx", "<gpx><wpt lat=\"51.5\" lon=\"-0.1\"><name>Fetched Mark</name></wpt></gpx>".getBytes());
		start();
		QuickChartView qcv = app.findViewById(R.id.qct);
		// After 300 ms the download is expected to be still going, with a fraction strictly
		// between 0 and 1 and a time-remaining text.
		qcv.onActivityCommand("fetch", "http://" + host + "/files/big.qct");
		run(300);
		DlgProgress p = (DlgProgress) top();
		assertTrue(qcv.isLoading());
		assertTrue(p.progress_fraction > 0 && p.progress_fraction < 1);
		assertTrue(p.message.getText().toString().startsWith("Downloading big.qct"));
		assertTrue(p.time_remaining.getText().toString().endsWith("remaining"));
		run(1500);
		assertFalse(qcv.isLoading());
		assertTrue(Arrays.equals(map, Files.readAllBytes(new File(mapsDir(), "big.qct").toPath())));
		assertFalse("not from the store: not in maps.txt", read(new File(mapsDir(), "maps.txt")).contains("big"));
		// An http VIEW intent for a .gpx is loaded into overlays.gpx rather than saved among the
		// maps.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + host + "/files/marks.gpx")));
		run(1000);
		assertTrue(read(new File(JNIUtils.app_private_dir, "overlays.gpx")).contains("Fetched Mark"));
	}

	@Test
	public void downloadCutShortOrCancelledLeavesNoFile() throws Exception {
		store("");
		// Ranges from byte 65536 of this 200000-byte file get 503, so the download stops partway
		// and must leave no .part file.
		files.put("/files/cut.qct", new byte[200000]);
		cut = 65536;
		start();
		QuickChartView qcv = app.findViewById(R.id.qct);
		qcv.onActivityCommand("fetch", "http://" + host + "/files/cut.qct");
		run(1500);
		assertTrue(message().contains("cut short"));
		assertFalse(qcv.isLoading());
		assertFalse(new File(mapsDir(), "cut.qct.part").exists());
		// Restored so the second fetch could succeed. It is instead closed from its progress
		// dialog, and neither the file nor its .part may remain.
		cut = Integer.MAX_VALUE;
		qcv.onActivityCommand("fetch", "http://" + host + "/files/cut.qct");
		run(300);
		tap(top(), R.id.close);
		assertFalse(qcv.isLoading());
		assertFalse(new File(mapsDir(), "cut.qct").exists() || new File(mapsDir(), "cut.qct.part").exists());
	}

	@Test
	public void aBlockThatTimedOutDoesNotAnswerTheNextRequest() throws Exception {
		store("");
		files.put("/files/slow.qct", "first second".getBytes(StandardCharsets.UTF_8));
		// Every answer is held 6 s.
		slow = 6000;
		// The JWebServer here talks to the store's port directly, without going through the app.
		JWebServer web = new JWebServer("127.0.0.1", false, server.getAddress().getPort());
		// The first 6-byte range is expected to give up before the delayed answer arrives. The
		// second must also give null rather than receive that late answer to the first request.
		assertNull(web.OpenPartial("/files/slow.qct", 0, 6));
		assertNull("the first block's late stream", web.OpenPartial("/files/slow.qct", 6, 6));
	}

	@Test
	public void lockedMapShowsActivateAndTheLicenceServerRefuses() throws Exception {
		store("");
		// The locked map's bounds lie inside the wide free map's bounds.
		deviceMaps("lock\tLocked Map\tHills\t51.49,-0.145,51.51,-0.095\t50000\tpaid", "wide\tWide Area\tHills\t51,-1,52,1\t250000\tfree");
		start();
		run(1000);
		assertEquals(View.VISIBLE, app.findViewById(R.id.activate).getVisibility());
		// the current map's outline is drawn over the fill of the larger map around it
		QuickChartView qcv = app.findViewById(R.id.qct);
		Bitmap b = Bitmap.createBitmap(qcv.getWidth(), qcv.getHeight(), Bitmap.Config.ARGB_8888);
		qcv.draw(new Canvas(b));
		int edges = 0;
		// Scans one row, 20 px below the middle. A pixel counts as outline when red is under 0xC0
		// and blue is at least 11 below red, and two or more such pixels are required.
		for (int x = 0; x < b.getWidth(); x++) {
			int c = b.getPixel(x, b.getHeight() / 2 + 20);
			if (Color.red(c) < 0xC0 && Color.blue(c) < Color.red(c) - 10) edges++;
		}
		assertTrue(edges >= 2);
		app.findViewById(R.id.activate).performClick();
		run(300);
		Dialog q = top();
		assertTrue(q instanceof DlgQueryActivation);
		assertTrue(shown(q).contains("Locked Map"));
		// Activate is hidden in the query dialog. The store serves nothing but the catalogue, so
		// Demo is expected to be refused.
		assertEquals(View.GONE, q.findViewById(R.id.Activate).getVisibility());
		tap(q, R.id.Demo);
		assertTrue(message().contains("refused"));
		tap(q, R.id.Buy);
		assertEquals("http://" + host + "/DMS/buy?id=lock", openedUrl());
		// Settings item 8 is expected to list licence states, with the locked map's row in
		// position 0.
		settingsItem(8);
		Dialog info = top();
		ListView lv = info.findViewById(R.id.listView);
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals(Arrays.asList("Locked Map", "Locked: not activated"), texts(row));
		row.performClick();
		run(300);
		assertTrue(top() instanceof DlgQueryActivation);
		// After these refusals the map is still paid in maps.txt, and the activate button is still
		// shown.
		assertTrue(read(new File(mapsDir(), "maps.txt")).contains("\tpaid"));
		assertEquals(View.VISIBLE, app.findViewById(R.id.activate).getVisibility());
	}

	@Test
	public void mapPackServiceNoncesRefusesActivationAndDownloadsOptions() throws Exception {
		store(CATALOGUE);
		files.put("/DMS/s1.extra.mmpkg", new byte[5000]);
		deviceMaps("here\tHere Map\t\t51,-1,52,1\t25000\tfree");
		start();
		// Binds the service in-process and talks to it through Messengers. Replies arrive on the
		// main looper and are copied with Message.obtain, since a handled Message is recycled.
		MapPackService svc = Robolectric.setupService(MapPackService.class);
		Messenger to = new Messenger(svc.onBind(new Intent()));
		List<Message> got = new ArrayList<>();
		Messenger reply = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message m) { got.add(Message.obtain(m)); }
		});
		// Each row is the message what, the bundle key and its value. Code 1 asks twice for s1 and
		// once for the installed map here, 3 asks to activate and 5 asks for an option. Every
		// message also carries signature y and option extra.
		String[][] asks = {{"1", "id", "s1"}, {"1", "id", "s1"}, {"1", "id", "here"}, {"3", "data", "x"}, {"5", "id", "s1"}};
		for (String[] a : asks) {
			Message m = Message.obtain(null, Integer.parseInt(a[0]));
			Bundle b = new Bundle();
			b.putString(a[1], a[2]);
			b.putString("signature", "y");
			b.putString("option", "extra");
			m.setData(b);
			m.replyTo = reply;
			to.send(m);
			// Waits up to 100 rounds for this message's reply before sending the next, so replies
			// line up with asks by index. indexOf compares arrays by identity, so the two
			// equal-looking s1 rows still get positions 0 and 1.
			for (int k = 0; k < 100 && got.size() < Arrays.asList(asks).indexOf(a) + 1; k++) { run(100); Thread.sleep(10); }
		}
		assertEquals(MapPackService.MSG_OK_NONCE, got.get(0).what);
		assertNotEquals(0, got.get(0).arg1);
		assertEquals("the nonce is kept for the id", got.get(0).arg1, got.get(1).arg1);
		// An installed map gets arg1 0 instead of a nonce.
		assertEquals("installed map", 0, got.get(2).arg1);
		assertEquals(MapPackService.MSG_FAILED_ACTIVATE, got.get(3).what);
		assertEquals(MapPackService.MSG_OK_OPTION, got.get(4).what);
		Intent option = null;
		// Drains every started activity and keeps the last one carrying data, which is the
		// option's download Intent.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;)
			if (i.getData() != null) option = i;
		assertEquals("http://w2.downloads.example/DMS/s1.extra.mmpkg", option.getDataString());
		// Feeding that Intent back downloads the 5000-byte option. maps.txt then gets a line for
		// s1.extra under the parent map's name and folder.
		controller.newIntent(option);
		run(1500);
		assertEquals(5000, new File(mapsDir(), "s1.extra.mmpkg").length());
		assertTrue(read(new File(mapsDir(), "maps.txt")).contains("s1.extra\tSouth Coast\tCoast"));
	}

	@Test
	public void signInAndCreateAccountAreRefused() throws Exception {
		store("");
		start();
		shadowOf(app).clickMenuItem(memorymap.MENU_MAPS);
		run(300);
		tap(top(), R.id.myonline);
		// myonline in the maps list opens sign-in. The store serves no account paths, so sign-in
		// is expected to be refused.
		DlgLogin login = (DlgLogin) top();
		login.user_id.setText("walker");
		login.password.setText("secret");
		tap(login, R.id.sign_in);
		assertTrue(message().contains("refused"));
		tap(login, R.id.forgot);
		assertEquals("http://" + host + "/account/forgot", openedUrl());
		tap(login, R.id.create_account);
		DlgCreateAcc acc = (DlgCreateAcc) top();
		acc.user_id.setText("walker");
		acc.password.setText("a");
		acc.confirm_password.setText("b");
		// Mismatched passwords are reported before create is refused. Once they match, the request
		// is refused by the store.
		tap(acc, R.id.create);
		assertTrue(message().contains("do not match"));
		acc.confirm_password.setText("a");
		tap(acc, R.id.create);
		assertTrue(message().contains("refused to create"));
	}
}
