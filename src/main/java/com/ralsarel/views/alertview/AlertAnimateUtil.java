/*
 * Picks the enter or exit animation resource for an alert by gravity: center fades, bottom slides,
 * and any other gravity yields -1.
 */
package com.ralsarel.views.alertview;

import android.view.Gravity;

import com.pelbevan.periodparking.R;

public class AlertAnimateUtil {

	private static final int INVALID = -1;

	static int getAnimationResource(int gravity, boolean animIn) {
		int animationResource = INVALID;
		switch (gravity) {
			case Gravity.CENTER:
				animationResource = animIn ? R.anim.fade_in_center : R.anim.fade_out_center;
				break;
			case Gravity.BOTTOM:
				animationResource = animIn ? R.anim.slide_in_bottom : R.anim.slide_out_bottom;
				break;
		}
		return animationResource;
	}

}
