/*
 * Inherits all behaviour from ViewPager; only the two constructors, plain and with an
 * AttributeSet, are passed through.
 */
package com.mivonix.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * ViewPager of the support library, for layouts (ActivityBase.findViewPagerEx).
 */
public class ViewPagerEx extends ViewPager {

	public ViewPagerEx(Context context) {
		super(context);
	}

	public ViewPagerEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
