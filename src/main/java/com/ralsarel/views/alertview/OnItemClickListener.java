/*
 * Callback receiving the source object and the clicked item position.
 */
package com.ralsarel.views.alertview;

public interface OnItemClickListener {

	void onItemClick(Object o, int position);
}
