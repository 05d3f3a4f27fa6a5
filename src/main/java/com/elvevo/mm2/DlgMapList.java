/*
 * Shows maps as an expandable tree that native code fills through the handle p_map_list. CCreate
 * returns that handle in the constructor, and CDestroy releases it when the dialog is dismissed.
 * Two groups of toggles choose the source (on device, my online maps, map store) and the area (at
 * view, everywhere). Each click fixes the toggles, shows or hides search, and calls the matching
 * native method. A tree is built by startTree, then addNode for each node, then doneAdding.
 * Labels, status icons, expansion and leaf taps all go to native code through each node's tags.
 */
package com.elvevo.mm2;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;

import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

class DlgMapList extends MMDialog {
	ToggleButton maps_on_device;
	ToggleButton my_online_maps;
	ToggleButton digital_map_store;
	ToggleButton maps_at_view;
	ToggleButton maps_everywhere;
	SearchView search;
	TreeNode selectednode=null;
	private long p_map_list;
	TreeNode root=null;
	/**
	 * Set as a field initializer, so it exists before the constructor body makes its first native
	 * call.
	 */
	private FrameLayout containerView=(FrameLayout)findViewById(R.id.tree_container);
	
	/**
	 * Payload of one tree node: the two tags that identify it to native code, plus a copy of the
	 * dialog's handle. The static holder and static natives need that copy because they have no
	 * reference to the dialog.
	 */
	static class MapTreeItem {
		long co_tag;
		long ms_tag;
		long p_map_list;
	}
		
	static class MapTreeHolder extends TreeNode.BaseNodeViewHolder<MapTreeItem> {
	    private ImageView folder_icon_view;

		MapTreeHolder(Context context) {
	        super(context);
	    }

	    @Override
	    public View createNodeView(final TreeNode node, MapTreeItem value) {
	        LayoutInflater inflater=LayoutInflater.from(context);
	        View view = inflater.inflate(R.layout.tree_list_item, null, false);
	    	TextView tvValue = (TextView) view.findViewById(R.id.itemtext);
	        tvValue.setText(getNodeLabel(value.co_tag, value.ms_tag));
	        
	        // Kept in a field so toggle can swap the folder icon later.
	        folder_icon_view=(ImageView) view.findViewById(R.id.itemicon);
	        // Only nodes with a nonzero co_tag get the detail button.
	        if(value.co_tag!=0) {
		        ImageButton button=(ImageButton)view.findViewById(R.id.detail);
		        button.setVisibility(View.VISIBLE);
				button.setOnClickListener(new View.OnClickListener() {		        		
	        		@Override
	        		public void onClick(View v) {
	        			MapTreeItem mti=(MapTreeItem)mNode.getValue();
	        			didClickInfoButton(mti.p_map_list, mti.co_tag, mti.ms_tag);
	        		}
				});
	        }
	        
	        if(mNode.isLeaf()) {
	            int status = getNodeStatus(value.co_tag, value.ms_tag);
	            int icon;
	            // Any status not listed, such as 1 or 5, falls through to the licensed icon.
	            switch(status) {
	            case 0: icon=R.drawable.free; break;
	            case 7: icon=R.drawable.timeout; break;
	            case 2: case 3: icon=R.drawable.maplocked;  break;
	            default: icon=R.drawable.licensed;   break;
	            }
		        folder_icon_view.setImageDrawable(ContextCompat.getDrawable(context, icon));
		        if(node.isSelected()) {
		        	view.setBackgroundColor(Color.LTGRAY);
		        }
	        }
	        else {
		        folder_icon_view.setImageDrawable(ContextCompat.getDrawable(context, 
		        		mNode.isExpanded() ? R.drawable.folderdown : R.drawable.folderopen));

	        }
	        // The indent grows with depth: a node at level 2 gets 60 pixels of left padding on its
	        // icon.
	        folder_icon_view.setPadding(mNode.getLevel()*30, 0, 0, 0);
	        return view;
	    }

	    @Override
	    public void toggle(boolean active) {
	    	// Only folders react. The native expansion state is updated first, then the icon
	    	// changes to match.
	    	if(!mNode.isLeaf()) {
	    		MapTreeItem value=(MapTreeItem)mNode.getValue();
	    		if(value!=null)
	    			setExpanded(value.co_tag, value.ms_tag, active);
		        folder_icon_view.setImageDrawable(ContextCompat.getDrawable(context, 
		        		active ? R.drawable.folderdown : R.drawable.folderopen));
	    	}
	    }
	}

	public DlgMapList(View parent, long p_list) {
		super(parent, "Map List", R.layout.map_list, true);
		
		// The handle must exist before any other native call. The list starts on maps on device,
		// which matches the toggles checked below.
		p_map_list=CCreate(mContentView, p_list);
		onMapsOnDevice(p_map_list);
			
		maps_on_device=(ToggleButton)findViewById(R.id.ondevice);
		my_online_maps=(ToggleButton)findViewById(R.id.myonline);
		digital_map_store=(ToggleButton)findViewById(R.id.dms);
		maps_at_view=(ToggleButton)findViewById(R.id.atview);
		maps_everywhere=(ToggleButton)findViewById(R.id.everwhere);
		search=(SearchView)findViewById(R.id.search);
		
		// Initial state: on device and at view are selected, and search is hidden.
		maps_on_device.setChecked(true);
		maps_at_view.setChecked(true);
		search.setVisibility(View.GONE);
		
        maps_on_device.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
		        my_online_maps.setChecked(false); 
		        digital_map_store.setChecked(false); 
		        // A ToggleButton click flips its own state, so the clicked button is set back to
		        // checked and one source always stays selected.
		        maps_on_device.setChecked(true); 
		        search.setVisibility(View.GONE);
		        onMapsOnDevice(p_map_list);
		    }
        });
        
		my_online_maps.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
		        maps_on_device.setChecked(false); 
		        digital_map_store.setChecked(false); 
		        my_online_maps.setChecked(true); 
		        search.setVisibility(View.GONE);
		        onMyMaps(p_map_list);
		    }
        });
        
		digital_map_store.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
		        my_online_maps.setChecked(false); 
		        maps_on_device.setChecked(false); 
		        digital_map_store.setChecked(true); 
		        // Search is shown only when the store and everywhere are both selected. The
		        // everywhere handler applies the same rule from the other side.
		        search.setVisibility(maps_everywhere.isChecked()? View.VISIBLE : View.GONE);
		        onDMS(p_map_list);		        
		    }
        });
		
        maps_at_view.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
		        // The area pair is re-checked in the same way, so one of the two stays selected.
		        maps_at_view.setChecked(true); 
		        maps_everywhere.setChecked(false);
		        search.setVisibility(View.GONE);
		        onMapsAtView(p_map_list);
		    }
        });
        
		maps_everywhere.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
		        maps_at_view.setChecked(false); 
		        maps_everywhere.setChecked(true);        
		        search.setVisibility(digital_map_store.isChecked() ? View.VISIBLE : View.GONE);
		        onMapsEverywhere(p_map_list);
		    }
        });
        
        search.setSubmitButtonEnabled(true);
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextChange(String newText) {
				// Returning false leaves typing to the SearchView's default handling; a search is
				// sent only on submit.
				return false;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				// Hides the keyboard before handing the query to native code. Returning true marks
				// the submit as handled.
				search.clearFocus();
				InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(search.getWindowToken(), 0);

				onSearch(p_map_list, query);
				
				return true;
			}
        	
        });
        
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                OnCancel(p_map_list);
            }
        });

     setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // p_map_list must not be used after this call.
                CDestroy(p_map_list);
            }
        });
	}
	
	/**
	 * Empties the container and starts a new root. Call it before the addNode calls for a new
	 * tree.
	 */
	private TreeNode startTree() {		
		containerView.removeAllViews();        
        root = TreeNode.root();
        return root;
	}
	
	/**
	 * Creates a selectable node that carries the tags and this dialog's handle, and sets its
	 * initial expansion and selection. The returned node can serve as the parent for children.
	 */
	private TreeNode addNode(TreeNode parent, long co_tag, long ms_tag, boolean is_expanded, boolean is_selected) {
		MapTreeItem item =new MapTreeItem();
		item.co_tag=co_tag;
		item.ms_tag=ms_tag;
		item.p_map_list=this.p_map_list;
		TreeNode node = new TreeNode(item);
        node.setViewHolder(new MapTreeHolder(getContext()));
        node.setSelectable(true);
        node.setSelected(is_selected);
        node.setExpanded(is_expanded);
        parent.addChild(node);
        return node;
	}
	
	/**
	 * Builds and installs the view for the tree assembled since startTree. Taps on leaves report
	 * the map to native code; taps on folders send nothing.
	 */
	private void doneAdding() {
		AndroidTreeView tView = new AndroidTreeView(getContext(), root);
		containerView.addView(tView.getView());        
        tView.setSelectionModeEnabled(true);
        tView.setDefaultNodeClickListener(new TreeNode.TreeNodeClickListener() {
			@Override
			public void onClick(TreeNode node, Object value) {
				if(node.isLeaf()) {
					MapTreeItem item=(MapTreeItem)value;
					onSelectedMap(DlgMapList.this.p_map_list, item.co_tag, item.ms_tag);
				}
			}
        });
	}
	
	// native methods
	private native long CCreate(View container, long p_map_list);
	private native void OnCancel(long p_map_list);
	private native void CDestroy(long p_map_list);
	
	private native void onMapsOnDevice(long p_map_list);
	private native void onMyMaps(long p_map_list);
	private native void onDMS(long p_map_list);
	private native void onMapsAtView(long p_map_list);
	private native void onMapsEverywhere(long p_map_list);
	private native void onSearch(long p_map_list, String q);
	
	private static native void didClickInfoButton(long p_map_list, long co_tag, long ms_tag);

	private static native String getNodeLabel(long co_tag, long ms_tag);
	private static native int getNodeStatus(long co_tag, long ms_tag);
	private static native void setExpanded(long co_tag, long ms_tag, boolean expanded);
	private static native void onSelectedMap(long p_map_list, long co_tag, long ms_tag);
	
}
