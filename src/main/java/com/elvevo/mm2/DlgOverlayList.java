/*
 * Shows overlay data for marks, routes, tracks and, when AIS objects exist, AIS, in a tabbed
 * dialog whose rows all come from a native list object. The constructor creates that object with
 * CCreate, sends cancel to OnCancel and dismissal to CDestroy, and builds each tab's ListView
 * through one shared content factory. On a tab change, didSelectTab tells the native list which
 * tab is active, and the row count is read again into m_ObjectCount, which every adapter reports
 * as its size. Row text, detail text and taps go to the native list by position. rebuildList
 * refreshes every adapter created so far, but only while the list is idle.
 */
package com.elvevo.mm2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

public class DlgOverlayList  extends MMDialog  {
	/**
	 * Handle returned by CCreate; passed to the native row, count, selection and tab calls, and
	 * freed by CDestroy on dismissal.
	 */
	private long p_overlay_list;
	/**
	 * One adapter per tab, kept by the factory when it builds that tab's content; each stays null
	 * until then, and the AIS one stays null when there is no AIS tab, hence the null checks in
	 * rebuildList.
	 */
	OverlayListAdapter 	m_MlistAdapter;
	OverlayListAdapter 	m_RlistAdapter;
	OverlayListAdapter 	m_TlistAdapter;
	OverlayListAdapter 	m_AlistAdapter;
	/**
	 * Static, so the last chosen tab (0 mark, 1 route, 2 track, 3 AIS) carries over to the next
	 * instance of this dialog and is reopened there.
	 */
	static int selected_tab;
	/**
	 * Shared by the scroll listeners of all tabs, and reset to idle each time a tab's list is
	 * built.
	 */
	int m_scrollState=AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
	public DlgOverlayList( View parent) {
		super( parent, "Overlay Data", R.layout.overlay_list, true);
		// Must come before the listeners and the didSelectTab call below, because they all use
		// this handle.
		p_overlay_list = CCreate( );

		setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				OnCancel(p_overlay_list);
			}
		});
		// A cancelled dialog is also dismissed, so the native list is freed on either path.
		setOnDismissListener(new OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
            	CDestroy(p_overlay_list);
            }
        });		
		EnableMenuButton( );
		
		Resources res = getContext().getResources();		
		final TabHost host = (TabHost) findViewById(R.id.tabhost);
		host.setup();		
		// A single factory serves every tab; the tab id decides which adapter field keeps the new
		// list's adapter.
		TabHost.TabContentFactory factory =  new TabHost.TabContentFactory() {
			public View createTabContent(String id){
				 Log.i("Trace", String.format("createTabContent(\"%s\"", id));
				 ListView v = new ListView(getContext());
				 OverlayListAdapter adaptor =  new OverlayListAdapter(getContext());
				 v.setAdapter(adaptor);
				 // Lets the focusable, clickable row views take focus, so their own click
				 // listeners receive the taps.
				 v.setItemsCanFocus(true);
				 m_scrollState=AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
				 if (id == "m") m_MlistAdapter=adaptor;  
				 else
				 if (id == "r") m_RlistAdapter=adaptor;  
				 else
				 if (id == "t") m_TlistAdapter=adaptor;  
				 else
				 if (id == "a") m_AlistAdapter=adaptor;  
				 v.setOnScrollListener(new  ListView.OnScrollListener(){
					 public void onScrollStateChanged (AbsListView view, int scrollState) {
						 Log.i("Trace", String.format("onScrollStateChanged(%d)", scrollState));
						 // Stored so that rebuildList skips refreshing while this list is
						 // scrolling or flinging, which is any state but idle.
						 m_scrollState=scrollState;
					 }
					 public void onScroll (AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}					 
				 }) ;
				 return v;
			}
		};
		host.addTab(host.newTabSpec("m").setIndicator("Mark", res.getDrawable(R.drawable.flag_folder)).setContent(factory));
		host.addTab(host.newTabSpec("r").setIndicator("Route", res.getDrawable(R.drawable.route_folder)).setContent(factory));
		host.addTab(host.newTabSpec("t").setIndicator("Track", res.getDrawable(R.drawable.track_folder)).setContent(factory));
		// The AIS tab is only added when there are AIS objects at the time the dialog is built.
		// Without it, a last choice of AIS falls back to the first tab.
		if (GetAISCount( )>0)
			host.addTab(host.newTabSpec("a").setIndicator("AIS").setContent(factory));		
		else if (selected_tab == 3)
			selected_tab = 0;
		// Maps the tab id back to its index, switches the native list to that tab, then reads the
		// new count so the adapters size to that tab's rows.
		host.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String id){
				 Log.i("Trace", String.format("onTabChanged(\"%s\"", id));
				 if (id == "m") selected_tab=0;  
				 else
				 if (id == "r") selected_tab=1;  
				 else
				 if (id == "t") selected_tab=2;  
				 else
				 if (id == "a") selected_tab=3;  
				 didSelectTab( p_overlay_list, selected_tab);
				 m_ObjectCount=GetCount(p_overlay_list);		
			}
		});
		// setCurrentTab does not fire the listener when the index is already current (for example
		// 0, set by the first addTab), so the native tab is also selected explicitly on the next
		// line.
		host.setCurrentTab(selected_tab);
		didSelectTab( p_overlay_list, selected_tab);
		m_ObjectCount=GetCount(p_overlay_list);		
	}
	private void rebuildList( ) {
		Log.i("Trace", String.format("rebuildList() scrollstate=%d", m_scrollState));
		// only refresh while the list is idle
		if (m_scrollState!=AbsListView.OnScrollListener.SCROLL_STATE_IDLE) return;
		// The count is read before the notifications so that each adapter's getCount returns the
		// new size when its list rebinds.
		m_ObjectCount=GetCount(p_overlay_list);
		if (m_MlistAdapter!=null)
			m_MlistAdapter.notifyDataSetChanged();		
		if (m_RlistAdapter!=null)
			m_RlistAdapter.notifyDataSetChanged();		
		if (m_TlistAdapter!=null)
			m_TlistAdapter.notifyDataSetChanged();		
		if (m_AlistAdapter!=null)
			m_AlistAdapter.notifyDataSetChanged();				
	}
	/**
	 * Row count of the tab the native list has selected; every adapter returns it, whichever tab
	 * it belongs to.
	 */
	int m_ObjectCount;
	/**
	 * Holds no data itself: the position serves as both item and id, and each getView fetches the
	 * row's text from the native list.
	 */
	private class OverlayListAdapter extends BaseAdapter {
		LayoutInflater inflater;
		public OverlayListAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}
		@Override public int getCount() {
			return m_ObjectCount;
		}	
		@Override public Object getItem(int position) {
			return position;
		}
		@Override public long getItemId(int position) {
			return position;
		}	
		
	/**
	 * Reuses convertView when given. The click listener is attached once, at inflation, and reads
	 * the row from the view's tag; the tag is set again on every bind, so a recycled view reports
	 * the row it now shows.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = inflater.inflate(R.layout.list_item_2textlines, parent, false);
			v.setClickable(true);
			v.setFocusable(true);
			v.setBackgroundResource(android.R.drawable.menuitem_background);
			v.setOnClickListener(new View.OnClickListener() {
				public void onClick(View vi) {
					int position = (Integer) vi.getTag();
					didSelectRow(p_overlay_list, position);
				}
			});
		}
		v.setTag(position);
		TextView tv = (TextView) v.findViewById(R.id.text);	
		tv.setText( GetTextForRow(p_overlay_list, position));

		TextView tv_detail = (TextView) v.findViewById(R.id.detailtext);
		String label = GetDetailTextForRow( p_overlay_list, position);
		tv_detail.setText(label);

		return v;
	}	
	}

	private native long CCreate( );
	private native void CDestroy( long pDialog );
	private native void OnCancel( long pDialog );

	private native String GetTextForRow( long pList, int position);
	private native String GetDetailTextForRow( long pList, int position);
	private native void didSelectRow( long pList, int position);
	private native int GetCount(long pList);
	private native int GetAISCount();
	private native void didSelectTab(long pList, int tab);	
	
	/**
	 * The menu key goes to the inherited OnMenu with cdlg and is consumed; other keys get the
	 * default handling.
	 */
	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU ) {
			OnMenu(cdlg);
           return true;
		} 	
		return super.onKeyUp(keyCode, event);
	}

}
