/*
 * Search dialog whose list rows come from native code through cdlg. Each edit of the search field
 * sends action 0. rebuildList gives the list a fresh adapter, which makes it fetch its visible
 * rows again. GetTextForRow supplies row text, and a tap reports the row position through
 * didSelectRow.
 */
package com.elvevo.mm2;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class DlgSearchIndex extends MMDialog {
	private ListView m_list;
    private TextView search;
    public DlgSearchIndex(View parent) {
        super(parent, "Search Index", R.layout.search_index, true);
        search = (TextView) findViewById(R.id.search);
        search.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            	OnAction( 0 );
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
    }
    private void rebuildList() {
        // The list view is looked up on the first call only. Each call installs a new adapter,
        // which resets the list and rebinds every visible row.
        if (m_list == null) {
            m_list = (ListView) findViewById(R.id.listView);
            m_list.setAdapter(new MapListAdapter(getContext()));
        } else {
            m_list.setAdapter(new MapListAdapter(getContext()));
        }
    }
    private class MapListAdapter extends BaseAdapter {
        LayoutInflater inflater;
        public MapListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }
        /**
         * A fixed 10000 rows, whatever the search, so getView may ask the native side for any
         * position from 0 to 9999.
         */
        @Override
        public int getCount() {
            return 10000;
        }
        @Override public Object getItem(int position) {
            return position;
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = inflater.inflate(R.layout.list_item_text_button, parent, false);
                v.setClickable(true);
                v.setFocusable(true);
                v.setBackgroundResource(android.R.drawable.menuitem_background);
                // One listener per inflated view; it takes the row from the tag, not from the
                // position captured at inflation.
                v.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View vi) {
                        int position = (Integer) vi.getTag();
                        didSelectRow(cdlg, position);
                    }
                });
                (v.findViewById(R.id.detail)).setVisibility(View.GONE);
            }
            // Set on every bind so a recycled view's click reports the row it now shows.
            v.setTag(position);
            TextView tv = (TextView) v.findViewById(R.id.text);
            tv.setText(GetTextForRow(cdlg, position));
            (v.findViewById(R.id.detail)).setTag(position);
            return v;
        }
    }
    private native String GetTextForRow(long pList, int position);
    private native void didSelectRow(long pList, int position);
}
