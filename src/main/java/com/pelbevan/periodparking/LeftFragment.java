/*
 * Left menu fragment whose view creation hands control back: once its view is inflated it asks the
 * listener to open the main content, so the listener has to be set before the view is created.
 * Clicks are received but do nothing.
 */
package com.pelbevan.periodparking;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralsarel.base.BaseFragment;
import com.ralsarel.base.OnMenuOpenClickListener;

public class LeftFragment extends BaseFragment implements View.OnClickListener{

	OnMenuOpenClickListener menuOpenClickListener;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.my_menu_activity, null);
		init(view);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	private void init(View rootView) {
		// With no listener set, no content is opened.
		if (menuOpenClickListener != null) {
			menuOpenClickListener.openContent();
		}
	}

	@Override
	public void onClick(View v) {
	
	}

	public void setOnMenuItemClickListener(OnMenuOpenClickListener menuOpenClickListener) { 
		this.menuOpenClickListener  = menuOpenClickListener;
	}
}
