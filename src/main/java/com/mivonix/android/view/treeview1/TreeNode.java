/*
 * Holds one tree's structure: each node keeps its parent and an ordered list of children, and the
 * topmost node, found by walking parent links, carries the TreeView showing it. Adding or deleting
 * a child walks up to that node and asks its TreeView to redraw the changed node's children. A
 * node also carries expanded and selected flags, an optional click listener and the holder that
 * builds its view. setViewHolder links the holder back to the node so the holder can read the
 * node's value when it builds.
 */
package com.mivonix.android.view.treeview1;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a TreeView: a value, its children and the holder that draws it. The root (root()) has
 * level 0 and no view of its own; its children are level 1.
 */
public class TreeNode {
    private Object value;
    private TreeNode parent;
    private final List<TreeNode> children = new ArrayList<TreeNode>();
    private boolean selected;
    /**
     * May be set before any view exists; TreeView applies it when it first builds this node's
     * view.
     */
    private boolean expanded;
    private TreeNodeClickListener clickListener;
    private BaseNodeViewHolder viewHolder;

    /** Set on the root by the TreeView showing it, so added or deleted children show at once. */
    TreeView treeView;

    public static TreeNode root() {
        return new TreeNode(null);
    }

    public TreeNode(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public TreeNode getParent() {
        return parent;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public TreeNode addChildren(TreeNode... nodes) {
        for (TreeNode node : nodes) {
            // The parent link is set only here; getLevel, isRoot and refreshView all walk it.
            node.parent = this;
            children.add(node);
        }
        // One redraw after the whole batch, not one per node; returning this lets calls be
        // chained.
        refreshView();
        return this;
    }

    public void deleteChild(TreeNode node) {
        // When node is not a child here, nothing changes and nothing is redrawn.
        if (children.remove(node)) {
            node.parent = null;
            refreshView();
        }
    }

    private void refreshView() {
        TreeNode top = this;
        // Walks to the topmost ancestor, because only the node given to a TreeView holds treeView.
        while (top.parent != null) {
            top = top.parent;
        }
        if (top.treeView != null) {
            // Passes this node, not the top one, so only the changed children box is refilled.
            top.treeView.refreshChildren(this);
        }
    }

    public int getLevel() {
        int level = 0;
        // Counts ancestors: a child of the root gives 1, and its child gives 2.
        for (TreeNode node = parent; node != null; node = node.parent) {
            level++;
        }
        return level;
    }

    public boolean isRoot() {
        // A node detached by deleteChild also has no parent, so it reports true as well.
        return parent == null;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public TreeNodeClickListener getClickListener() {
        return clickListener;
    }

    public TreeNode setClickListener(TreeNodeClickListener listener) {
        this.clickListener = listener;
        return this;
    }

    public BaseNodeViewHolder getViewHolder() {
        return viewHolder;
    }

    public TreeNode setViewHolder(BaseNodeViewHolder viewHolder) {
        this.viewHolder = viewHolder;
        if (viewHolder != null) {
            // The back link lets getView pass this node and its value to createNodeView.
            viewHolder.mNode = this;
        }
        return this;
    }

    /**
     * Runs on a click of the node, before the TreeView expands or collapses it.
     */
    public interface TreeNodeClickListener {
        void onClick(TreeNode node, Object value);
    }

    /**
     * Draws one node. getView gives the node's view (from createNodeView) above the box of its
     * children's views.
     */
    public static abstract class BaseNodeViewHolder<E> {
        protected Context context;
        protected TreeNode mNode;
        private View mView;
        View nodeView;
        LinearLayout childrenView;

        public BaseNodeViewHolder(Context context) {
            this.context = context;
        }

        public abstract View createNodeView(TreeNode node, E value);

        @SuppressWarnings("unchecked")
        public View getView() {
            // Built once; later calls return the same box, so its listeners and child views stay
            // in place.
            if (mView == null) {
                LinearLayout box = new LinearLayout(context);
                box.setOrientation(LinearLayout.VERTICAL);
                nodeView = createNodeView(mNode, (E) mNode.getValue());
                box.addView(nodeView);
                childrenView = new LinearLayout(context);
                childrenView.setOrientation(LinearLayout.VERTICAL);
                childrenView.setVisibility(View.GONE);
                box.addView(childrenView);
                mView = box;
            }
            return mView;
        }

        boolean isViewCreated() {
            return mView != null;
        }

        /** Called when the node expands (true) or collapses (false). */
        public void toggle(boolean active) {
        }

        /** Called when the TreeView's selection mode is set, and when its selection is cleared. */
        public void toggleSelectionMode(boolean editModeEnabled) {
        }
    }
}
