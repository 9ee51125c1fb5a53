/*
 * Lays out three equal-width, non-looping LoopView wheels in a row and relays their selections.
 * One LoopListener is shared by all three wheels. Whichever wheel settles, the callback receives
 * all three current indexes, read back through getCurrentItems.
 */
package com.ralsarel.views.pickerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.List;

/**
 * 日期(今天/明天)、开始时段、结束时段三个滚轮；任一滚轮停下时回调 OnOptionChangedListener。
 */
public class TodayTomorrowPickerView extends LinearLayout {

	public interface OnOptionChangedListener {
		void onOptionChanged(TodayTomorrowPickerView picker, int todayOrTomorrow, int startTime, int endTime);
	}

	private final LoopView dayView;
	private final LoopView startView;
	private final LoopView endView;
	private OnOptionChangedListener onOptionChangedListener;

	public TodayTomorrowPickerView(Context context) {
		this(context, null);
	}

	public TodayTomorrowPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		LoopListener listener = new LoopListener() {
			@Override
			public void onItemSelect(int index) {
				if (onOptionChangedListener != null) {
					int[] items = getCurrentItems();
					onOptionChangedListener.onOptionChanged(TodayTomorrowPickerView.this,
							items[0], items[1], items[2]);
				}
			}
		};
		dayView = addWheel(context, listener);
		startView = addWheel(context, listener);
		endView = addWheel(context, listener);
	}

	private LoopView addWheel(Context context, LoopListener listener) {
		LoopView wheel = new LoopView(context);
		// Non-looping, so each wheel's index is clamped to its list instead of wrapping.
		wheel.setNotLoop();
		wheel.setListener(listener);
		addView(wheel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		return wheel;
	}

	/**
	 * 设置三个滚轮的数据；ends 为 null 时不显示结束时段滚轮
	 */
	public void setPicker(List<String> days, List<String> starts, List<String> ends) {
		dayView.setArrayList(days);
		startView.setArrayList(starts);
		if (ends == null) {
			// The hidden wheel keeps its previous list, so getCurrentItems still reports its old
			// index, or 0 if it never had data.
			endView.setVisibility(View.GONE);
		} else {
			endView.setArrayList(ends);
			endView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each wheel clamps against the list it holds now, so call this after setPicker. Before
	 * setPicker every wheel is empty, and all three fall back to 0.
	 */
	public void setCurrentItems(int day, int start, int end) {
		dayView.setInitPosition(day);
		startView.setInitPosition(start);
		endView.setInitPosition(end);
	}

	/** {日期, 开始时段, 结束时段} */
	public int[] getCurrentItems() {
		return new int[] { dayView.getCurrentItem(), startView.getCurrentItem(), endView.getCurrentItem() };
	}

	public void setOnOptionChangedListener(OnOptionChangedListener listener) {
		onOptionChangedListener = listener;
	}
}
