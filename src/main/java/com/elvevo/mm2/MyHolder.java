/*
 * Renders each tree node as a row with its text, an optional checkbox and a folder icon.
 * createNodeView inflates the row, gives leaves a leaf icon and a grey background when selected,
 * and gives other nodes an icon that depends on whether they are expanded. toggle swaps that icon
 * later, using the icon view that createNodeView saved.
 */
package com.elvevo.mm2;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.unnamed.b.atv.model.TreeNode;

class MyHolder extends TreeNode.BaseNodeViewHolder<MyHolder.IconTreeItem> {
    /**
     * Set by createNodeView, so toggle needs that call to have happened first.
     */
    private ImageView folder_icon_view;
    private boolean showCheckbox = false;

    static class IconTreeItem {
        int tag;
        String text;
        boolean checked;

    }

    MyHolder(Context context, boolean showCheckbox) {
        super(context);
        this.showCheckbox = showCheckbox;
    }

    @Override
    public View createNodeView(TreeNode node, IconTreeItem value) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.tree_list_item, null, false);
        TextView tvValue = view.findViewById(R.id.itemtext);
        tvValue.setText(value.text);

        /* the folder icon of this item, indented by the level of the node */
        folder_icon_view = (ImageView) view.findViewById(R.id.itemicon);
        if (!showCheckbox) {
            // GONE removes the checkbox from the layout, so it also takes no space.
            view.findViewById(R.id.checkBox).setVisibility(View.GONE);
        }

        // Leaf and expanded state come from the holder's mNode, while selection comes from the
        // node argument.
        if (mNode.isLeaf()) {
            folder_icon_view.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.folderleaf));
            if (node.isSelected()) {
                view.setBackgroundColor(Color.LTGRAY);
            }
        } else {
            folder_icon_view.setImageDrawable(ContextCompat.getDrawable(context,
                    mNode.isExpanded() ? R.drawable.folderdown : R.drawable.folderopen));
        }
        // The icon is indented 30 px per level, so a node at level 2 gets 60 px of left padding.
        folder_icon_view.setPadding(mNode.getLevel()*30, 0, 0, 0);
        return view;
    }
    @Override
    public void toggle(boolean active) {
        // Leaves keep their icon when toggled.
        if(!mNode.isLeaf()) {
            folder_icon_view.setImageDrawable(ContextCompat.getDrawable(context,
                    active ? R.drawable.folderdown : R.drawable.folderopen));
        }
    }
}
