/*
 * Shows a list of strings as a tree, treating each colon as a path separator, and closes with the
 * index of the chosen item. An item "a:b:c" becomes branch a, branch b inside it, and a leaf c
 * tagged with the item's index. The leaf at current is pre-selected and its branches expanded.
 * Tapping a leaf passes that tag to CloseDialog; tapping a branch only expands or collapses it in
 * the tree view.
 */
package com.elvevo.mm2;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

public class DlgTreeList extends MMDialog {

	private FrameLayout containerView;
	private AndroidTreeView tView;
	TreeNode selectednode=null;

	/**
	 * items are colon-separated paths; current is the index to pre-select, and a value that
	 * matches no index selects nothing.
	 */
	public DlgTreeList( View parent, CharSequence title, CharSequence[] items, int current) {
		super( parent ,title, R.layout.dlg_tree_list, true);
		containerView = (FrameLayout) findViewById(R.id.tree_container);
		Context ctx = getContext();

		TreeNode root = TreeNode.root();
		int index=0;
		for (CharSequence item : items) {
			int length=item.length();
			// look for a branch we've already created, and add the name
			TreeNode current_node=root;
			String text_accumulater="";
			// For "Map:Sea:Chart" the loop finds or creates branch "Map", then "Sea" under it,
			// leaving "Chart" in the accumulator for the leaf. An item with no colon becomes a
			// leaf directly under the root.
			for (int i=0; i<length; i++) {
				char c = item.charAt(i);
				if (c == ':') {
					// lookat child nodes
					boolean found=false;
					// Branches are reused by name, so items sharing a prefix share the same nodes. An
					// earlier item's leaf of that name stays a leaf.
					for (TreeNode child_node:  current_node.getChildren()) {
						// Every node is built in this constructor with an IconTreeItem value, so
						// this cast holds.
						MyHolder.IconTreeItem val =  (MyHolder.IconTreeItem) child_node.getValue();
						if (!child_node.isLeaf() && val.text.equals( text_accumulater)) {
							current_node=child_node;	
							found=true;
							text_accumulater="";
						}
					}
					if (!found) {
						MyHolder.IconTreeItem label = new MyHolder.IconTreeItem();
						label.text = text_accumulater;
						TreeNode new_node =new TreeNode(label).setViewHolder(new MyHolder(ctx, false));
						current_node.addChild(new_node);
						current_node=new_node;	
						text_accumulater="";
					}					
				}
				else {
					text_accumulater +=c;
				}
			}
						
			MyHolder.IconTreeItem label2 = new MyHolder.IconTreeItem();
			label2.text = text_accumulater;
			// The item's index in items, passed to CloseDialog when the leaf is tapped.
			label2.tag=index;
			TreeNode leaf =new TreeNode(label2).setViewHolder(new MyHolder(ctx, false));			
			current_node.addChild( leaf );
			leaf.setSelectable(true);
			if (current == index) {
				selectednode=leaf;
				leaf.setSelected(true);
			}
			
			index++;
		}
		tView = new AndroidTreeView(getContext(), root);
		containerView.addView(tView.getView());
		tView.setSelectionModeEnabled(true);
		// Expands the chain from the selected leaf up to the root, then asks the leaf's parent
		// view to bring the leaf into focus.
		if (selectednode!=null) {
			expandNodeBranch(selectednode);
			View v = (selectednode.getViewHolder()).getView();
			v.getParent().requestChildFocus( v, v );
		}
		tView.setDefaultNodeClickListener(new TreeNode.TreeNodeClickListener() {
            @Override 
            public void onClick(TreeNode node, Object value) {
            	if (node.isLeaf()) {
            		MyHolder.IconTreeItem item =  (MyHolder.IconTreeItem) value;
            		Log.d("DBG", "onClick: clicked " + item.text);
            		CloseDialog( item.tag);
            	}
            }
        });

	}
	/**
	 * Recurses upward while the level is above 0, so the root, at level 0, is expanded last and
	 * ends the walk.
	 */
	private void expandNodeBranch(TreeNode parent) {
		tView.expandNode(parent);
		if (parent.getLevel()>0)
			expandNodeBranch(parent.getParent());
	}
	

}
