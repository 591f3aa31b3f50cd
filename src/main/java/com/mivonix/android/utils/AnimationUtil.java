/*
 * Starts a linear alpha animation on a view that runs from start to end and back forever, and
 * returns it so the caller can cancel it. The shorter overload uses 1000 ms per pass.
 */
package com.mivonix.android.utils;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;

public class AnimationUtil {

	public static AlphaAnimation repeatAlpha(View v, float start, float end) {
		return repeatAlpha(v, start, end, 1000);
	}

	public static AlphaAnimation repeatAlpha(View v, float start, float end,
			int duration) {

		AlphaAnimation alpha = new AlphaAnimation(start, end);
		alpha.setInterpolator(new LinearInterpolator());
		alpha.setRepeatMode(Animation.REVERSE);
		alpha.setRepeatCount(Animation.INFINITE);
		alpha.setDuration(duration);

		v.startAnimation(alpha);

		return alpha;
	}

}
