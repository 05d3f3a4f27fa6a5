/*
 * File load and save dialog whose list rows come from native code for the handle cdlg. Tapping a
 * row calls didSelectRow, and tapping its detail button calls didClickRowMenu. The save button and
 * the Done key both report action 0. When opening is set, rebuildList hides the save name and
 * button, creates the adapter on the first call and only refreshes it after that.
 */
package com.elvevo.mm2;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class DlgFileOpenSave extends MMDialog {
    private ListView 	m_list;
    private MyListAdapter adapter;
	private TextView savename;
	private boolean opening;

    public DlgFileOpenSave(View view) {
		super(view, "File Load / Save", R.layout.file_open_save, true);

		savename = (TextView)findViewById(R.id.savename);
		savename.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Makes the keyboard's Done key work like pressing the save button.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					OnAction(0);
					handled = true;
				}
				return handled;
			}
		});

		setClickAction(R.id.saveButton, 0);
    }
    
    private void rebuildList() {
    	findViewById(R.id.savename).setVisibility(opening ? View.GONE : View.VISIBLE);
    	findViewById(R.id.saveButton).setVisibility(opening ? View.GONE : View.VISIBLE);

    	// The adapter is built only once; later calls just tell it to refresh its rows from native
    	// code.
    	if (m_list == null) {
	    	m_list = (ListView)findViewById(R.id.listView);
	        adapter = new MyListAdapter(getContext());
	        m_list.setAdapter(adapter);
    	} else {
    		adapter.notifyDataSetChanged();
    	}
    }
    
    private class MyListAdapter extends BaseAdapter{
        LayoutInflater inflater; 
		public MyListAdapter(Context c){
            inflater = LayoutInflater.from(c);
		}

		@Override
		public int getCount() {
			// Row count is asked from native code on every call, so it follows native changes
			// after notifyDataSetChanged.
			return getNumRows(cdlg);
		}

		@Override
		public Object getItem(int position) {
			// Items are only their positions; row text is fetched separately through
			// GetTextForRow.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Listeners are attached only to new views. Recycled views keep them and read their
			// position from the tag set on each bind.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_item_text_button, parent, false /*do not attach to root*/);
				convertView.setClickable(true);
				convertView.setFocusable(true);
				convertView.setBackgroundResource(android.R.drawable.menuitem_background);
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int position = (Integer)v.getTag();
						didSelectRow(cdlg, position);
					}
				});
				final View details = convertView.findViewById(R.id.detail);
				details.setClickable(true);
				details.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int position = (Integer)v.getTag();
						didClickRowMenu(cdlg, position);
					}
				});
			}
			// The tag is refreshed on every bind so a recycled row reports its current position,
			// not the one it was built for.
			convertView.setTag(position);

			TextView text = (TextView) convertView.findViewById(R.id.text);
			text.setText(GetTextForRow(cdlg, position));

			//the details button shouldn't have the same click listener as the entire screen area
			View detail = convertView.findViewById(R.id.detail);
			// The detail button keeps its own position tag because its listener reads its own
			// view, not the row's.
			detail.setTag(position);

			return convertView;
		}
	}
	
	private native int getNumRows(long cdlg);
	private native void didSelectRow(long cdlg, int position);
	private native void didClickRowMenu(long cdlg, int position);
	private native String GetTextForRow(long cdlg, int position);

}
