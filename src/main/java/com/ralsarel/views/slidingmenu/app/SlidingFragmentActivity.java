/*
 * Hosts a SlidingMenu as the activity's whole window content. setContentView routes the given view
 * into the menu's content layer, and setBehindContentView inflates a layout into its menu layer.
 * Either call attaches the SlidingMenu to the window the first time. onCreate must run before
 * either setter, because both use the SlidingMenu it creates.
 */
package com.ralsarel.views.slidingmenu.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.ralsarel.views.slidingmenu.SlidingMenu;

/**
 * 带侧滑菜单的FragmentActivity：窗口内容是一个SlidingMenu，setContentView的内容放在上层，
 * setBehindContentView的菜单放在底层，两者都在窗口中，所以findViewById都能找到。
 */
public class SlidingFragmentActivity extends FragmentActivity {

	private SlidingMenu mSlidingMenu;
	/**
	 * Guards attachSlidingMenu, so the SlidingMenu goes to the window's real setContentView at
	 * most once, however many setters run.
	 */
	private boolean mAttached;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSlidingMenu = new SlidingMenu(this);
	}

	private void attachSlidingMenu() {
		if (!mAttached) {
			mAttached = true;
			// Calls super because this class's own setContentView would hand the SlidingMenu to
			// setContent on itself.
			super.setContentView(mSlidingMenu, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	@Override
	public void setContentView(int layoutResID) {
		setContentView(getLayoutInflater().inflate(layoutResID, null));
	}

	@Override
	public void setContentView(View view) {
		setContentView(view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		// The params are stored on the view itself, since the view goes into the SlidingMenu
		// rather than straight into the window.
		view.setLayoutParams(params);
		mSlidingMenu.setContent(view);
		attachSlidingMenu();
	}

	public void setBehindContentView(int layoutResID) {
		mSlidingMenu.setMenu(getLayoutInflater().inflate(layoutResID, null));
		attachSlidingMenu();
	}

	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	public void toggle() {
		mSlidingMenu.toggle();
	}
}
