/*
 * Runs one activity under Robolectric, chosen by the app system property, and reports what it
 * shows. The single test grants location and storage permissions and drives the activity to
 * visible. It then advances the main looper three seconds, taps the screen centre and idles again.
 * Next it prints the view tree through the recursive print helper and renders the decor view into
 * a PNG under target/. print writes one line per view, depth-first, indenting two spaces per
 * level.
 */
package com.elvevo.mm2;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Starts one activity (-Dapp=phone|watch|class name), runs it a few seconds, prints its views and saves a PNG. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        // Any value other than phone or watch is taken as a fully qualified class name.
        String app = System.getProperty("app", "phone");
        String name = app.equals("phone") ? "com.elvevo.mm2.memorymap"
                : app.equals("watch") ? "com.elvevo.mm2.MyActivity" : app;
        // asSubclass throws ClassCastException if the named class is not an Activity, so a wrong
        // name fails before anything starts.
        Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
        // a user who has accepted the app's permissions, with storage mounted
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity activity = Robolectric.buildActivity(cls).create().start().resume().visible().get();
        // Thirty steps of 100 ms give the activity three seconds of main looper time for posted
        // and delayed work.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        View root = activity.getWindow().getDecorView();
        // a tap in the middle of the screen, as a user would, brings up the controls
        long t = SystemClock.uptimeMillis();
        float x = root.getWidth() / 2f, y = root.getHeight() / 2f;
        // Both events share the down time t and are 50 ms apart, so they form a single short tap,
        // not a long press.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        print(root, "", activity.getResources());

        int w = root.getWidth(), h = root.getHeight();
        // If the decor view was never laid out, it is measured and laid out at the display size so
        // the bitmap has a nonzero size and the drawing has real bounds.
        if (w == 0 || h == 0) {
            w = Resources.getSystem().getDisplayMetrics().widthPixels;
            h = Resources.getSystem().getDisplayMetrics().heightPixels;
            root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, w, h);
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Characters outside A-Z, a-z and 0-9 become underscores, so com.x.Foo is saved as
        // target/com_x_Foo.png; the path is relative to the working directory, and target must
        // already exist for FileOutputStream to open it.
        String png = "target/" + app.replaceAll("[^A-Za-z0-9]", "_") + ".png";
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot " + w + "x" + h + ": " + png);
    }

    private static void print(View v, String indent, Resources res) {
        String id = "-";
        // An id whose top byte is zero, such as 0x00000005, cannot be looked up as a resource, so
        // it is shown in hex; an id like 0x7f0a0012 goes to the resource lookup.
        if (v.getId() != View.NO_ID && (v.getId() >>> 24) == 0) {
            id = "#" + Integer.toHexString(v.getId()); // set in code, not a resource
        } else if (v.getId() != View.NO_ID) {
            try {
                id = res.getResourceEntryName(v.getId());
            } catch (Resources.NotFoundException e) {
                id = "#" + Integer.toHexString(v.getId());
            }
        }
        int vis = v.getVisibility();
        String line = indent + v.getClass().getSimpleName() + " " + id + " "
                + (vis == View.VISIBLE ? "visible" : vis == View.INVISIBLE ? "invisible" : "gone");
        if (v instanceof TextView) {
            line += " \"" + ((TextView) v).getText() + "\"";
        }
        System.out.println(line);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                // Children are visited in index order, so the printout follows drawing order
                // within each group.
                print(g.getChildAt(i), indent + "  ", res);
            }
        }
    }
}
