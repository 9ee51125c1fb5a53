/*
 * Single-method callback a menu uses to ask its host to show the content page.
 */
package com.ralsarel.base;

/**
 * 菜单请求打开内容页时的回调
 */
public interface OnMenuOpenClickListener {
	void openContent();
}
