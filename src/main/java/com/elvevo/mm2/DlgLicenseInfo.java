/*
 * Shows license status as a list of two-line rows. The row count, titles and detail text all come
 * from native calls given cdlg, and a tap on a row sends its index back the same way. rebuildList
 * creates the adapter on its first call and afterwards only signals a refresh, so native code is
 * queried again for the visible rows.
 */
package com.elvevo.mm2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class DlgLicenseInfo extends MMDialog {

	
	public DlgLicenseInfo(View parent) {
		super(parent, "License Status", R.layout.license_info, true);	
	}

	private ListView m_list;
	private MyListAdapter adapter;
	/**
	 * The first call finds the ListView and attaches the adapter. Later calls must not create a
	 * second adapter, so they only notify a data change.
	 */
	private void rebuildList() {
		if(m_list == null) {
			m_list = (ListView)findViewById(R.id.listView);
			adapter = new MyListAdapter(getContext());
			m_list.setAdapter(adapter);
		}
		else {
			adapter.notifyDataSetChanged();
		}
	}


	private class MyListAdapter extends BaseAdapter {
		LayoutInflater inflater;

		public MyListAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return getNumRows(cdlg);
		}

		@Override
		public Object getItem(int pos) {
			return pos;
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {			
			if(view==null) {            
				view=inflater.inflate(R.layout.list_item_2textlines, parent, false);
				view.setClickable(true);
				view.setFocusable(true);
				view.setBackgroundResource(android.R.drawable.menuitem_background);
				view.setOnClickListener(new View.OnClickListener() {		        		
					@Override
					public void onClick(View view) {
						// The listener is set once per new row, so the position comes from the tag
						// at click time. A row first bound at position 0 and reused for position 7
						// reports 7.
						int index=((Integer)view.getTag()).intValue();				
						didSelectRow(cdlg, index);
					}
				});
			}

			view.setTag(position);
			TextView text = (TextView)view.findViewById(R.id.text);
			text.setText(GetTextForRow(cdlg, position));
			TextView detail = (TextView)view.findViewById(R.id.detailtext);
			detail.setText(GetDetailTextForRow(cdlg, position));
			return view;
		}
	}

	private native int getNumRows(long cdlg);
	private native void didSelectRow(long cdlg, int position);
	private native String GetTextForRow(long cdlg, int position);
	private native String GetDetailTextForRow(long cdlg, int position);



}
