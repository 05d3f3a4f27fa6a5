/*
 * Runs the main map screen. On creation it asks for any missing location and storage permissions,
 * refuses a second instance or unavailable external storage, loads saved preferences and inflates
 * the layout. It then wires the QuickChartView, the zoom, activate and done buttons, and a
 * pull-down data panel whose shown state and height are kept separately for portrait and
 * landscape. Lifecycle callbacks forward to native methods from the "mm2" library, and a
 * one-second handler loop refreshes controls, the wake lock and the keep-screen-on flag, and
 * pushes label/value arrays to connected wearables. Incoming intents and document-picker results
 * become commands on qcv or copies between content URIs and temp files. Static helpers reach the
 * live activity through a weak reference set in onCreate.
 */
package com.elvevo.mm2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.StrictMode;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ZoomControls;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

/**
 * Static fields (current_activity, instance_running, loaded_library, doneButtonIsShown, the wear
 * arrays) belong to the class, so they outlive any one activity object and are shared by every
 * instance in the process.
 */
public class memorymap extends Activity
{
	
	/**
	 * Read once per timer tick by Send_wear_data, which sends them only when both are non-null,
	 * non-empty and of equal length.
	 */
	public static String[]									WearDataLabels = new String[] {"L0","L1","L2","L3","L4"};
	public static String[]									WearDataValues = new String[] {"V0","V1","V2","V3","V4"};

	QuickChartView											qcv;
	String													s;
	/**
	 * Menu ids are matched in onOptionsItemSelected; the MYCODE_* values are request codes given
	 * to startActivityForResult and matched again in onActivityResult.
	 */
	static final int										MENU_MAPS = 1001;
	static final int										MENU_SEARCH = 1002;
	static final int										MENU_LOCATE = 1003;
	static final int										MENU_MARK = 1004;
	static final int										MENU_OVERLAYS = 1005;
	static final int										MENU_SETTINGS = 1006;
	static final int										MENU_DATALAYOUT = 1007;
	static final int										MYCODE_SAVE_FILE = 2037;
	static final int 										MYCODE_OPEN_DIRECTORY = 2038;
	static final int 										MYCODE_OPEN_FILE = 2039;
    /**
     * A result with this code stores the picked ringtone URI in JNIUtils.chosen_alarm, and
     * SavePreferences persists it under "AlarmSound".
     */
    public static final int 								MYCODE_GET_RINGTONE = 2005;
	private Button 											Done_button;
	private TextView										statusMessage;
	PowerManagement											power_management;
    GoogleApiClient 										mGoogleApiClient;
    /**
     * Set true once the connected-nodes query returns at least one node, and set false when the
     * connection is suspended; Send_wear_data does nothing while it is false.
     */
    boolean 												wear_connected=false;
	
	View													downloadActivityIndicator;
	Button													button_Activate;
	protected View 											mContentView;
	private DataScreenView 									datascreenview;
	/**
	 * Two drag handles share one listener: the lower one shows while the panel leaves room below
	 * it, the top one once the panel fills the screen (see setDataViewPullButtonVisibility).
	 */
	View											 		datascreendrag_down;
	View											 		datascreendrag_top;
	/**
	 * Shown flags and heights are kept per orientation; each height is a fraction of the content
	 * height, so 0.5 means half the screen.
	 */
	private boolean											DataViewLandscapeShown;
	private boolean											DataViewPortraitShown;
	private float											DataViewLandscapePosition;
	private float											DataViewPortraitPosition;
	/**
	 * Y of the pointer at ACTION_DOWN, relative to the touched handle; move events measure their
	 * offset from it.
	 */
	private												 	float tap_y;
	/**
	 * A drag resizes the panel and stores the new fraction, while a tap (no move of 9 px or more)
	 * toggles the panel for the current orientation.
	 */
	private View.OnTouchListener 							datascreendrag_listener = new View.OnTouchListener() {
	
		// Decides on ACTION_UP whether the gesture was a drag or a tap; reset on every press.
		boolean moved=false;
	
		@Override
	    public boolean onTouch(View v, MotionEvent event) 
		{
			int count = event.getPointerCount();
			// Multi-touch gestures are not consumed, so they pass on to other handlers.
			if( count != 1 ) return false;
				
			float y = 0;
			int current_h = 0;
			
			switch (event.getAction() & MotionEvent.ACTION_MASK) 
	    	{
	        case MotionEvent.ACTION_DOWN:

	    		// y stays 0 when the panel is hidden, so a hidden panel counts as height 0 below.
	    		if( datascreenview.isShown() )
	    		{
	    			current_h = datascreenview.getHeight();
	        		y = current_h;
	    		}
        		
	    		int screen_h = mContentView.getHeight();
	    		int screen_w = mContentView.getWidth();
	    		boolean vertical = false;
	    		// Height equal to or greater than width counts as portrait, so a square view is
	    		// portrait.
	    		if( screen_h >= screen_w )
	    			vertical = true; 
        		
	    		// A panel under 10 px tall is treated as hidden, so the shown flag is cleared and
	    		// a following tap toggles it back on instead of off.
	    		if( y < 10 )
	    		{
	        		if( vertical )
	        			DataViewPortraitShown = false;
	        		else
	        			DataViewLandscapeShown = false;
	    		}

	    		qcv.showUserInterfaceControls(true);

	    		tap_y = event.getY();
	    		moved=false;
	    		
	            break;
	        case MotionEvent.ACTION_MOVE:
	    		if( datascreenview.isShown() )
	    			current_h = datascreenview.getHeight();
	    		
	    		// Offset from the press point, added to the panel's current height on each move;
	    		// for example tap_y 20 and getY 55 give 35 px of growth.
	    		int new_h = (int) (event.getY() - tap_y);
	    		if( !moved )
	    		{
	    			// Dead zone: until the first offset of 9 px or more either way, offsets are
	    			// zeroed so finger jitter during a tap does not resize; after that every
	    			// nonzero offset applies.
	    			if( new_h < 9 && new_h > -9 )
	    			{
	    				new_h = 0;
	    			}
	    			else
	    				moved = true;
	    		}
	    		if( new_h != 0 )
	    		{
	    			datascreenview.ChangeHeightTo(current_h + new_h, false );
					qcv.showUserInterfaceControls(true);
	    		}
	            break;
	        case MotionEvent.ACTION_UP: 
	    		
	    		if( datascreenview.isShown() )
					y = datascreenview.getHeight();
	    		else
	    			y = 0;

	    		screen_h = mContentView.getHeight();
	    		screen_w = mContentView.getWidth();
        		vertical = false;
	    		if( screen_h >= screen_w )
	    			vertical = true; 

	    		if( moved )
	    		{
	    			// Snap to full height when the drag ends within 100 px of the bottom, as a
	    			// popup; for example screen_h 1000 and y 930 become 1000.
	    			if( y != screen_h && screen_h - y < 100 )
	    			{
	    				y = screen_h;
	    				datascreenview.ChangeHeightTo((int)y, true);
	    			}
	    			
	    			// Heights under 20 px collapse to 0, which marks the panel hidden below.
	    			if( y < 20 )
	    			{
	    				y = 0;
	    				datascreenview.ChangeHeightTo((int)y, false);
	    			}
	    			
	    			
	    			if( vertical )
	    			{
	    				if( y == 0 )
	    					DataViewPortraitShown = false;
	    				else
	    				{
	    					DataViewPortraitShown = true;
	    					// Stored as a fraction of screen height, for example 400 of 1000 gives
	    					// 0.4; values above 1.1 or below 0.01 fall back to 0.5.
	    					DataViewPortraitPosition = y / screen_h;
	    					if( DataViewPortraitPosition > 1.1f || DataViewPortraitPosition < 0.01 )
	    						DataViewPortraitPosition = 0.5f;
	    				}
	    			}
	    			else
	    			{
	    				if( y == 0 )
	    					DataViewLandscapeShown = false;
	    				else
	    				{
	    					DataViewLandscapeShown = true;
	    					DataViewLandscapePosition =  y / screen_h;
	    					if( DataViewLandscapePosition > 1.1f || DataViewLandscapePosition < 0.01 )
	    						DataViewLandscapePosition = 0.5f;
	    				}
	    			}
	    		}
	    		else
	    		{
	    			// A tap flips the shown flag; showing restores the stored fraction, again
	    			// snapping to full when within 100 px, so 0.95 of 1000 gives 950 and then 1000
	    			// with popup set.
	    			if( vertical )
	    			{
	    				DataViewPortraitShown = !DataViewPortraitShown;
	    				if(!DataViewPortraitShown )
	    				{
		    				y = 0;
		    				datascreenview.ChangeHeightTo((int)y, false);
	    				}
	    				else
	    				{
	    					y = (int) (screen_h * DataViewPortraitPosition);
	    					if( screen_h - y < 100 )
	    						y = screen_h;
	    					datascreenview.ChangeHeightTo((int)y, y == screen_h);
	    				}
	    			}
	    			else
	    			{
	    				DataViewLandscapeShown = !DataViewLandscapeShown;
	    				if(!DataViewLandscapeShown )
	    				{
		    				y = 0;
		    				datascreenview.ChangeHeightTo((int)y, false);
	    				}
	    				else
	    				{
	    					y = (int) (screen_h * DataViewLandscapePosition);
	    					if( screen_h - y < 100 )
	    						y = screen_h;
	    					datascreenview.ChangeHeightTo((int)y, y == screen_h);
	    				}
	    			}
	    		}
	    		
				// Runs for both drags and taps so the handle that matches the final height is the
				// visible one.
				setDataViewPullButtonVisibility( (int)y, screen_h );
	    		
	    		break;
	    	default:
	            break;
	        }

	    	return true;
	    }
	};
	
	/**
	 * When the panel bottom is within 50 px of screen_h (for example y 960 of 1000), the top
	 * handle replaces the lower one; the shown handle joins qcv.auto_hide_controls and the hidden
	 * one leaves it.
	 */
	void setDataViewPullButtonVisibility( int y, int screen_h )
	{
		if( screen_h - y <= 50 ) 
		{
			datascreendrag_down.setVisibility(View.GONE);
			qcv.auto_hide_controls.remove(datascreendrag_down);
			datascreendrag_top.setVisibility(View.VISIBLE);
			qcv.auto_hide_controls.add(datascreendrag_top);
		}
		else
		{
			datascreendrag_top.setVisibility(View.GONE);
			qcv.auto_hide_controls.remove(datascreendrag_top);
			datascreendrag_down.setVisibility(View.VISIBLE);
			qcv.auto_hide_controls.add(datascreendrag_down);
		}
	}
	
	/**
	 * runOnUiThread lets callers on other threads hand a URI to qcv as a "fetch" command.
	 */
	void DownloadFileonUIThread(final Uri data)
	{
		runOnUiThread(new Runnable() {
		    @Override
		    public void run() 
		    {
		    	if( qcv != null )
		    		qcv.onActivityCommand("fetch",data.toString());
		    }
		});
	}
	
	/**
	 * Weak so static helpers can reach the activity without keeping a destroyed one alive;
	 * assigned at the very start of onCreate.
	 */
	private static WeakReference<memorymap> current_activity;
	
	/**
	 * Returns false when there is no live activity or its qcv is not created yet; true means the
	 * fetch was handed to the UI thread, not that it completed.
	 */
	public static boolean DownloadFile(Uri data)
	{
		memorymap that;
		if( current_activity == null )
			return false;
		if( (that = current_activity.get()) == null )
			return false;
		if( that.qcv == null )
			return false;
		that.DownloadFileonUIThread(data);
		return true;
	}
	
    @SuppressLint("SimpleDateFormat")
	static public void showDoneButton( boolean show )
    {
    	// Returns quietly once the activity has been collected.
    	memorymap that = current_activity.get();
		if( that == null ) return;
    	
        if( that.Done_button != null )
        {
            that.Done_button.setVisibility( show ? View.VISIBLE : View.INVISIBLE );
            // The static mirror is only updated when the button exists, so it can lag when called
            // before the layout is set.
            doneButtonIsShown = show;
        }
    }
    
    public static boolean doneButtonIsShown=false;
    
	/**
	 * Implemented natively; called when Done is tapped and again at the start of onDestroy
	 * teardown.
	 */
	static native void onDoneButtonClick();
	
    @SuppressLint("SimpleDateFormat")
	static public void showStatusMessage(String str)
	{
    	// A null string hides the status line; any other string replaces its text and shows it.
    	memorymap that = current_activity.get();
		if( that == null ) return;
    	
    	if( that.statusMessage != null )
    		if( str == null )
    			that.statusMessage.setVisibility( View.INVISIBLE );
    		else
    		{
    			that.statusMessage.setText(str);
    			that.statusMessage.setVisibility( View.VISIBLE );
    		}
	}
	
    void set_thread_policy()
    {
    	// permitAll lifts StrictMode thread checks, so disk and network calls on the UI thread are
    	// not reported; applied only above API level FROYO.
    	if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO ) 
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
    }
    
    /**
     * Starts empty and grows by one entry per missing permission found in onCreate; the dialog's
     * OK button passes it to requestPermissions.
     */
    private String[] requested_permissions = new String[0];
    
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{
		// Startup resumes here once the system permission prompt returns; the grant results are
		// not read.
		onCreateWithPermissions();
	}
    
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		Log.i("TRACE", "+ onCreate");
		super.onCreate(savedInstanceState);        
		
		// Set before anything else so static helpers work for the rest of startup.
		current_activity = new WeakReference<memorymap>(this);

		set_thread_policy();
		
		setActivityNameAndIcon();
		
		// From Android M, each missing permission adds a line to the message and an entry to the
		// request; if any are missing, startup stops here and continues in
		// onRequestPermissionsResult after the user taps OK.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
		{
			String msg = "";
			
			if( checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED )
			{
				msg += "\n\nLocation Service is required to show your position on the map.";
				requested_permissions = array_add_string( requested_permissions, Manifest.permission.ACCESS_FINE_LOCATION );				
			}

			if( checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED )
			{
				msg += "\n\nExternal Storage Permission is required to access stored map data.";
				requested_permissions = array_add_string( requested_permissions, Manifest.permission.WRITE_EXTERNAL_STORAGE );				
			}

			if( requested_permissions.length > 0 )
			{
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				alertDialogBuilder.setTitle(getActivityName());
				
				// set dialog message
				alertDialogBuilder
					.setMessage("Please Accept the following App permissions:" + msg)
					.setPositiveButton("OK",new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog,int id) 
						{
							ActivityCompat.requestPermissions( memorymap.this, requested_permissions, 1 );
							dialog.dismiss();
						}
					});
	 
					// create alert dialog
					AlertDialog alertDialog = alertDialogBuilder.create();
					// Not cancelable, so the only way out of the dialog is the OK button, which is
					// what starts the request and so the rest of startup.
					alertDialog.setCancelable(false);
					alertDialog.show();
					
					return;
			}
		}
		
		onCreateWithPermissions();
    }


	/**
	 * Returns a new array one element longer with value appended, for example {} plus a permission
	 * gives a one-entry array; the input array is left unchanged.
	 */
	private String[] array_add_string( String[] array, String value )
	{
		String[] new_array = new String[array.length + 1 ];			
		int i;
		for( i=0;i<array.length;i++ )
			new_array[i] = array[i];
		new_array[ array.length ] = value;
		return new_array;
	}		
		
	/**
	 * Order matters: the single-instance check claims instance_running first, a storage failure
	 * releases it again, loaded_library is set before native onActivityCreate, and the layout,
	 * which needs the loaded preferences, comes after.
	 */
	void onCreateWithPermissions()
	{
		MapPackService.pingMapPack(this);
		
		if( !ForceSingleInstance() )
		{
			Log.i("TRACE", "onCreate: exiting because there is another instance of this activity");
			return;
		}
		
		if( !ExternalStorageIsAvailable() )
		{
			Log.i("TRACE", "onCreate: exiting because no external storage is available");
			instance_running = false;
			return;
		}
		
		startWatchingExternalStorage();

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if( pm != null )
		{
			// Not reference-counted, so the repeated acquire calls from onResume and the timer
			// loop need no matching releases and one release frees it.
			keep_alive_dimmed = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Memory-Map:Screen-Dimmed");
			keep_alive_dimmed.setReferenceCounted(false);
		}
		
		CMessageBox.default_context = this;
		
		// Fills the shared JNIUtils.display_metrics object with the default display's metrics.
		getWindowManager().getDefaultDisplay().getMetrics(JNIUtils.display_metrics);

		LoadPreferences();
		
		loaded_library = true;
		onActivityCreate();

		int layout_id = R.layout.main;
	    ActionBar action_bar = getActionBar();
		// Fullscreen is requested before setContentView.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(layout_id);

		mContentView = findViewById(R.id.main);
		ZoomControls zoomControl = (ZoomControls) findViewById(R.id.zoomControls);

		qcv = (QuickChartView) findViewById(R.id.qct);
		qcv.scale_bar = (TextView) findViewById(R.id.scale_bar);
		qcv.scale_bar_frame = findViewById(R.id.scale_bar_frame);
		
		// Zoom buttons call qcv's own listeners and, as auto-hide controls, are hidden and shown
		// with the rest of qcv's controls.
		zoomControl.setOnZoomInClickListener(qcv.mZoomInListener);
		zoomControl.setOnZoomOutClickListener(qcv.mZoomOutListener);

		qcv.auto_hide_controls.add(zoomControl);
	    
		button_Activate = (Button) findViewById(R.id.activate);
		button_Activate.setOnClickListener(new View.OnClickListener() 
		{
            @Override
            public void onClick( View theButton ) 
            {
            	qcv.onActivateButtonClick();
            }
		});     

		// Starts hidden; the timer loop shows it whenever qcv.view_needs_license_activation is
		// true.
		button_Activate.setVisibility(View.INVISIBLE);
		
		qcv.action_bar = action_bar;
		
		Done_button = (Button) findViewById(R.id.doneButton);
		Done_button.setOnClickListener(new View.OnClickListener() 
		{
            @Override
            public void onClick( View theButton ) 
            {
            	qcv.showUserInterfaceControls(true);
                onDoneButtonClick();
            }
		});
		Done_button.setVisibility(View.INVISIBLE);

		downloadActivityIndicator = findViewById(R.id.download_spinner);
		downloadActivityIndicator.setVisibility(View.INVISIBLE);
		
		statusMessage = (TextView) findViewById(R.id.statusMessage);
		statusMessage.setVisibility(View.INVISIBLE);
		
		qcv.overlay_tool = (OverlayTool) findViewById(R.id.overlay_tool);
		qcv.overlay_tool.init();

		// The overlay tool's parent layout starts invisible.
		qcv.overlay_tool.parent_abs_layout = findViewById(R.id.abs_layout);
		qcv.overlay_tool.parent_abs_layout.setVisibility(View.INVISIBLE);
		
		datascreenview = (DataScreenView)findViewById(R.id.datascreenlayout);
		datascreenview.qcv = qcv;
		
		datascreendrag_down = findViewById(R.id.datascreendrag);
		datascreendrag_down.setOnTouchListener(datascreendrag_listener );

		datascreendrag_top = findViewById(R.id.datascreendrag2);
		datascreendrag_top.setOnTouchListener(datascreendrag_listener );
		
		datascreenview.AttachFlipSide();
		
		// The content view is not laid out yet, so the initial size comes from the display, less
		// 100 px when there is an action bar; a 1080x1920 display gives 1820, portrait, and a
		// shown panel at 0.5 gets 910.
		Display display = getWindowManager().getDefaultDisplay();
		int screen_h = display.getHeight();
		int screen_w = display.getWidth();
		if( action_bar != null )
			screen_h -= 100;
		datascreenview.setArrangementSize(screen_w, screen_h);
		
		int data_screen_h=0;
		
		boolean vertical = false;
		if( screen_h >= screen_w )
			vertical = true; 
		if( vertical)
		{
			if( DataViewPortraitShown  )
				data_screen_h = (int) (DataViewPortraitPosition * screen_h);
		}
		else
		{
			if( DataViewLandscapeShown )
				data_screen_h = (int) (DataViewLandscapePosition * screen_h);
		}

		// Same snapping as the drag handler: within 100 px of full height becomes full (popup),
		// under 20 px becomes hidden.
		if( screen_h - data_screen_h < 100 )
		{
			data_screen_h = screen_h;
		}
		else if( data_screen_h < 20 )
		{
			data_screen_h = 0;
		}

		boolean popup = false;
		if( data_screen_h == screen_h )
			popup = true;
		
		datascreenview.ChangeHeightTo( data_screen_h, popup );
		
		setDataViewPullButtonVisibility(data_screen_h,screen_h);
		
		qcv.showUserInterfaceControls(false);

		// Starts the one-second update loop; onDestroy removes it.
		m1sHandler.postDelayed(m1sRunnable, 1000);
		
		power_management = new PowerManagement(this);

		// Native onActivityCreated runs only after the layout, panel and power management exist.
		onActivityCreated();
		
		// The Wearable API client connects asynchronously; onConnected queries the connected nodes
		// and sets wear_connected when any exist, and onDestroy disconnects it.
		mGoogleApiClient = new GoogleApiClient.Builder(memorymap.this)
	    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() 
	    {
	        @Override
	        public void onConnected(Bundle connectionHint) 
	        {
	            Log.d("TRACE", "onConnected: " + connectionHint);
	            PendingResult<NodeApi.GetConnectedNodesResult> wearable_nodes = Wearable.NodeApi.getConnectedNodes(mGoogleApiClient);
	            
	            if( wearable_nodes != null )
	            {
	            	wearable_nodes.setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>()
	                {
	                    @Override
	                    public void onResult(NodeApi.GetConnectedNodesResult result) 
	                    {
	                    	if( !result.getNodes().isEmpty() )
	                    		wear_connected = true;
	                    }
	                });
	            }
	        }
	        @Override
	        public void onConnectionSuspended(int cause) 
	        {
	            Log.d("TRACE", "onConnectionSuspended: " + cause);
	            wear_connected = false;
	        }
	    })
	    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
	        @Override
	        public void onConnectionFailed(ConnectionResult result) 
	        {
	            Log.d("TRACE", "GoogleApiClient: onConnectionFailed: " + result);
	        }
	    })
	    .addApi(Wearable.API)
	    .build();
		mGoogleApiClient.connect();         

	}
	
	PowerManager.WakeLock keep_alive_dimmed=null;
	
	/**
	 * Both positions default to 0.5, and stored values outside 0 to 1 are reset to 0.5; the alarm
	 * URI is parsed only when one was saved.
	 */
	private void LoadPreferences() 
	{	       	
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

		DataViewLandscapePosition = settings.getFloat("DataViewLandscapePosition",0.5f);
		DataViewPortraitPosition = settings.getFloat("DataViewPortraitPosition",0.5f);
		DataViewLandscapeShown = settings.getBoolean("DataViewLandscapeShown", false);
		DataViewPortraitShown = settings.getBoolean("DataViewPortraitShown", false);
		if( DataViewLandscapePosition > 1.0f || DataViewLandscapePosition < 0 )
			DataViewLandscapePosition = 0.5f;
		if( DataViewPortraitPosition > 1.0f || DataViewPortraitPosition < 0 )
			DataViewPortraitPosition = 0.5f;
		
		String chosen_alarm_string = settings.getString("AlarmSound", null);
		if( chosen_alarm_string != null )
			JNIUtils.chosen_alarm = Uri.parse(chosen_alarm_string);
	}


	/**
	 * Before saving, a panel under 10 px tall clears the shown flag for the current orientation,
	 * so a collapsed panel is not restored as shown on the next start.
	 */
	private void SavePreferences() 
	{
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();			
		
		editor.putFloat("DataViewLandscapePosition", DataViewLandscapePosition);
		editor.putFloat("DataViewPortraitPosition", DataViewPortraitPosition);
		
		if( datascreenview != null )
		{
			if( datascreenview.getHeight() < 10 )
			{
			int screen_h = mContentView.getHeight();
			int screen_w = mContentView.getWidth();
			boolean vertical = false;
			if( screen_h >= screen_w )
				vertical = true; 
		    		
			if( vertical )
					DataViewPortraitShown = false;
			else
				DataViewLandscapeShown = false;
			}
		}
				
		editor.putBoolean("DataViewLandscapeShown", DataViewLandscapeShown);
		editor.putBoolean("DataViewPortraitShown", DataViewPortraitShown);

		// With no chosen alarm nothing is written, so an earlier saved value stays in the
		// preferences.
		if( JNIUtils.chosen_alarm != null )
			editor.putString("AlarmSound", JNIUtils.chosen_alarm.toString());
			
		// commit writes the preferences synchronously before onPause continues.
		editor.commit();				           
	}
	
	@Override
	public void onStart() 
	{
		Log.i("TRACE", "+ onStart");

		super.onStart();
		// Logs only, whether or not startup completed.
		if( mContentView == null )
		{
			Log.i("TRACE", "- onStart: No content view...");
			return;
		}
		if( qcv == null )
		{
			Log.i("TRACE", "- onStart: qcv is null...");
			return;
		}
	}
	
	@Override
	public void onStop() 
	{
		Log.i("TRACE", "+ onStop");

		super.onStop();
	}
	
	/**
	 * Mounted and mounted read-only both count as available; otherwise a dialog is shown and false
	 * is returned at once, and OK or cancel finishes the activity.
	 */
	private boolean ExternalStorageIsAvailable()
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state) ||
		    Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) 
		    return true;
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getActivityName());
		alert.setMessage("This app requires access to External Storage. The external storage is currently not accessible.\n\nIf your device is connected to a computer, please unmount it, wait for the media-scan to complete, and run the app again.");

		DialogInterface.OnClickListener ok_listener = new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				dialog.dismiss();
				finish();
			}
		};

		alert.setCancelable(true);
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() 
		{
	        @Override
	        public void onCancel(DialogInterface dialog) 
	        {
	    		dialog.dismiss();
	    		finish();
	        };
	    });

		alert.setPositiveButton("OK", ok_listener);

		AlertDialog alert_dialog = alert.create();
		alert_dialog.show();
		
		return false;
	}

	
	/**
	 * Process-wide flag: set by the first creation, cleared in onDestroy or when the storage check
	 * fails; a later instance sees it set, shows this dialog and finishes.
	 */
	static boolean instance_running=false;
	private boolean ForceSingleInstance()
	{
		if( !instance_running )
		{
			instance_running = true;
			return true;
		}

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getActivityName());
		alert.setMessage("You already have another instance of this app running. Please switch to that instance and close it using the \"Back\" button.");

		DialogInterface.OnClickListener ok_listener = new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				dialog.dismiss();
				finish();
			}
		};

		alert.setCancelable(true);
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() 
		{
	        @Override
	        public void onCancel(DialogInterface dialog) 
	        {
	    		dialog.dismiss();
	    		finish();
	        };
	    });

		alert.setPositiveButton("OK", ok_listener);

		AlertDialog alert_dialog = alert.create();
		alert_dialog.show();
		
		return false;
	}


	
	BroadcastReceiver mExternalStorageReceiver;

	/**
	 * Media removed, eject and shared each finish the activity; the receiver being non-null is
	 * also the marker onResume, onPause and onDestroy use for a completed startup.
	 */
	void startWatchingExternalStorage()
	{
	    mExternalStorageReceiver = new BroadcastReceiver() 
	    {
	        @Override
	        public void onReceive(Context context, Intent intent) 
	        {
	            Log.i("trace", "External media is going away... close the App");
	            finish();
	        }
	    };
	    IntentFilter filter = new IntentFilter();
	    filter.addAction(Intent.ACTION_MEDIA_REMOVED);
	    filter.addAction(Intent.ACTION_MEDIA_EJECT);
	    filter.addAction(Intent.ACTION_MEDIA_SHARED);
	    registerReceiver(mExternalStorageReceiver, filter );
	}
	
	/**
	 * Clearing the field makes a second call a no-op.
	 */
	void stopWatchingExternalStorage()
	{
		if( mExternalStorageReceiver != null )
		{
			unregisterReceiver(mExternalStorageReceiver);
			mExternalStorageReceiver = null;
		}
	}
	
	@SuppressLint("NewApi")
	private void setActivityNameAndIcon()
	{
        // Title comes from native getActivityName.
        String name = getActivityName();
		setTitle(name);

		BitmapDrawable icon = null;
        String icon_file = getActivityIcon();
        // The icon is applied only when qcv and its action bar exist, so the call from onCreate
        // sets just the title and task description and the call from onResume can also set the
        // icon.
        if( qcv != null && qcv.action_bar != null && icon_file != null )
		{
        	icon = new BitmapDrawable(getResources(), icon_file);
            icon.setTargetDensity(2000);
            qcv.action_bar.setIcon(icon);
		}

		// From LOLLIPOP the recents entry gets the name, plus the icon bitmap when one was loaded.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
		{
			ActivityManager.TaskDescription td;
			if( icon != null )
				td = new ActivityManager.TaskDescription( name, icon.getBitmap() );
			else 
				td = new ActivityManager.TaskDescription( name );
			setTaskDescription( td );
		} 

	}

	/**
	 * file URIs open their path; content URIs are copied into the temp cache dir first; http/https
	 * URIs become qcv commands; any resulting file name is finally sent to qcv as "open".
	 * Exceptions are logged and swallowed.
	 */
	private void processIntent( Intent intent )
	{
		try
    	{
			if( intent != null )
			{
				Log.d("TRACE", "> Got intent : " + intent );

				Uri			intent_file_uri = intent.getData();
				
				if( intent_file_uri != null )
				{
					String intent_file_type = intent.getType();
					Log.d("TRACE", "> Got URI data: " + intent_file_uri );
					String file_name = null;
					
					String scheme = intent_file_uri.getScheme();
					// A URI without a scheme does nothing.
					if( scheme == null ) {}
					else if( scheme.contentEquals("file") )
					{
						file_name = intent_file_uri.getPath();
					}
					else if( scheme.contentEquals("content") )
					{
						String content_name = intent_file_uri.getPath();
						if( content_name == null )
							content_name = "noname";
						
						// Keeps the last path segment, for example "/attachments/42" gives "42".
						int slash = content_name.lastIndexOf('/');
						if( slash > 0 )
							content_name = content_name.substring( slash + 1 );
						
						// A GPX MIME type forces a ".gpx" extension, so "42" becomes "42.gpx" and
						// the copy is "tmp_content_42.gpx" in the temp cache dir.
						if( intent_file_type != null && (intent_file_type.contains("gpx") || intent_file_type.contains("GPX") ) )
						{
							int dot = content_name.lastIndexOf('.');
							if( dot > 0 )
								content_name = content_name.substring(0, dot);
							content_name += ".gpx";
						}
						
						file_name = JNIUtils.temp_cache_dir + "/tmp_content_" + content_name;
						
						InputStream is;
						if( (is = getContentResolver().openInputStream(intent_file_uri)) != null )
						{
							// Both streams close when the block ends; the copy runs in 1 KB chunks
							// until read returns 0 or -1.
							try( is; OutputStream o = new FileOutputStream( file_name ) )
							{
			    			byte[] dat = new byte[1024];
			    			int got_bytes;
			    			while( (got_bytes = is.read(dat)) > 0 )
				    			o.write(dat, 0, got_bytes );
							}
							Log.d("TRACE", "> Got Content: " + file_name );
						}
						else
						{
							Log.e("TRACE", "cannot access mail attachment" );
						}
					}
					else if( scheme.contentEquals("http" ) || scheme.contentEquals("https" ) )
					{
						Log.d("TRACE", "> qcv.onDownloadFile.. " );
						// With a query string, the URI path is the command and the query its
						// parameter; without one the whole URI is fetched.
						String cmd = intent_file_uri.getPath();
						String param = intent_file_uri.getQuery();
						if( param != null )
							qcv.onActivityCommand(cmd, param );
						else
							qcv.onActivityCommand("fetch", intent_file_uri.toString() );
					}
					
					if( file_name != null )
					{
						Log.d("TRACE", "> Open file  : " + file_name );
						qcv.onActivityCommand("open", file_name );
					}
				}
			}
			else
				Log.d("TRACE", "processIntent: No Intent" );
    	}
    	catch( Exception ex )
    	{
			Log.i("TRACE", "processIntent: Exception processing Intent" );
    		ex.printStackTrace();
    	}
	}
	
	@Override
	protected void onResume() 
	{
		Log.d("TRACE", "+ onResume");

		super.onResume();
		// Skipped unless startup completed; the receiver check also catches a second instance, for
		// which the static loaded_library may already be true from the first.
		if( !loaded_library || mExternalStorageReceiver == null )
			return;

		if( mContentView == null )
		{
			Log.d("TRACE", "- onResume: No content view...");
			return;
		}
		
		// The intent's data is cleared after handling so the same URI is not reopened on the next
		// resume.
		processIntent( getIntent() );
		getIntent().setData( null );
		
		setActivityNameAndIcon();
		
        appWasResumed();
		appIsPaused = false;
    	
		JNIUtils.disableRotation(this);		

		// The dim wake lock is held only with the keep-alive option on and the battery not low.
		if( keep_alive_dimmed != null && CLocationStuff.optionScreenKeepAlive() && !PowerManagement.battery_is_low)
		{
			if( !keep_alive_dimmed.isHeld() ) keep_alive_dimmed.acquire();
		}
	}
	
	@Override
	protected void onNewIntent (Intent intent)
	{
		Log.d("TRACE", "+ onNewIntent");
		// setIntent is not called, so onResume still sees the earlier intent, whose data was
		// already cleared.
		processIntent( intent );
	}
	
	@Override
	protected void onPause() 
	{
		Log.d("TRACE", "+ onPause");
		
		// Same completed-startup guard as onResume, so teardown of parts never created is skipped.
		if( !loaded_library || mExternalStorageReceiver == null )
		{
			Log.i("TRACE", "onPause: External storage is not available, so the app never started");
			super.onPause();	
			return;
		}

		// Releasing here lets the screen sleep while the activity is not in the foreground.
		if( keep_alive_dimmed != null && keep_alive_dimmed.isHeld() ) keep_alive_dimmed.release();
		
		appWasPaused();
		qcv.appWasPaused();
		
		// Saved on every pause, so preferences survive even if onDestroy never runs.
		SavePreferences();
		
		appIsPaused = true;

		super.onPause();	
	}


	@Override
	protected void onDestroy() 
	{
		Log.d("TRACE", "+ onDestroy");
		
		// onDestroy undoes startup in order: native done callback, background service, timer,
		// storage receiver, native destroy, then the static instance flag and message-box context.
		if( !loaded_library || mExternalStorageReceiver == null )
		{
			super.onDestroy();	
			return;
		}

		onDoneButtonClick();

		Background.StopBackgroundService();
		m1sHandler.removeCallbacks(m1sRunnable);
		stopWatchingExternalStorage();
		appWasDestroyed();
		instance_running = false;
		CMessageBox.default_context = null;

		// The PowerManagement object is unregistered here as a broadcast receiver.
		if( power_management != null )
			unregisterReceiver(power_management);
		if( mGoogleApiClient != null )
			mGoogleApiClient.disconnect();
				
		super.onDestroy();	
	}
	
	/**
	 * setShowAsAction is only called from HONEYCOMB on.
	 */
	private void setShowAsAction( MenuItem menu_item, int show )
	{
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) 
        	menu_item.setShowAsAction(show);
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
    	// Maps, Search, GPS Lock and Mark always sit in the action bar; Data Layout, Overlays and
    	// Settings go in the overflow menu.
    	menu.add( 0, MENU_MAPS, 0, "Maps" ).setIcon(R.drawable.openmap).setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
    	menu.add( 0, MENU_SEARCH, 0, "Search" ).setIcon(R.drawable.findplace).setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
    	menu.add( 0, MENU_LOCATE, 0, "GPS Lock" ).setIcon(R.drawable.lockgps).setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
    	menu.add( 0, MENU_MARK, 0, "Mark" ).setIcon(R.drawable.createmark).setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
    	
    	menu.add( 0, MENU_DATALAYOUT, 0, "Data Layout" ).setIcon( R.drawable.datalayout ).setShowAsAction( MenuItem.SHOW_AS_ACTION_NEVER );
    	
    	menu.add( 0, MENU_OVERLAYS, 0, "Overlays" ).setIcon( R.drawable.route_folder ).setShowAsAction( MenuItem.SHOW_AS_ACTION_NEVER );
        menu.add( 0, MENU_SETTINGS, 0, "Settings" ).setIcon( R.drawable.settings ).setShowAsAction( MenuItem.SHOW_AS_ACTION_NEVER );

    	return true;
    }
    
    @SuppressLint("NewApi")
	@Override
    public boolean onOptionsItemSelected(MenuItem menu_item) 
    {
    	// Each handled id returns true; any other id returns false so the default handling
    	// applies.
    	switch (menu_item.getItemId()) 
    	{
        case MENU_MAPS:
        	new DlgMapList( mContentView, qcv.cqcvptr );
            return true;
        case MENU_SEARCH:
        	onClickFind(mContentView, qcv.cqcvptr );
            return true;
        case MENU_SETTINGS:
        	onClickSettingsMenu( mContentView );
            return true;
        case MENU_LOCATE:
        	qcv.onLockGPS();
            return true;
        case MENU_MARK:
        	qcv.CreateNewMark( );
            return true;
        case MENU_OVERLAYS:
        	new DlgOverlayList( mContentView );
            return true;
        case MENU_DATALAYOUT:
        	datascreenview.onMenu();
            return true;
        }
        return false;
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
    {
		// Opening the menu also brings back qcv's auto-hidden controls.
		if( qcv != null )
        	qcv.showUserInterfaceControls(true);
        return true;
    }
	

	/**
	 * True until the first completed onResume.
	 */
	boolean appIsPaused = true;
	boolean show_activate_button=false;
	boolean screen_on_bright = false;
	boolean keep_screen_on = false;
		
	public Handler m1sHandler = new Handler();
	/**
	 * Reposts itself every tick, so it runs about once a second until onDestroy removes it; each
	 * state flag is compared first so views and window flags change only on a transition.
	 */
	public Runnable m1sRunnable = new Runnable() 
	{
	    public void run() 
	    {
			Send_wear_data();

		    if( qcv.view_needs_license_activation != show_activate_button )		// In case this was changed elsewhere
	    	{ 
		    	show_activate_button = qcv.view_needs_license_activation;
		    	button_Activate.setVisibility( show_activate_button ? View.VISIBLE : View.INVISIBLE );
	    	}

		    downloadActivityIndicator.setVisibility( qcv.isLoading() ? View.VISIBLE : View.INVISIBLE );
	    	
	    	// The dim wake lock follows the keep-alive option and battery state each second, so a
	    	// low battery releases it even while resumed.
	    	if( keep_alive_dimmed != null )
	    	{
	    		if( CLocationStuff.optionScreenKeepAlive() && !PowerManagement.battery_is_low )
	    		{
	    			if( !keep_alive_dimmed.isHeld() ) keep_alive_dimmed.acquire();
	    		}
	    		else
	    			if( keep_alive_dimmed.isHeld() ) keep_alive_dimmed.release();
	    	}
	    	
	    	// Full brightness via FLAG_KEEP_SCREEN_ON needs the keep-alive option and a connected
	    	// charger; screen_on_bright flips only when a window exists, so a missed change is
	    	// retried on the next tick.
	    	boolean want_screen_bright = CLocationStuff.optionScreenKeepAlive() && PowerManagement.charger_connected;
	    	if( want_screen_bright != screen_on_bright)
	    	{
	    		Window window = getWindow(); 
	    		if( window != null )
	    		{
	    			screen_on_bright = !screen_on_bright;
	    			if( screen_on_bright )
						window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		    		else
						window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    		}
	    	}
	    	   
	    	m1sHandler.postDelayed(this, 1000);
	    }
    };
    
	/**
	 * Sends nothing unless a wearable node was found and the client is connected; native
	 * getWearData runs before the arrays are read, and they go out under path "/count" as "LABELS"
	 * and "VALUES".
	 */
	void Send_wear_data( )
	{
		if( !wear_connected || mGoogleApiClient == null || !mGoogleApiClient.isConnected() ) return;
		
		getWearData();
		if( WearDataLabels != null && WearDataValues != null && WearDataLabels.length > 0 && WearDataLabels.length == WearDataValues.length )
		{
		    PutDataMapRequest 	wear_data = PutDataMapRequest.create("/count");
		    wear_data.getDataMap().putStringArray("LABELS", WearDataLabels);
		    wear_data.getDataMap().putStringArray("VALUES", WearDataValues);
		    
		    PutDataRequest request = wear_data.asPutDataRequest();
		    Wearable.DataApi.putDataItem(mGoogleApiClient, request);
		}
 	}
    
    public Handler once_after_resume_Handler = new Handler();
    /**
     * When run, it fixes the orientation so the sensor no longer rotates the screen.
     */
    public Runnable once_after_resume_Runnable = new Runnable() 
    {
    	public void run()
    	{
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
    	}
    };
    

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) 
    {    	
        // Until the native library is marked loaded, every key takes the default path.
        if( !loaded_library )
        	return super.dispatchKeyEvent(event);
        
        // Only when native optionUseButtons is true are these keys taken over; each handled key
        // returns true for both down and up so the system does not also act on it.
        if( optionUseButtons() )
        {
        	int action = event.getAction();
        	int keyCode = event.getKeyCode();
        	int repeat = event.getRepeatCount();
        	switch (keyCode) 
        	{
        		case KeyEvent.KEYCODE_VOLUME_DOWN:
        		case KeyEvent.KEYCODE_MINUS:	
            		// The first press smooth-zooms, the first auto-repeat changes scale, and later
            		// repeats are ignored; volume up uses the same steps with the opposite sign.
            		if( action == KeyEvent.ACTION_DOWN )
            		{
            			if( repeat == 0 )	
            				qcv.SmoothZoom(1);
            			else if( repeat == 1 )
            				qcv.ChangeScale(1);
            		}
            		return true;
        		case KeyEvent.KEYCODE_VOLUME_UP:
        		case KeyEvent.KEYCODE_EQUALS:	
            		if( action == KeyEvent.ACTION_DOWN )
            		{
            			if( repeat == 0 )	
            				qcv.SmoothZoom(-1);
            			else if( repeat == 1 )
            				qcv.ChangeScale(-1);
            		}
            		return true;
        		case KeyEvent.KEYCODE_HOME:
            	case KeyEvent.KEYCODE_CAMERA:
            	case 237:
            	case 261:
            	case 1015:
            		// The first press locks GPS and the first auto-repeat creates a mark, so
            		// holding the key does both.
            		if( action == KeyEvent.ACTION_DOWN )
            		{
            			if( repeat == 0 )	
                    		qcv.onLockGPS();
            			else if( repeat == 1 )
                    		qcv.CreateNewMark( );
            		}
            		return true;
            	case KeyEvent.KEYCODE_SEARCH:	
            		// Search acts on release, not on press.
            		if( action == KeyEvent.ACTION_UP )
            			onClickFind(mContentView, qcv.cqcvptr );
            		return true;
        	}
        }
        return super.dispatchKeyEvent(event);
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Only successful results carrying data are processed; anything else goes straight to
		// closing the pending callback.
		if( resultCode == Activity.RESULT_OK && data != null )
		{
			switch( requestCode )
			{
			// Copies the temp file named in file_open_save_tmp_file (set by saveFile) into the
			// chosen document opened for writing; any failure turns the result into cancelled.
			case MYCODE_SAVE_FILE:		// saveFile
				Uri uri = data.getData(); 
		    	try( ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "w") )
		    	{
		    		FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
		    		
		    		File src_file = new File(JNIUtils.file_open_save_tmp_file);
		    		FileInputStream src_fis = new FileInputStream(src_file);
		    		
					JNIUtils.Copy(src_fis, fileOutputStream);
					
		    		fileOutputStream.close();
					src_fis.close();
		    	} 
		    	catch (Exception e) 
		    	{
		    		e.printStackTrace();
		    		resultCode = Activity.RESULT_CANCELED;
		    	}
		    	break;
			// A chosen directory needs no copy; the OK result alone reaches the callback.
			case MYCODE_OPEN_DIRECTORY:		// openDirectory
			{
		    	break;
			}
			// The picked document's display name, cut to its last path part, names a temp-cache
			// copy whose path replaces file_open_save_tmp_file; when the query gives no row the
			// previous path is reused.
			case MYCODE_OPEN_FILE:		// openFile
				Uri uri2 = data.getData(); 
		    	try( ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri2, "r") )
		    	{
		    		FileInputStream fileInputStream = new FileInputStream(pfd.getFileDescriptor());
		    		
                    Cursor returnCursor = getContentResolver().query(uri2, null, null, null, null, null);
                    try 
                    {
	                    if( returnCursor != null )
	                    if (returnCursor.moveToFirst()) 
	                    {
	                        String displayName = returnCursor.getString(returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
	                        if( displayName != null )
	                        	displayName = new File(displayName).getName();
	                        JNIUtils.file_open_save_tmp_file = JNIUtils.temp_cache_dir + "/" + displayName;
	                    }
                    }
                    finally
                    {
                    	if( returnCursor != null )
                    		returnCursor.close();
                    }
		    		
		    		File dst_file = new File(JNIUtils.file_open_save_tmp_file);
		    		FileOutputStream dst_fos = new FileOutputStream(dst_file);

					JNIUtils.Copy(fileInputStream, dst_fos);

		    		fileInputStream.close();
					dst_fos.close();
		    	} 
		    	catch (Exception e) 
		    	{
		    		e.printStackTrace();
		    		resultCode = Activity.RESULT_CANCELED;
		    	}
		    	break;
			case MYCODE_GET_RINGTONE:
			    JNIUtils.chosen_alarm = data.getParcelableExtra(android.media.RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			    break;
			}
		}
		
		// The pending callback list is closed for every result; its code is set to 0 only on
		// success, so a failed copy reaches it without that.
		if( activity_dcb != null )
		{
			if( resultCode == Activity.RESULT_OK )
				activity_dcb.code = 0;
			activity_dcb.Close();
			activity_dcb = null;
		}			
	}
	
	/**
	 * Only one request is pending at a time; each openFile, saveFile or openDirectoryTree call
	 * replaces it.
	 */
	DialogCallbackList activity_dcb = null;
	
	@SuppressLint("NewApi")
	public void openDirectoryTree()
	{
		// Below LOLLIPOP nothing is started and no callback list is created.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
		{
			activity_dcb = new DialogCallbackList();
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
			startActivityForResult(intent, MYCODE_OPEN_DIRECTORY);
		}
	}
	
	public void openFile(String type)
	{
		activity_dcb = new DialogCallbackList();
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType(type);
		startActivityForResult(intent, MYCODE_OPEN_FILE);
	}
	
	@SuppressLint("NewApi")
	public void saveFile(String type, String src_fname )
	{
		// The source path is stored for onActivityResult, and its last segment is offered as the
		// default title, so "/cache/route.gpx" suggests "route.gpx".
		JNIUtils.file_open_save_tmp_file = src_fname;
		activity_dcb = new DialogCallbackList();
		Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
	    intent.setType(type);

	    File fileSrc = new File(src_fname);
	    String name = Uri.fromFile(fileSrc).getLastPathSegment();
	    if( name != null )
	    	intent.putExtra(Intent.EXTRA_TITLE, name );
	    startActivityForResult(intent, MYCODE_SAVE_FILE);
	}

	/**
	 * Set once startup reaches onCreateWithPermissions; the static initializer below loads the
	 * native library when the class is first used.
	 */
	static 
	boolean loaded_library = false;

	static { System.loadLibrary("mm2"); }

	/**
	 * Implemented in the native "mm2" library.
	 */
	static native String getActivityIcon();
	static native String getActivityName();
	static native void onActivityCreate();
	static native void onActivityCreated();
	public static native boolean optionUseButtons();
	public static native void getWearData();
	
	native void appWasResumed();
	native void appWasPaused();
	native void appWasDestroyed();
	native void onClickFind( View mContentView, long qcvptr );
	native void onClickSettingsMenu( View mContentView );
}
