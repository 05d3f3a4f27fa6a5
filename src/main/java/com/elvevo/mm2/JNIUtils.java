/*
 * Static helpers for an Android app: drawing on Canvas, Paint and Path, copying and comparing
 * streams, preparing app directories and bundled assets, reporting device and network details,
 * posting notifications, and starting activities for URLs and file sharing. setDeviceID fills the
 * shared static fields (resources, directory paths, version strings) and must run before any
 * method that reads them; getBitmapResource and findViewByResourceName, for example, dereference
 * resources. Methods that start activities or query system services go through
 * CMessageBox.default_context and return early, doing nothing, while it is null. The web client in
 * JWebServer sends app_and_platform as its User-Agent, so that value is only meaningful after
 * setDeviceID.
 */
package com.elvevo.mm2;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.Date;

public class JNIUtils {
    /**
     * These directory paths are set by setDeviceID from the context's files dir, cache dir, public
     * Downloads dir and the largest non-emulated external files dir.
     */
    static String app_private_dir;
    static String temp_cache_dir;
    static String external_private_dir;
    static String download_memorymap_dir;
    static String packageVersion;
    public static String file_open_save_tmp_file;
    static String app_and_platform;
    static Resources resources;
    /**
     * When non-null, showNotification plays this sound on the alarm stream instead of the default
     * notification sound.
     */
    static Uri chosen_alarm;

    /**
     * Captured once, when the class is initialised.
     */
    public static int SDK_INT =  Build.VERSION.SDK_INT;
    static String android_id;
    /**
     * getGraphicsResolution returns this object's density, so the display values must be filled
     * into it before that call.
     */
    public static DisplayMetrics display_metrics = new DisplayMetrics();

    public static Bitmap createBitmapARGB_8888(int w, int h) {
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    }

    public static void Invalidate(View v) {
        v.invalidate();
    }

    public static Paint getPaint(int color) {
        Paint p = new Paint();
        p.setColor(color);
        return p;
    }

    /**
     * The scale is concatenated onto the canvas's current matrix, so it compounds with earlier
     * transforms; the point (x, y) stays fixed on screen.
     */
    public static void setScale(Canvas c, float s, float x, float y) {
        Matrix m = new Matrix();
        m.setScale(s, s, x, y);
        c.concat(m);
    }

    /**
     * Sets the stroke width and a dash pattern whose intervals scale with that width. With width
     * 2, type 1 gives {10, 2} (long dashes), type 2 gives {2, 2}, and types 3 and 4 add one or two
     * short dashes after each long one. Type 0 and any unknown type give a solid line.
     */
    public static void setLinePaint(Paint p, float width, int line_type) {
        p.setStrokeWidth(width);
        float[] intervals;

        switch (line_type) {
            case 1:
                intervals = new float[]{5*width, width};
                break;
            case 2:
                intervals = new float[]{width, width};
                break;
            case 3:
                intervals = new float[]{5*width, width, width, width};
                break;
            case 4:
                intervals = new float[]{5*width, width, width, width, width, width};
                break;
            case 0:
            default:
                intervals = null;
                break;
        }
        // The effect is cleared explicitly for solid lines because the same Paint may be reused,
        // and an earlier dash pattern would otherwise remain.
        if (intervals != null)
            p.setPathEffect(new DashPathEffect(intervals, 0));
        else
            p.setPathEffect(null);
    }

    /**
     * Closes both streams when the copy ends, also on an error, so callers must not use them
     * afterwards.
     */
    static void Copy(InputStream is, OutputStream os) throws IOException {
        // Resources declared here are closed in reverse order when the block exits, whether it
        // completes or throws.
        try (is; os) {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) != -1) {
                os.write(buffer, 0, length);
            }
        }
    }

    /**
     * Reads both streams one byte at a time in lockstep and stops at the first difference. A
     * stream that ends early returns -1 against a real byte, which also counts as a difference:
     * "ab" against "abc" fails on the third read. The loop ends only when both return -1 together.
     * The streams are not closed here.
     */
    static boolean StreamsAreIdentical(InputStream is1, InputStream is2) throws IOException {
        int b;
        if (is1 == null  ||  is2 == null)
            return false;
        do {
            b = is1.read();
            if (b != is2.read())
                return false;
        } while (b != -1);
        return true;
    }

    /**
     * Refreshes the files/builtin directory from the "builtin" assets only when the asset
     * builtin_id.txt differs from the copy on disk. builtin_id.txt is one of the copied assets, so
     * after a refresh the next call finds the two equal and returns at once.
     */
    private static void setupBuiltinDir(Context con) {
        AssetManager assetManager = resources.getAssets();
        File android_files_dir = con.getFilesDir();
        File builtin_dir = new File(android_files_dir, "builtin");
        // If either file cannot be opened, which includes the first run when no copy exists yet,
        // control falls through to the full refresh below.
        try (InputStream asset_id = assetManager.open("builtin/builtin_id.txt");
             InputStream existing_id = new FileInputStream(new File(builtin_dir, "builtin_id.txt"))) {
            if (StreamsAreIdentical(asset_id, existing_id))
                return;
        }
        catch (IOException e) {
            /* I'm going to assume this happens because "builtin" directory doesn't exist */
        }

        try {
            // list() returns null when the directory does not exist; only entries directly inside
            // the directory are deleted.
            String[] files = builtin_dir.list();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    new File(builtin_dir, files[i]).delete();
                }
            }
            String[] builtin_assets = assetManager.list("builtin");
            if (builtin_assets != null) {
                // The directory is created before copying because on a first run it does not exist
                // yet.
                builtin_dir.mkdirs();
                for (int i = 0; i < builtin_assets.length; i++) {
                    File outFile = new File(builtin_dir, builtin_assets[i]);
                    // Copy closes both the asset stream and the file stream.
                    Copy(assetManager.open("builtin/" + builtin_assets[i]),
                            new FileOutputStream(outFile));
                }
            }
        }
        catch (IOException ex) {
            /* I'm ignoring this because "builtin" may not exist */
        }
    }

    /**
     * Stores resources first, because setupBuiltinDir, called last, reads the assets through that
     * field.
     */
    public static void setDeviceID(Context context) {
        resources = context.getResources();
        android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        File private_dir = context.getFilesDir();
        app_private_dir = private_dir.getAbsolutePath();
        StatFs stat = new StatFs(private_dir.getPath());

        File cachedir = context.getCacheDir();
        temp_cache_dir = cachedir.getAbsolutePath();

        // Only the path is recorded; the Downloads subdirectory is not created here.
        File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File file = new File(downloadDir, "Memory-Map");
        download_memorymap_dir = file.getAbsolutePath();

        /* Pick the largest external files dir that is not emulated storage. */
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                File[] file_dirs = context.getExternalFilesDirs(null);
                long biggest_size = 0;
                for (File directory : file_dirs) {
                    // Below Lollipop, emulation cannot be checked for each directory, so every
                    // directory is measured.
                    boolean is_emulated = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Environment.isExternalStorageEmulated(directory);
                    if (!is_emulated) {
                        stat = new StatFs(directory.getPath());
                        // Total capacity, not free space: 1000 blocks of 4096 bytes give 4096000.
                        // Because biggest_size starts at 0, a directory reporting size 0 is never
                        // chosen, and if none qualifies external_private_dir keeps its earlier
                        // value.
                        long size = stat.getBlockCountLong() * stat.getBlockSizeLong();
                        if (size > biggest_size) {
                            external_private_dir = directory.getAbsolutePath();
                            biggest_size = size;
                        }
                    }
                }
            }
        }
        catch(Exception ex) {
            Log.e("TRACE", "Failed exploring external file dirs" + ex.getMessage());
        }

        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // For versionName "1.0" and versionCode 7 this gives "1.0-7", and app_and_platform
            // becomes "MM1.0-7/Android" followed by the release string.
            packageVersion = pinfo.versionName + "-" + Integer.toString(pinfo.versionCode);
            app_and_platform = "MM" + packageVersion + "/Android" + Build.VERSION.RELEASE;
        }
        catch (PackageManager.NameNotFoundException e) {
            // app_and_platform is not assigned on this path and keeps its earlier value.
            packageVersion = "Unknown";
        }
        setupBuiltinDir(context);
    }

    /**
     * Adds the hash codes of the Android ID and the model name; int overflow wraps silently, and a
     * null ID contributes 0.
     */
    public static int getDeviceID() {
        int hash=0;
        if (android_id != null)
            hash += android_id.hashCode();
        hash += Build.MODEL.hashCode();
        return hash;
    }

    /**
     * Appends the component unless it is null or the literal "unknown", putting a space only
     * between parts, so "" plus "Acme" gives "Acme" and then plus "x1" gives "Acme x1".
     */
    private static String addDeviceNameComponent(String name, String component) {
        if (component != null  &&  component.equals("unknown") == false) {
            if (name.isEmpty() == false)
                name += " ";
            name += component;
        }
        return name;
    }

    /**
     * @return the device build model, or if that is unknown, the brand and product
     */
    public static String getDeviceModel() {
        String device_ID="";
        /* Some devices report Build.MODEL as "unknown" */
        device_ID = addDeviceNameComponent(device_ID, Build.MODEL);
        // Brand and product are used only when the model was rejected; if all three are unusable
        // the result is an empty string.
        if (device_ID.isEmpty()) {
            device_ID = addDeviceNameComponent(device_ID, Build.BRAND);
            device_ID = addDeviceNameComponent(device_ID, Build.PRODUCT);
        }
        return device_ID;
    }

    public static void drawBitmapRect(Canvas c, Bitmap b, int left, int top, int right, int bottom)
    {
        // A null source rectangle draws the whole bitmap, scaled to fit the destination, and a
        // null paint draws with default settings.
        c.drawBitmap(b, null, new Rect(left, top, right, bottom), null);
    }

    /**
     * Any failure to start the activity, such as no app handling the URL, is swallowed.
     */
    public static void OpenURL(String url) {
        if (CMessageBox.default_context == null) return;
        try {
            Intent i = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(url));
            CMessageBox.default_context.startActivity(i);
        } catch (Exception e) {
        }
    }

    public static Bitmap getBitmapResource(String res) {
        // Looks the name up as a drawable in this package; an id of 0 means no such resource, and
        // null is returned.
        int res_id = resources.getIdentifier(res, "drawable", "com.elvevo.mm2");
        if (res_id == 0)
            return null;
        return BitmapFactory.decodeResource(resources, res_id);
    }

    /**
     * points holds interleaved x, y pairs and needs an even count of at least two. The caller's
     * Paint is left in STROKE style afterwards.
     */
    public static void do_drawPolyline(Canvas canvas, Paint p, float[] points) {
        Path path = new Path();
        path.moveTo(points[0], points[1]);
        int n0 = points.length;
        for (int i=2; i<n0; i+=2)
            path.lineTo(points[i], points[i+1]);
        p.setStyle(Paint.Style.STROKE);
        canvas.drawPath(path, p);
    }

    /**
     * FILL style fills the region as if the path were closed back to its first point.
     */
    public static void do_drawPolygon(Canvas canvas, Paint p, float[] points) {
        Path path = new Path();
        path.moveTo(points[0], points[1]);
        int n0 = points.length;
        for (int i=2; i<n0; i+=2)
            path.lineTo(points[i], points[i+1]);
        p.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, p);
    }

    public static void do_drawPolygonOutline(Canvas canvas, Paint p, float[] points) {
        Path path = new Path();
        path.moveTo(points[0], points[1]);
        int n0 = points.length;
        for (int i=2; i<n0; i+=2)
            path.lineTo(points[i], points[i+1]);
        // Unlike do_drawPolyline, close() adds the segment from the last point back to the first
        // before stroking.
        path.close();
        p.setStyle(Paint.Style.STROKE);
        canvas.drawPath(path, p);
    }

    public static float getGraphicsResolution() {
        return display_metrics.density;
    }

    static DateFormat df = DateFormat.getDateInstance();
    /**
     * dt is seconds since the epoch and may be fractional; 1.5 becomes 1500 ms, and any remainder
     * below a millisecond is truncated. The date is formatted in the default locale's date style.
     */
    public static String FormatDate(double dt) {
        Date d = new Date((long)(dt*1000));
        return df.format(d);
    }

    public static View findViewByResourceName(View parent, String id) {
        int res_id = resources.getIdentifier(id, "id", "com.elvevo.mm2");
        if (res_id == 0) return null;
        return parent.findViewById(res_id);
    }

    public static void drawBitmapOntoBitmap(Bitmap from, Bitmap to) {
        Canvas c = new Canvas(to);
        // The whole source is stretched over the whole target, so its aspect ratio is not kept.
        c.drawBitmap(from, null, new Rect(0, 0, to.getWidth(), to.getHeight()), null);
    }

    /**
     * make this activity window undergo no rotation, but maintain its current orientation
     */
    @SuppressWarnings("deprecation")
    public static void disableRotation(Activity activity) {
        // Locks the current orientation by combining the configuration's portrait or landscape
        // with the display rotation. Portrait at rotation 0 or 270 maps to normal portrait,
        // otherwise to reverse portrait; landscape at rotation 0 or 90 maps to normal landscape,
        // otherwise to reverse landscape.
        int current_orientation = activity.getResources().getConfiguration().orientation;
        int rotate = activity.getWindowManager().getDefaultDisplay().getRotation();
        if (current_orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (rotate == Surface.ROTATION_0 || rotate == Surface.ROTATION_270)
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            else
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        }
        else {
            if (rotate == Surface.ROTATION_0 || rotate == Surface.ROTATION_90)
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            else
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        }
    }

    /**
     * Offers the file to any app through a chooser. FileProvider throws when the file lies outside
     * the paths configured for this authority; that error, like any other here, is logged and the
     * method returns.
     */
    static void sendEmail(String file_pathname, String subject, String mime_type) {
        try {
            if (CMessageBox.default_context == null)
                return;

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            Uri uri = FileProvider.getUriForFile(CMessageBox.default_context,
                    "com.elvevo.mm2.fileprovider",
                    new File(file_pathname));
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.setType(mime_type);
            // The read grant lets the receiving app open the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            CMessageBox.default_context.startActivity(Intent.createChooser(intent, "Share file using..."));
        }
        catch(Exception ex) {
            Log.e("TRACE", ex.getMessage());
        }
    }

    /**
     * Returns "" when there is no context, no connectivity service or no connected network;
     * otherwise it returns the type name, followed by ":" and the extra info when that is present.
     */
    public static String  getCurrentNetworkName() {
        if (CMessageBox.default_context == null)
            return "";
        ConnectivityManager connectivity;
        connectivity = (ConnectivityManager) CMessageBox.default_context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null)
            return "";
        String name = "";
        NetworkInfo netinfo = connectivity.getActiveNetworkInfo();
        if (netinfo != null  &&  netinfo.isConnected()) {
            name = netinfo.getTypeName();
            String extra_info = netinfo.getExtraInfo();
            if (extra_info != null)
                name = name + ":" + extra_info;
        }
        return name;
    }

    /**
     * Any exception while querying connectivity is treated as not connected.
     */
    public static boolean deviceIsNetworkConnected() {

        ConnectivityManager connectivity;
        if (CMessageBox.default_context == null)
            return false;
        try {
            connectivity = (ConnectivityManager) CMessageBox.default_context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivity == null)
                return false;
            NetworkInfo netinfo = connectivity.getActiveNetworkInfo();
            if (netinfo != null  &&  netinfo.isConnected())
                return true;
        }
        catch(Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Created once per process on first use and then reused; on Android O and later a notification
     * needs an existing channel with the id passed to the builder.
     */
    private static NotificationChannel my_notification_channel;

    /**
     * A null or empty title cancels the notification with this id instead of posting one; posting
     * again with the same id replaces the earlier notification.
     */
    static public void showNotification(int id, String title, String text) {
        if (CMessageBox.default_context == null)
            return;
        NotificationManager notificationManager;
        notificationManager = (NotificationManager) CMessageBox.default_context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null)
            return;
        if (title != null  &&  title.length() > 0) {
            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channel_id = "com.elvevo.alertchan";
                if (my_notification_channel == null) {
                    my_notification_channel = new NotificationChannel(channel_id, "Memory-Map Alerts",
                                      NotificationManager.IMPORTANCE_HIGH);
                    my_notification_channel.setLightColor(Color.BLUE);
                    my_notification_channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    notificationManager.createNotificationChannel(my_notification_channel);
                }
                builder = new Notification.Builder(CMessageBox.default_context, channel_id);
            }
            else
                builder = new Notification.Builder(CMessageBox.default_context);
            builder.setSmallIcon(R.drawable.notifyicon)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(true)
                    .setPriority(Notification.PRIORITY_MAX);
            // With a chosen sound, the defaults cover only vibration and lights, so DEFAULT_ALL's
            // default sound does not replace the chosen alarm.
            if (chosen_alarm != null) {
                builder.setSound(chosen_alarm, AudioManager.STREAM_ALARM);
                builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
            }
            else {
                builder.setDefaults(Notification.DEFAULT_ALL);
            }
            notificationManager.notify(id, builder.build());
        }
        else
            notificationManager.cancel(id);
    }

    static void setViewText(View view, String text) {
        // The cast throws ClassCastException if the view is not a TextView.
        TextView t = (TextView)view;
        t.setText(text);
    }

    static public void saveFile(String tmp_pathname, String ext) {
        // The context's saveFile takes the extension first and the path second, the reverse of
        // this method's parameters.
        if (CMessageBox.default_context != null)
            CMessageBox.default_context.saveFile(ext, tmp_pathname);
    }

    static public void openFile(String dir) {
        if (CMessageBox.default_context != null)
            CMessageBox.default_context.openFile(dir);
    }
}
