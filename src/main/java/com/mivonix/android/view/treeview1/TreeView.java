/*
 * Builds views lazily from a TreeNode tree. getView creates the scroll container and fills it with
 * the root's children. Each node's view is built on first display by its holder, with a click
 * handler attached. Expanding refills a node's children box from its current child list, so the
 * box matches the tree; collapsing only hides it. Tree-wide operations walk a depth-first list
 * from allNodes, and the selection-mode flag is kept here and passed to each holder whose view
 * exists.
 */
package com.mivonix.android.view.treeview1;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the children of a root TreeNode in a scrolling column. A click on a node runs the node's
 * click listener first and then expands or collapses it, so children added by the listener show.
 * Indenting by level is left to each node's view holder.
 */
public class TreeView {
    private Context context;
    private TreeNode root;
    private boolean selectionModeEnabled;
    private boolean useDefaultAnimation;
    private ScrollView view;
    private LinearLayout rootView;

    public TreeView(Context context, TreeNode root) {
        this.context = context;
        this.root = root;
        // Links the tree back to this view so TreeNode changes can call refreshChildren.
        root.treeView = this;
    }

    public View getView() {
        if (view == null) {
            view = new ScrollView(context);
            rootView = new LinearLayout(context);
            rootView.setOrientation(LinearLayout.VERTICAL);
            // A ScrollView takes a single child, so all rows live in this one column.
            view.addView(rootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            fillChildren(root);
        }
        return view;
    }

    public void setSelectionModeEnabled(boolean selectionModeEnabled) {
        this.selectionModeEnabled = selectionModeEnabled;
        for (TreeNode node : allNodes(root, new ArrayList<TreeNode>())) {
            // Nodes without views yet get the flag later, when nodeView builds them.
            if (node.getViewHolder().isViewCreated()) {
                node.getViewHolder().toggleSelectionMode(selectionModeEnabled);
            }
        }
    }

    /** With true, children fade in when their node expands. */
    public void setDefaultAnimation(boolean defaultAnimation) {
        this.useDefaultAnimation = defaultAnimation;
    }

    public void expandAll() {
        // The list is parent-first, so a parent's expansion builds its children's views before
        // their own turn comes; otherwise they would only get the flag.
        for (TreeNode node : allNodes(root, new ArrayList<TreeNode>())) {
            expandNode(node);
        }
    }

    public void collapseAll() {
        for (TreeNode node : allNodes(root, new ArrayList<TreeNode>())) {
            collapseNode(node);
        }
    }

    public void deselectAll() {
        for (TreeNode node : allNodes(root, new ArrayList<TreeNode>())) {
            node.setSelected(false);
        }
        // Re-sends the current mode so holders can redraw their cleared state.
        setSelectionModeEnabled(selectionModeEnabled);
    }

    /** The selected nodes, top down; empty while selection mode is off. */
    public List<TreeNode> getSelected() {
        List<TreeNode> selected = new ArrayList<TreeNode>();
        if (selectionModeEnabled) {
            for (TreeNode node : allNodes(root, new ArrayList<TreeNode>())) {
                if (node.isSelected()) {
                    selected.add(node);
                }
            }
        }
        return selected;
    }

    private List<TreeNode> allNodes(TreeNode parent, List<TreeNode> list) {
        // Depth-first, parent before children; the node passed in is not itself listed.
        for (TreeNode node : parent.getChildren()) {
            list.add(node);
            allNodes(node, list);
        }
        return list;
    }

    private void toggleNode(TreeNode node) {
        if (node.isExpanded()) {
            collapseNode(node);
        } else {
            expandNode(node);
        }
    }

    private void expandNode(TreeNode node) {
        node.setExpanded(true);
        TreeNode.BaseNodeViewHolder holder = node.getViewHolder();
        // Without a view only the flag changes; nodeView expands the node once its view is built.
        if (holder.isViewCreated()) {
            // The box is refilled on every expand, so children added while the node was collapsed
            // show up.
            fillChildren(node);
            holder.childrenView.setVisibility(View.VISIBLE);
            if (useDefaultAnimation) {
                AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
                fadeIn.setDuration(200);
                holder.childrenView.startAnimation(fadeIn);
            }
            holder.toggle(true);
        }
    }

    private void collapseNode(TreeNode node) {
        node.setExpanded(false);
        TreeNode.BaseNodeViewHolder holder = node.getViewHolder();
        if (holder.isViewCreated()) {
            // Child views are kept, only hidden, so the next expand reuses them.
            holder.childrenView.setVisibility(View.GONE);
            holder.toggle(false);
        }
    }

    /**
     * Called by a node whose children changed: redraws them when they are on show.
     */
    void refreshChildren(TreeNode parent) {
        // isRoot is tested first because the root has no view holder; a collapsed or unbuilt node
        // is filled at its next expand instead.
        if (parent.isRoot() || (parent.isExpanded() && parent.getViewHolder().isViewCreated())) {
            fillChildren(parent);
        }
    }

    /** Puts the views of the node's children, in order, into its box of children. */
    private void fillChildren(TreeNode parent) {
        LinearLayout box = parent.isRoot() ? rootView : parent.getViewHolder().childrenView;
        // rootView is null until getView runs, and childrenView is null until the holder builds
        // its view.
        if (box == null) {
            return;
        }
        box.removeAllViews();
        for (TreeNode node : parent.getChildren()) {
            box.addView(nodeView(node));
        }
    }

    private View nodeView(final TreeNode node) {
        TreeNode.BaseNodeViewHolder holder = node.getViewHolder();
        if (!holder.isViewCreated()) {
            holder.getView();
            // Only the node's own row takes the click, not its children box, so a click on a child
            // never toggles this node.
            holder.nodeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (node.getClickListener() != null) {
                        node.getClickListener().onClick(node, node.getValue());
                    }
                    toggleNode(node);
                }
            });
            // Applies an expanded flag that was set before the view existed; this recurses into
            // the children.
            if (node.isExpanded()) {
                expandNode(node);
            }
            holder.toggleSelectionMode(selectionModeEnabled);
        }
        View nodeView = holder.getView();
        // A view can have only one parent and addView fails otherwise, so it is taken out of any
        // box it is still in, such as the old parent's box after a move.
        if (nodeView.getParent() != null) {
            ((ViewGroup) nodeView.getParent()).removeView(nodeView);
        }
        return nodeView;
    }
}
