/*
 * Builds the row view for one tree node from a TreeValue and recolors its icon when the node is
 * toggled or selection mode changes. createNodeView must run before toggle or toggleSelectionMode,
 * because ref reads the ico field that createNodeView assigns. The selection state comes from the
 * inherited mNode. The value field keeps the TreeValue passed to the latest createNodeView call.
 */
package com.mivonix.android.view.treeview1;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivonix.android.R;
import com.mivonix.android.utils.TypefaceManager;

public class SimpleViewHolder  extends TreeNode.BaseNodeViewHolder<SimpleViewHolder.TreeValue> {
    TextView tv;

    TextView ico;

    public SimpleViewHolder(Context context) {
        super(context);
    }

    public static class TreeValue {
        public String id;
        public String icon;
        public String text;
        public Boolean isItem;

        public TreeValue(String id, String text, String icon) {
            this(id, text, icon, false);
        }

        /**
         * An item row gets an empty icon string; the icon glyph comes from the font in
         * createNodeView instead.
         */
        public TreeValue(String id, String text, Boolean isItem) {
            this(id, text, "", isItem);
        }

        public TreeValue(String id, String text) {
            this(id, text, "", false);
        }

        /**
         * isItem is a boxed Boolean that createNodeView unboxes, so a null value throws inside its
         * try block and the icon text stays unset.
         */
        public TreeValue(String id, String text, String icon, Boolean isItem) {
            this.id = id;
            this.icon = icon;
            this.text = text;
            this.isItem = isItem;
        }
    }

    @Override
    public View createNodeView(TreeNode node, TreeValue value) {


        this.value = value;
        LayoutInflater inflater = LayoutInflater.from(context);
        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.tree_node_1, null, false);

        tv = (TextView) view.findViewById(R.id.txt1);

        ico = (TextView) view.findViewById(R.id.ico);

        // indent by tree level
        view.setPadding((node.getLevel() - 1) * 50, 0, 0, 0);


        try {
            // Font loading errors are caught below and only logged, so the row still shows its
            // text.
            Typeface type = TypefaceManager.load(context.getAssets(), "fonts/acu.ttf");

            ico.setTypeface(type);

            if (value.isItem) {
                ico.setText(R.string.acufont_tianjia);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        tv.setText(value.text);

        return view;
    }

    @Override
    public void toggle(boolean active) {

        ref();
    }

    @Override
    public void toggleSelectionMode(boolean editModeEnabled) {
        ref();
    }

    TreeValue value = null;


    private void ref() {
        // Red when the node is selected, grey otherwise.
        ico.setTextColor(mNode.isSelected() ? Color.RED : Color.parseColor("#777777"));
    }
}
