/*
 * Callback that receives an object when a dismissal is reported.
 */
package com.ralsarel.views.alertview;

public interface OnDismissListener {

	void onDismiss(Object o);
}
