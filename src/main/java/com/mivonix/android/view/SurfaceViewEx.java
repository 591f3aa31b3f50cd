/*
 * Inherits all behaviour from SurfaceView; the AttributeSet constructor is the one layout
 * inflation needs.
 */
package com.mivonix.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * SurfaceView for the video players, created in code or from a layout.
 */
public class SurfaceViewEx extends SurfaceView {

	public SurfaceViewEx(Context context) {
		super(context);
	}

	public SurfaceViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
