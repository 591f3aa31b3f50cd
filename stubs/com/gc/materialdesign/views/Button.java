// Stands in for com.gc.materialdesign.views.Button of the material-design widget library
// (not on Maven Central): a plain Android button.
package com.gc.materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;

public class Button extends android.widget.Button {

	public Button(Context context) {
		super(context);
	}

	public Button(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
