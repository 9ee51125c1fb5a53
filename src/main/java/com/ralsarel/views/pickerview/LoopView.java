/*
 * A single totalScrollY value drives everything. onDraw splits it into whole rows and a pixel
 * remainder around positon, and onTouchEvent, alignToNearestItem and getSelectItem all read or
 * change that same value. Before a scroll task is scheduled, startTimer cancels the previous
 * Timer, so an older task stops when a new one starts or a finger goes down. In non-loop mode,
 * indexes and scroll are clamped instead of wrapped.
 */
package com.ralsarel.views.pickerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * 滚轮选择控件：显示7行，中间一行为选中项。
 * totalScrollY 是相对初始位置 positon 的滚动距离(像素)，每一项高 lineSpacingMultiplier*textHeight。
 * 拖动改变 totalScrollY；快速滑动由 LoopTimerTask 减速滚动；停下后 alignToNearestItem() 对齐到最近一项，
 * 再通过 notifyItemSelected() 把选中项告诉 LoopListener。点击上下的某一行则由 MyTimerTask 平滑滚到该行。
 */
public class LoopView extends View {

	private static final int VISIBLE_ITEMS = 7;
	private static final int COLOR_CENTER = 0xFF313131;
	private static final int COLOR_OUTER = 0xFFAFAFAF;
	private static final int COLOR_DIVIDER = 0xFFD5D5D5;

	Handler handler;
	/**
	 * Shared with the scroll tasks, which run on Timer threads rather than the UI thread that
	 * draws.
	 */
	volatile int totalScrollY;
	boolean isLoop = true;
	/** 初始选中位置 */
	int positon;
	/** 行距倍数 */
	float lineSpacingMultiplier = 2.0F;
	/** 文字高度 */
	int textHeight;
	List<String> arrayList = new ArrayList<String>();

	private LoopListener loopListener;
	private final GestureDetector gestureDetector;
	private Timer mTimer;
	private final Paint paintOuter = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint paintCenter = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint paintDivider = new Paint();
	private final int touchSlop;
	private float lastY;
	private float downY;
	private boolean moved;
	private boolean flinging;

	public LoopView(Context context) {
		this(context, null);
	}

	public LoopView(Context context, AttributeSet attrs) {
		super(context, attrs);
		handler = new MessageHandler(this);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				flinging = true;
				startTimer();
				mTimer.schedule(new LoopTimerTask(LoopView.this, velocityY, mTimer), 0L, 10L);
				return true;
			}
		});
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		paintOuter.setColor(COLOR_OUTER);
		paintOuter.setTextAlign(Paint.Align.CENTER);
		paintCenter.setColor(COLOR_CENTER);
		paintCenter.setTextAlign(Paint.Align.CENTER);
		paintCenter.setFakeBoldText(true);
		paintDivider.setColor(COLOR_DIVIDER);
		float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
				getResources().getDisplayMetrics());
		paintOuter.setTextSize(size);
		paintCenter.setTextSize(size);
		Paint.FontMetrics fm = paintCenter.getFontMetrics();
		// Takes the larger of the font's ascent-to-descent box and the text size, so rows never
		// come out shorter than the glyphs.
		textHeight = Math.max((int) Math.ceil(fm.descent - fm.ascent), (int) Math.ceil(size));
	}

	private int itemHeight() {
		// Truncated to int; for example, textHeight 49 gives 98-pixel rows. Drawing, alignment and
		// selection all use this value.
		return (int) (lineSpacingMultiplier * textHeight);
	}

	/** 换一个新的 Timer，停止正在进行的滚动 */
	private void startTimer() {
		if (mTimer != null) {
			mTimer.cancel();
		}
		mTimer = new Timer();
	}

	/** 停下后对齐到最近一项，然后报告选中项 */
	static void alignToNearestItem(LoopView loopView) {
		int itemHeight = loopView.itemHeight();
		if (itemHeight <= 0) {
			return;
		}
		// floorMod keeps the remainder non-negative for upward scrolls. With 100-pixel rows, -130
		// gives rest 70, past half, so it moves +30 to -100; 140 gives rest 40 and moves back to
		// 100.
		int rest = Math.floorMod(loopView.totalScrollY, itemHeight);
		if (rest != 0) {
			loopView.totalScrollY += rest > itemHeight / 2 ? itemHeight - rest : -rest;
			loopView.invalidate();
		}
		// The selection report goes through handler as a message, not as a direct listener call.
		loopView.handler.sendEmptyMessage(3000);
	}

	/** 当前中间一行(最近的一项)的下标 */
	static int getSelectItem(LoopView loopView) {
		int size = loopView.arrayList.size();
		if (size == 0) {
			return 0;
		}
		// With positon 2, scroll 250 and 100-pixel rows, this gives 2 + round(2.5) = 5. With five
		// items, that wraps to 0 in loop mode and clamps to 4 otherwise.
		int index = loopView.positon + Math.round((float) loopView.totalScrollY / loopView.itemHeight());
		if (loopView.isLoop) {
			return Math.floorMod(index, size);
		}
		return Math.max(0, Math.min(size - 1, index));
	}

	/** 把选中项告诉监听者 */
	void notifyItemSelected() {
		if (loopListener != null) {
			loopListener.onItemSelect(getSelectItem(this));
		}
	}

	/** 平滑滚动到第 index 项 */
	private void smoothScrollTo(int index) {
		startTimer();
		mTimer.schedule(new MyTimerTask(this, index, mTimer), 0L, 10L);
	}

	public void setArrayList(List<String> list) {
		arrayList = list;
		// The old position is re-clamped to the new list and the scroll is reset, so the selection
		// survives a list swap when the index still fits.
		setInitPosition(positon);
	}

	public void setInitPosition(int position) {
		int size = arrayList.size();
		// An empty list forces 0, so calling this before a list is set loses the requested index.
		positon = size == 0 ? 0 : Math.max(0, Math.min(size - 1, position));
		totalScrollY = 0;
		invalidate();
	}

	public void setListener(LoopListener listener) {
		loopListener = listener;
	}

	public void setNotLoop() {
		isLoop = false;
	}

	public int getCurrentItem() {
		return getSelectItem(this);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			width = 0;
			for (String s : arrayList) {
				width = Math.max(width, (int) paintCenter.measureText(s));
			}
			// The widest item plus padding plus one text height of room on each side.
			width += getPaddingLeft() + getPaddingRight() + 2 * textHeight;
		}
		int height = itemHeight() * VISIBLE_ITEMS;
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
			height = MeasureSpec.getSize(heightMeasureSpec);
		} else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
			height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int size = arrayList.size();
		int itemHeight = itemHeight();
		if (size == 0 || itemHeight <= 0) {
			return;
		}
		float centerY = getHeight() / 2f;
		float centerX = getWidth() / 2f;
		canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, paintDivider);
		canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, paintDivider);
		int scroll = totalScrollY;
		int rows = Math.floorDiv(scroll, itemHeight);
		int rest = Math.floorMod(scroll, itemHeight);
		// Draws four rows on each side of centre, one more than the three visible, so a row
		// sliding in from an edge is already painted.
		int half = VISIBLE_ITEMS / 2 + 1;
		Paint.FontMetrics fm = paintCenter.getFontMetrics();
		float baseline = -(fm.ascent + fm.descent) / 2f;
		for (int i = -half; i <= half; i++) {
			int index = positon + rows + i;
			if (isLoop) {
				index = Math.floorMod(index, size);
			} else if (index < 0 || index >= size) {
				continue;
			}
			// With 100-pixel rows and scroll -30, rows is -1 and rest is 70. So i = 1 draws item
			// positon at centre + 30, within half a row, and it takes the centre paint.
			float y = centerY + i * itemHeight - rest;
			boolean center = Math.abs(y - centerY) <= itemHeight / 2f;
			canvas.drawText(arrayList.get(index), centerX, y + baseline, center ? paintCenter : paintOuter);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Reset on every event; when the gesture is a fling, the detector sets it again while
		// handling this same ACTION_UP.
		flinging = false;
		gestureDetector.onTouchEvent(event);
		float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startTimer();
			lastY = y;
			downY = y;
			moved = false;
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			int dy = (int) (y - lastY);
			totalScrollY -= dy;
			// lastY advances only by the whole pixels applied, so fractional movement carries over
			// to the next event.
			lastY += dy;
			if (!isLoop) {
				int itemHeight = itemHeight();
				int min = -positon * itemHeight;
				// With positon 2, five items and 100-pixel rows, the scroll stays within [-200,
				// 200], which keeps items 0 to 4 as the only ones reaching centre.
				int max = (arrayList.size() - 1 - positon) * itemHeight;
				totalScrollY = Math.max(min, Math.min(max, totalScrollY));
			}
			if (Math.abs(y - downY) > touchSlop) {
				moved = true;
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (flinging) {
				// A fling has started its own scroll task, so alignment is left to that task.
				break;
			}
			// Picks the tapped row relative to centre: in a 700-pixel view with 100-pixel rows, a
			// tap at y = 560 gives round(2.1) = 2, two rows below.
			int rows = Math.round((y - getHeight() / 2f) / itemHeight());
			if (!moved && rows != 0 && event.getActionMasked() == MotionEvent.ACTION_UP) {
				// 点击了上下某一行
				int target = getSelectItem(this) + rows;
				if (!isLoop) {
					target = Math.max(0, Math.min(arrayList.size() - 1, target));
				}
				smoothScrollTo(target);
			} else {
				alignToNearestItem(this);
			}
			break;
		}
		return true;
	}
}
