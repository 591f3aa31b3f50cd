/*
 * Shows a tree of choices in a dialog, filled lazily through an OnLoadListener and read back
 * through an OnSelectedListener. The Builder gathers top-level nodes on its own root. create
 * builds the dialog, wraps that root in a TreeView in selection mode, and copies the tree view,
 * root, context and load listener onto the dialog. It then calls the load listener with id "0" and
 * the root so the caller can add nodes. Nodes added through the dialog's addData either load their
 * children on first click or act as selectable items whose path is shown in tip1, and reset
 * empties the root and runs that first load again.
 */
package com.mivonix.android.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivonix.android.R;
import com.mivonix.android.view.treeview1.SimpleViewHolder;
import com.mivonix.android.view.treeview1.SimpleViewHolder.TreeValue;
import com.mivonix.android.view.treeview1.TreeNode;
import com.mivonix.android.view.treeview1.TreeView;
import com.gc.materialdesign.views.ButtonRectangle;

import java.util.List;

public class SimpleTreeDialog extends Dialog {
	/**
	 * Only Builder.create assigns it; the constructors do not, and addData needs it to build view
	 * holders.
	 */
	private Context context;
	/**
	 * Public fields set by Builder.create and read by reset and addData.
	 */
	public TreeNode root;
	private OnLoadListener loadListener;
	public TreeView treeView;

	public SimpleTreeDialog(Context context) {
		super(context);
	}

	public SimpleTreeDialog(Context context, int theme) {
		super(context, theme);
	}

	public interface OnLoadListener {
		public void callback(String id, TreeNode parent, TreeView tView, Dialog dialog);
	}

	public interface OnSelectedListener {
		public void callback(String id, String text, TreeView tView, Dialog dialog);
	}

	public void reset() {
		List<TreeNode> list = root.getChildren();

		// The children are copied to an array first, and the loop deletes from that snapshot.
		TreeNode[] arr = new TreeNode[list.size()];
		list.toArray(arr);
		for (int i = 0; i < arr.length; i++) {
			root.deleteChild(arr[i]);
		}
		list = root.getChildren();
		System.out.println(list.size());

		treeView.collapseAll();
		treeView.expandAll();

		treeView.deselectAll();

		// Puts the path label back to its placeholder before the tree is reloaded.
		setTip1(null);

		if (loadListener != null) {
			// Uses the same id "0" as create, so the listener refills the root as it did on first
			// open.
			loadListener.callback("0", root, treeView, this);
		}

	}

	/**
	 * Null or empty shows a not-selected placeholder.
	 */
	private void setTip1(String txt) {
		if (txt == null || txt.isEmpty()) {
			txt = "[未选择]";
		}
		TextView tip1 = (TextView) findViewById(R.id.tip1);
		tip1.setText(txt);
	}

	/**
	 * Returns the current path text, or the placeholder after a reset.
	 */
	public String getTip1() {
		TextView tip1 = (TextView) findViewById(R.id.tip1);
		return tip1.getText().toString();
	}

	public void addData(TreeNode parentNode, String id, String text) {
		addData(parentNode, id, text, false);
	}

	/**
	 * isItem true makes the node selectable and shown in tip1; false makes it a branch whose
	 * children come from the load listener.
	 */
	public void addData(TreeNode parentNode, String id, String text, Boolean isItem) {
		// Captured because inside the click listener this would refer to the listener, not the
		// dialog.
		final SimpleTreeDialog dialog1 = this;
		TreeNode node = new TreeNode(new SimpleViewHolder.TreeValue(id, text, isItem)).setViewHolder(new SimpleViewHolder(context));
		TreeNode.TreeNodeClickListener listener = new TreeNode.TreeNodeClickListener() {
			@Override
			public void onClick(TreeNode node, Object value) {
				TreeValue treeValue = (TreeValue) node.getValue();
				if (treeValue.isItem) {
					// Clearing every selection first keeps at most one item selected.
					treeView.deselectAll();
					node.setSelected(!node.isSelected());

					List<TreeNode> nodes = treeView.getSelected();
					if (nodes != null && nodes.size() > 0) {
						TreeNode item = nodes.get(0);
						StringBuilder sb = new StringBuilder();
						sb.append(((TreeValue) nodes.get(0).getValue()).text);
						// Builds the path by prepending parents: a node at level 3 runs the loop
						// twice, turning C into B > C and then A > B > C.
						int level = item.getLevel();
						for (int i = 1; i < level; i++) {
							item = item.getParent();
							sb.insert(0, ((TreeValue) item.getValue()).text + " > ");
						}

						setTip1(sb.toString());

					}

				} else {
					// A branch is loaded only while it has no children and is collapsed, so an
					// already loaded branch is not fetched again on later clicks.
					if (node.getChildren().size() <= 0 && loadListener != null) {
						if (!node.isExpanded()) {
							loadListener.callback(((TreeValue) node.getValue()).id, node, treeView, dialog1);
						}
					}
				}

			}
		};
		node.setClickListener(listener);

		parentNode.addChildren(node);

	}

	public static class Builder {
		private Context context;
		private String title;
		private SimpleTreeDialog dialog;
		private DialogInterface.OnClickListener positiveButtonClickListener, negativeButtonClickListener, rightButton1ClickListener, rightButton2ClickListener;
		private String positiveButtonText, negativeButtonText, rightButton1Text, rightButton2Text;
		private TreeNode root;
		private OnLoadListener loadListener;
		private OnSelectedListener selectedListener;
		/**
		 * Null until create runs.
		 */
		private TreeView tView;

		public TreeView getTreeView() {
			return tView;
		}

		public Builder(Context context) {
			this.context = context;
			root = TreeNode.root();
		}

		public Builder addData(String id, String text) {
			return addData(id, text, false);
		}

		/**
		 * Nodes built here behave differently from those added by the dialog's addData. A branch
		 * with children ignores the click, and any other node, item or not, calls the load
		 * listener without touching selection or tip1.
		 */
		public Builder addData(String id, String text, Boolean isItem) {
			TreeNode tree = new TreeNode(new TreeValue(id, text, isItem)).setViewHolder(new SimpleViewHolder(context));
			TreeNode.TreeNodeClickListener listener = new TreeNode.TreeNodeClickListener() {
				@Override
				public void onClick(TreeNode node, Object value) {
					TreeValue treeValue = (TreeValue) node.getValue();

					if (!treeValue.isItem && node.getChildren().size() > 0) {
						return;
					}
					if (loadListener != null) {
						// tView and dialog are read from the Builder at click time, so they hold
						// the values set by create.
						loadListener.callback(((TreeValue) node.getValue()).id, node, tView, dialog);
					}

				}
			};
			tree.setClickListener(listener);
			root.addChildren(tree);
			return this;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setPositiveButton(int positiveButtonText, DialogInterface.OnClickListener listener) {
			this.positiveButtonText = context.getText(positiveButtonText).toString();
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setPositiveButton(String positiveButtonText, DialogInterface.OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setRightButton1(String text, DialogInterface.OnClickListener listener) {
			rightButton1Text = text;
			rightButton1ClickListener = listener;
			return this;
		}

		public Builder setRightButton2(String text, DialogInterface.OnClickListener listener) {
			rightButton2Text = text;
			rightButton2ClickListener = listener;
			return this;
		}

		public Builder setSelectedListener(OnSelectedListener listener) {
			this.selectedListener = listener;
			return this;
		}

		public Builder setLoadListener(OnLoadListener listener) {
			this.loadListener = listener;
			return this;
		}

		public Builder setNegativeButton(int negativeButtonText, DialogInterface.OnClickListener listener) {
			this.negativeButtonText = context.getText(negativeButtonText).toString();
			this.negativeButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String negativeButtonText, DialogInterface.OnClickListener listener) {
			this.negativeButtonText = negativeButtonText;
			this.negativeButtonClickListener = listener;
			return this;
		}

		public SimpleTreeDialog create() {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The dialog is made here rather than in the constructor, so each create gives a new
			// dialog over the same root.
			dialog = new SimpleTreeDialog(context, R.style.MsgDialog1);
			View layout1 = inflater.inflate(R.layout.tree_dialog_1, null);
			dialog.addContentView(layout1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			((TextView) layout1.findViewById(R.id.title)).setText(title);

			if (positiveButtonText == null) {
				positiveButtonText = "选择";
			}

			if (positiveButtonText != null) {
				Button btn = (Button) layout1.findViewById(R.id.positiveButton);
				btn.setText(positiveButtonText);
				btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The positive listener runs before the selected listener, and neither
						// step dismisses the dialog.
						if (positiveButtonClickListener != null) {
							positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
						}
						if (selectedListener != null) {
							List<TreeNode> list = tView.getSelected();

							// With nothing selected, the selected listener is not called.
							if (list != null && list.size() > 0) {
								TreeValue value = (TreeValue) list.get(0).getValue();
								selectedListener.callback(value.id, value.text, tView, dialog);

							}

						}
					}
				});

			}

			if (negativeButtonText == null) {
				negativeButtonText = "取消";
			}
			if (negativeButtonText != null) {
				((Button) layout1.findViewById(R.id.negativeButton)).setText(negativeButtonText);
				((Button) layout1.findViewById(R.id.negativeButton)).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (negativeButtonClickListener != null) {
							negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
						} else {
							// Without a negative listener the button cancels the dialog; a
							// listener takes over that job.
							dialog.cancel();
						}

					}
				});
			}

			if (rightButton1ClickListener != null) {
				ButtonRectangle btn = (ButtonRectangle) layout1.findViewById(R.id.btnRight1);
				btn.setVisibility(View.VISIBLE);

				if (rightButton1Text != null) {
					btn.setText(rightButton1Text);
				}
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Passes 11 here and 12 for the second button so a shared listener can
						// tell them apart.
						rightButton1ClickListener.onClick(dialog, 11);
					}
				});
			}
			if (rightButton2ClickListener != null) {
				com.gc.materialdesign.views.Button btn = (com.gc.materialdesign.views.Button) layout1.findViewById(R.id.btnRight2);
				btn.setVisibility(View.VISIBLE);

				if (rightButton2Text != null) {
					btn.setText(rightButton2Text);
				}
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						rightButton2ClickListener.onClick(dialog, 12);
					}
				});
			}

			// The button click handlers read tView only when clicked, so creating it after wiring
			// them is enough.
			tView = new TreeView(context, root);
			tView.setSelectionModeEnabled(true);
			tView.setDefaultAnimation(true);

			((LinearLayout) layout1.findViewById(R.id.content)).removeAllViews();
			LinearLayout content = (LinearLayout) layout1.findViewById(R.id.content);
			ViewGroup.LayoutParams lp = content.getLayoutParams();
			WindowManager wm1 = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics dm = new DisplayMetrics();
			wm1.getDefaultDisplay().getMetrics(dm);
			// Unlike the EmptyDialog builder, the size is fixed: on a 1080 by 1920 display the
			// area is 648 by 1440 pixels.
			lp.width = (int) (dm.widthPixels * 0.6);
			lp.height = (int) (dm.heightPixels * 0.75);
			content.setLayoutParams(lp);
			content.addView(tView.getView());

			dialog.setContentView(layout1);
			dialog.treeView = tView;
			dialog.root = root;
			// The fields are copied before the first load so the listener can already call addData
			// and reset on this dialog.
			dialog.context = context;
			dialog.loadListener = loadListener;
			if (loadListener != null) {
				loadListener.callback("0", root, tView, dialog);

			}

			return dialog;
		}

	}

}
