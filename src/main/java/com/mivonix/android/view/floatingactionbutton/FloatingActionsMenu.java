/*
 * Lays out inflated buttons in a centred column and appends its own main button after inflation,
 * so that button lands last. The expanded flag and each child's visibility move together through
 * expand and collapse. toggle, wired to the main button's click, picks between the two.
 */
package com.mivonix.android.view.floatingactionbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Column of the FloatingActionButtons given in the layout, with a main button added below them.
 * The main button shows (expand) or hides (collapse) the others; it starts collapsed.
 */
public class FloatingActionsMenu extends LinearLayout {
	private FloatingActionButton mainButton;
	private boolean expanded = false;

	public FloatingActionsMenu(Context context) {
		this(context, null);
	}

	public FloatingActionsMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);

		// Made here but added only in onFinishInflate, which runs after the layout's children are
		// in place.
		mainButton = new FloatingActionButton(context);
		mainButton.setText("+");
		mainButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggle();
			}
		});
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		addView(mainButton);
		collapse();
	}

	public void expand() {
		expanded = true;
		mainButton.setText("×");
		showButtons(View.VISIBLE);
	}

	public void collapse() {
		expanded = false;
		mainButton.setText("+");
		showButtons(View.GONE);
	}

	public void toggle() {
		if (expanded) {
			collapse();
		} else {
			expand();
		}
	}

	private void showButtons(int visibility) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Every child except the main button is switched, including any added later.
			if (child != mainButton) {
				child.setVisibility(visibility);
			}
		}
	}
}
