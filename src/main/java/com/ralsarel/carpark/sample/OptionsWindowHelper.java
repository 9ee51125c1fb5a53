/*
 * Fills the day and slot wheels of a TodayTomorrowPickerView from the two fixed day labels and
 * Constant.times; the day wheel starts on today.
 */
package com.ralsarel.carpark.sample;

import com.ralsarel.app.Constant;
import com.ralsarel.views.pickerview.TodayTomorrowPickerView;

import java.util.Arrays;
import java.util.List;

/**
 * 给时间选择滚轮填数据
 */
public class OptionsWindowHelper {

	private static final List<String> DAYS = Arrays.asList("今天", "明天");

	/**
	 * 日期和开始时段两个滚轮，开始时段选中 pos
	 */
	public static void setTodayTomorrowPickerData(TodayTomorrowPickerView picker, int pos) {
		picker.setPicker(DAYS, Arrays.asList(Constant.times), null);
		picker.setCurrentItems(0, pos, 0);
	}

	/**
	 * 日期、开始时段、结束时段三个滚轮，开始时段选中 pos，结束时段选中它的下一个时段
	 */
	public static void setTodayTomorrowPickerData2(TodayTomorrowPickerView picker, int pos) {
		List<String> times = Arrays.asList(Constant.times);
		picker.setPicker(DAYS, times, times);
		// The end wheel sits one slot after the start, clamped at the last slot. For example, if
		// the last index is 47, pos 47 selects 47 for both.
		picker.setCurrentItems(0, pos, Math.min(pos + 1, times.size() - 1));
	}
}
