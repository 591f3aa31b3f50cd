/*
 * Styles a plain Button in its constructors as a filled circle at least 48 dp across, with centred
 * white text.
 */
package com.mivonix.android.view.floatingactionbutton;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;

/**
 * Round button of one solid colour; its text (android:text) is drawn white in the middle.
 */
public class FloatingActionButton extends Button {

	public FloatingActionButton(Context context) {
		this(context, null);
	}

	public FloatingActionButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		GradientDrawable round = new GradientDrawable();
		round.setShape(GradientDrawable.OVAL);
		round.setColor(Color.parseColor("#2196F3"));
		setBackground(round);

		// 48 dp in pixels: with density 2.0 this is 96, and the cast drops any fraction.
		int size = (int) (48 * getResources().getDisplayMetrics().density);
		setMinimumWidth(size);
		setMinimumHeight(size);
		// TextView keeps its own minimum apart from View's, so both pairs are set for the size to
		// hold.
		setMinWidth(size);
		setMinHeight(size);
		// Zero padding leaves the whole circle for the one-character text.
		setPadding(0, 0, 0, 0);
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
	}
}
