/*
 * Builds a themed dialog with a title, two standard buttons, up to two extra buttons and a content
 * area that holds a caller's view. The Builder makes its EmptyDialog at once, and every setter
 * writes straight into that dialog's fields. create(View) reads those fields back while it
 * inflates empty_dialog, wires the buttons, sizes the content area against the screen and inserts
 * the view. After create, getContentView returns the same sized LinearLayout, so more views can be
 * added to it. One Builder owns one dialog, so calling create again works on that same instance.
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
import com.gc.materialdesign.views.ButtonRectangle;

public class EmptyDialog extends Dialog {
	/**
	 * Assigned only by Builder.create; null before that.
	 */
	private LinearLayout contentView;
	private DialogInterface.OnClickListener positiveButtonClickListener, negativeButtonClickListener, rightButton1ClickListener, rightButton2ClickListener;
	private String positiveButtonText, negativeButtonText, rightButton1Text, rightButton2Text;
	private String title;
	/**
	 * Kept so the Builder can resolve string resources and system services from the context the
	 * caller passed in.
	 */
	private Context context;

	public LinearLayout getContentView() {
		return contentView;
	}

	public EmptyDialog(Context context) {
		super(context);
		this.context = context;
	}

	public EmptyDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;

	}

	public interface OnLoadListener {
		public void callback(Dialog dialog);
	}

	public interface OnSelectedListener {
		public void callback(Dialog dialog);
	}

	/**
	 * Null or empty text clears the label. It looks up tip1 in the dialog's current content, so a
	 * layout holding that id must be set first.
	 */
	private void setTip1(String txt) {
		if (txt == null || txt == "") {
			txt = "";
		}

		TextView tip1 = (TextView) this.findViewById(R.id.tip1);
		tip1.setText(txt);
	}

	/**
	 * Reads the same tip1 view, so it also depends on the content view being in place.
	 */
	public String getTip1() {
		TextView tip1 = (TextView) this.findViewById(R.id.tip1);
		return tip1.getText().toString();
	}

	public static class Builder {
		private EmptyDialog dialog;
		/**
		 * A width or height of 0 or less means the matching percent of the screen is used instead
		 * of a pixel size.
		 */
		private int width = 0;
		private float widthPercent = 0.6f;
		private int height = 0;
		private float heihgtPercent = 0.75f;

		public Builder setWidthPercent(float widthPercent) {
			this.widthPercent = widthPercent;
			return this;
		}

		public Builder setHeihgtPercent(float heihgtPercent) {
			this.heihgtPercent = heihgtPercent;
			return this;
		}

		public Builder setWidth(int width) {
			this.width = width;
			return this;
		}

		public Builder setHeight(int height) {
			this.height = height;
			return this;
		}

		public Builder(Context context) {
			// The dialog exists from the start so the setters below can store the title, labels
			// and listeners directly on it.
			dialog = new EmptyDialog(context, R.style.MsgDialog1);
		}

		public Builder setTitle(String title) {
			dialog.title = title;
			return this;
		}

		public Builder setPositiveButton(int positiveButtonText, DialogInterface.OnClickListener listener) {
			// The resource id is turned into text now, through the context given to the Builder.
			dialog.positiveButtonText = dialog.context.getText(positiveButtonText).toString();
			dialog.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setPositiveButton(String positiveButtonText, DialogInterface.OnClickListener listener) {
			dialog.positiveButtonText = positiveButtonText;
			dialog.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setRightButton1(String text, DialogInterface.OnClickListener listener) {
			dialog.rightButton1Text = text;
			dialog.rightButton1ClickListener = listener;
			return this;
		}

		public Builder setRightButton2(String text, DialogInterface.OnClickListener listener) {
			dialog.rightButton2Text = text;
			dialog.rightButton2ClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(int negativeButtonText, DialogInterface.OnClickListener listener) {
			dialog.negativeButtonText = dialog.context.getText(negativeButtonText).toString();
			dialog.negativeButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String negativeButtonText, DialogInterface.OnClickListener listener) {
			dialog.negativeButtonText = negativeButtonText;
			dialog.negativeButtonClickListener = listener;
			return this;
		}

		public EmptyDialog create(View view) {
			LayoutInflater inflater = (LayoutInflater) dialog.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout1 = inflater.inflate(R.layout.empty_dialog, null);
			dialog.addContentView(layout1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			((TextView) layout1.findViewById(R.id.title)).setText(dialog.title);

			// With no label set, the button gets a default one, so the positive and negative
			// buttons always end up labelled and wired.
			if (dialog.positiveButtonText == null) {
				dialog.positiveButtonText = "选择";
			}

			if (dialog.positiveButtonText != null) {
				Button btn = (Button) layout1.findViewById(R.id.positiveButton);
				btn.setText(dialog.positiveButtonText);
				btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Without a listener the click does nothing and the dialog stays open; a
						// listener must dismiss the dialog itself if needed.
						if (dialog.positiveButtonClickListener != null) {
							dialog.positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
						}
					}
				});

			}

			if (dialog.negativeButtonText == null) {
				dialog.negativeButtonText = "取消";
			}
			if (dialog.negativeButtonText != null) {
				((Button) layout1.findViewById(R.id.negativeButton)).setText(dialog.negativeButtonText);
				((Button) layout1.findViewById(R.id.negativeButton)).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// A listener replaces the default: the button cancels the dialog only when
						// no listener is set.
						if (dialog.negativeButtonClickListener != null) {
							dialog.negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
						} else {
							dialog.cancel();
						}
					}
				});
			}

			// The extra buttons are touched only when a listener is set; a null text keeps the
			// label from the layout.
			if (dialog.rightButton1ClickListener != null) {
				ButtonRectangle btn = (ButtonRectangle) layout1.findViewById(R.id.btnRight1);
				btn.setVisibility(View.VISIBLE);

				if (dialog.rightButton1Text != null) {
					btn.setText(dialog.rightButton1Text);
				}
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Passes 11 here and 12 for the second button, so one listener shared by
						// both can tell which was pressed.
						dialog.rightButton1ClickListener.onClick(dialog, 11);
					}
				});
			}
			if (dialog.rightButton2ClickListener != null) {
				com.gc.materialdesign.views.Button btn = (com.gc.materialdesign.views.Button) layout1.findViewById(R.id.btnRight2);
				btn.setVisibility(View.VISIBLE);

				if (dialog.rightButton2Text != null) {
					btn.setText(dialog.rightButton2Text);
				}
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.rightButton2ClickListener.onClick(dialog, 12);
					}
				});
			}

			((LinearLayout) layout1.findViewById(R.id.content)).removeAllViews();
			// The content area is emptied first so it ends up holding only the caller's view.
			dialog.contentView = (LinearLayout) layout1.findViewById(R.id.content);
			ViewGroup.LayoutParams lp = dialog.contentView.getLayoutParams();
			WindowManager wm1 = (WindowManager) dialog.context.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics dm = new DisplayMetrics();
			wm1.getDefaultDisplay().getMetrics(dm);
			// Example: on a 1080 by 1920 pixel display with the defaults, width is 1080 * 0.6 =
			// 648 and height is 1920 * 0.75 = 1440; a positive value from setWidth or setHeight
			// overrides that side alone.
			if (width > 0) {
				lp.width = width;
			} else {
				lp.width = (int) (dm.widthPixels * widthPercent);
			}
			if (height > 0) {
				lp.height = height;
			} else {
				lp.height = (int) (dm.heightPixels * heihgtPercent);
			}
			dialog.contentView.setLayoutParams(lp);

			// A null view leaves the sized area empty for the caller to fill through
			// getContentView.
			if (view != null) {
				dialog.contentView.addView(view);
			}

			dialog.setContentView(layout1);

			return dialog;
		}

	}

}
