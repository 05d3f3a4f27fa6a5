/*
 * Hosts a GridViewPager of data pages on the watch. It receives data items through the Google Play
 * services Wearable Data API, decodes the "LABELS" and "VALUES" string arrays into shared static
 * arrays, and writes them on the UI thread into whichever page TextViews are currently bound in
 * the static view arrays. The client connects in onStart, the data listener is added only after
 * onConnected, and both are released in onStop. Ambient callbacks swap the background image for
 * black and forward the mode change to AmbientManager.
 */
package com.elvevo.mm2;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.wearable.activity.WearableActivity;
import android.support.wearable.view.GridViewPager;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Wearable;

public class MyActivity extends WearableActivity implements DataApi.DataListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private Drawable background_image;
    public static TextView mValue;
    String TAG = "WearTag";

    /**
     * Five slots: index 0 belongs to the single page, 1–2 to the second page and 3–4 to the third.
     * The "" entries are second rows kept blank until data arrives.
     */
    public static String [] WearDataLabels = {"Waiting for data","Waiting for data","","Waiting for data",""};
    public static String [] WearDataValues = {"---","---","","---",""};
    /**
     * Each index lines up with the same index in the data arrays. An entry is non-null only while
     * its page is started.
     */
    public static TextView[] ViewLabels =  new TextView[5];
    public static TextView[] ViewValues = new TextView[5];
    GoogleApiClient mGoogleApiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setAmbientEnabled();

        final Resources res = getResources();
        final GridViewPager pager = (GridViewPager) findViewById(R.id.pager);
        // The adapter is created only here, after WearScreenShape has stored the shape, because
        // the pages choose their layout from it when inflated.
        pager.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                WindowInsets insets1 = WearScreenShape.onApplyWindowInsets(v, insets);
                int rowMargin = res.getDimensionPixelOffset(R.dimen.page_row_margin);
                // Round screens use their own column margin resource.
                int columnMargin = res.getDimensionPixelOffset(WearScreenShape.isRound ? R.dimen.page_column_margin_round : R.dimen.page_column_margin);
                pager.setPageMargins(rowMargin, columnMargin);
                pager.setAdapter(new MyGridPagerAdapter(MyActivity.this, getFragmentManager()));
                return insets1;
            }
        });

        // The client is built once here and connected in onStart. The data listener waits for
        // onConnected.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Wearable.API)
                .build();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mGoogleApiClient.connect();
    }

    @Override
    protected void onStop() {
        // The listener is added only in onConnected, so it is removed only when connected. A
        // client still connecting is disconnected too, so it does not connect after the stop.
        if ((mGoogleApiClient != null) && (mGoogleApiClient.isConnected()) ) {
            Wearable.DataApi.removeListener(mGoogleApiClient, this);
        }
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    @Override  // DataListener
    public void onDataChanged(DataEventBuffer dataEvents) {
        for (DataEvent event : dataEvents) {
            if (event.getType() == DataEvent.TYPE_DELETED) {
                Log.d(TAG, "DataItem deleted: " + event.getDataItem().getUri());
            } else if (event.getType() == DataEvent.TYPE_CHANGED) {
                // DataItem changed
                DataItem di = event.getDataItem();
                // The item's payload bytes are decoded as a DataMap. Both arrays are then replaced
                // whole, so pages created later seed their text from the new data.
                byte b[] = di.getData();
                DataMap dm = DataMap.fromByteArray(b);
                WearDataLabels = dm.get("LABELS");
                WearDataValues = dm.get("VALUES");
                // SEND TO VIEW
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for(int i=0;i<WearDataLabels.length;i++){
                            if(ViewLabels[i] != null && WearDataLabels[i] != null)
                                ViewLabels[i].setText(WearDataLabels[i]);
                            if(ViewValues[i] != null && WearDataValues[i] != null)
                                ViewValues[i].setText(WearDataValues[i]);
                        }
                    }
                });
            }
        }
    }

    @Override // ConnectionCallbacks
    public void onConnected(Bundle connectionHint) {
        Log.d(TAG, "onConnected: " + connectionHint);
        // Adding the listener here, not in onStart, ties it to a live connection, which is why
        // onStop removes it only when connected.
        Wearable.DataApi.addListener(mGoogleApiClient, this);
    }

    @Override //ConnectionCallbacks
    public void onConnectionSuspended(int cause) {
        Log.d(TAG, "onConnectionSuspended: " + cause);
    }

    @Override  // OnConnectionFailedListener
    public void onConnectionFailed(ConnectionResult result) {
        // Failure is only logged. No reconnect is attempted here.
        Log.d(TAG, "onConnectionFailed: " + result);
    }

    /**
     * Saves the current image so onExitAmbient can restore it. If the image view is absent, only
     * the responders are notified.
     */
    public void onEnterAmbient(Bundle ambientDetails) {
        super.onEnterAmbient(ambientDetails);
        ImageView iv = (ImageView)findViewById(R.id.databackground);
        if(iv != null) {
            background_image = iv.getDrawable();
            iv.setImageDrawable(new ColorDrawable(Color.BLACK));
        }
        // Pages recolor after the activity background has already gone black.
        AmbientManager.EnterAmbient();
    }

    @Override
    public void onUpdateAmbient() {
        // No periodic redraw is done in ambient mode; only the base class runs.
        super.onUpdateAmbient();
    }

    @Override
    public void onExitAmbient() {
        // Steps run in the reverse order of entry: pages recolor first, then the saved image is
        // restored, and the base class runs last. The image is restored only if one was saved on
        // entry.
        AmbientManager.ExitAmbient();
        ImageView iv = (ImageView)findViewById(R.id.databackground);
        if(iv != null && background_image != null) {
            iv.setImageDrawable(background_image);
        }
        super.onExitAmbient();
    }
}
