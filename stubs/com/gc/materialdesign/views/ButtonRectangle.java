// Stands in for com.gc.materialdesign.views.ButtonRectangle of the material-design widget library
// (not on Maven Central): a plain Android button.
package com.gc.materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;

public class ButtonRectangle extends Button {

	public ButtonRectangle(Context context) {
		super(context);
	}

	public ButtonRectangle(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
