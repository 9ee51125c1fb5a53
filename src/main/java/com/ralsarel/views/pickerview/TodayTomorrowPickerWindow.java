/*
 * Declares only a callback carrying three selected int values: day, start and end.
 */
package com.ralsarel.views.pickerview;

/**
 * 时间选择窗口；目前只用到它的选择回调接口
 */
public class TodayTomorrowPickerWindow {

	public interface OnOptionsSelectListener {
		void onOptionsSelect(int todayOrTomorrow, int startTime, int endTime);
	}
}
