/*
 * Base fragment that keeps its host context from onAttach and shows short toasts through it.
 */
package com.ralsarel.base;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.widget.Toast;

/**
 * 基础的Fragment类，保存所在的Context并提供提示方法
 */
public class BaseFragment extends Fragment {

	protected String TAG = getClass().getSimpleName();

	protected Context mContext;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Never cleared on detach, so getContext keeps returning this activity afterwards.
		mContext = activity;
	}

	/**
	 * support-v4 r7 的 Fragment 没有 getContext()，这里返回所在的 Activity
	 */
	public Context getContext() {
		// Falls back to getActivity when called before onAttach has run.
		return mContext != null ? mContext : getActivity();
	}

	public void showToast(String str) {
		Toast.makeText(getContext(), str, Toast.LENGTH_SHORT).show();
	}
}
