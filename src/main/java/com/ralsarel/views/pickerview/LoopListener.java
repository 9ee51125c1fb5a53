/*
 * Callback receiving the index of an item selection.
 */
package com.ralsarel.views.pickerview;

public interface LoopListener {
	void onItemSelect(int index);
}
