/*
 * Maps a home-screen tag to a new fragment instance; an unknown or null tag gives null, so callers
 * must check the result.
 */
package com.ralsarel.base;

import com.pelbevan.periodparking.CarparkMaperFragment;
import com.ralsarel.carpark.activity.MyCarparkActivity;

/**
 * 根据Tag创建首页的内容Fragment
 */
public class FragmentFactory {

	public static BaseFragment getFragmentByTag(String tag) {
		// Comparing from the constant side keeps a null tag from throwing.
		if (CarparkMaperFragment.FRAGMENT_TAG.equals(tag)) {
			return new CarparkMaperFragment();
		} else if (MyCarparkActivity.FRAGMENT_TAG.equals(tag)) {
			return new MyCarparkActivity();
		}
		return null;
	}
}
