/*
 * Base sliding-menu activity that keeps one progress dialog, created when first needed, which
 * subclasses show and hide around work.
 */
package com.ralsarel.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

import com.ralsarel.views.slidingmenu.app.SlidingFragmentActivity;

/**
 * 带侧滑菜单的基础FragmentActivity
 */
public class BaseFragmentActivity extends SlidingFragmentActivity {

	protected Context mContext;

	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
	}

	public void showProgressDialog() {
		// Created on first use and reused after that, so repeated calls never stack dialogs;
		// touches outside it do not dismiss it.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage("请稍候...");
			mProgressDialog.setCanceledOnTouchOutside(false);
		}
		// Not shown again while visible, and not on a finishing activity, whose window may already
		// be going away.
		if (!mProgressDialog.isShowing() && !isFinishing()) {
			mProgressDialog.show();
		}
	}

	public void removeProgressDialog() {
		// Safe to call when no dialog was ever shown.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}
}
