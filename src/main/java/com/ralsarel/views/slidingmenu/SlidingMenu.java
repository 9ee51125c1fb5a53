/*
 * A two-layer ViewGroup. The menu frame is laid out on the left, narrower than the view by
 * behindOffset, and the full-size content frame above it is shifted right by translationX. All
 * motion goes through applyOffset, which moves the content, fades the menu and sets its
 * visibility. animateTo animates toward 0 or the open offset, while touch handling drags the
 * offset directly and then snaps on release. Touches are intercepted only for a horizontal drag
 * past the touch slop, or for a down on the exposed content while the menu is open.
 */
package com.ralsarel.views.slidingmenu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 侧滑菜单：底层是菜单(behind)，上层是内容(above)。打开时内容向右滑出
 * (宽度 - behindOffset)，露出左侧菜单；关闭时菜单隐藏。
 */
public class SlidingMenu extends ViewGroup {

	/** 只能从左边缘滑动打开 */
	public static final int TOUCHMODE_MARGIN = 0;
	/** 全屏任意位置都可滑动打开 */
	public static final int TOUCHMODE_FULLSCREEN = 1;
	/** 不能滑动打开 */
	public static final int TOUCHMODE_NONE = 2;

	private static final int ANIM_DURATION = 250;

	private final FrameLayout mBehind;
	private final FrameLayout mAbove;
	private final GradientDrawable mShadow;
	private final int mTouchSlop;
	/**
	 * Width of the left-edge band, 48dp, from which TOUCHMODE_MARGIN lets a drag start.
	 */
	private final int mMarginWidth;

	private int mBehindOffset;
	private int mShadowWidth;
	private float mFadeDegree;
	private int mTouchMode = TOUCHMODE_MARGIN;

	private boolean mMenuShowing;
	/** 内容当前向右滑出的距离 */
	private float mOffset;
	private ValueAnimator mAnimator;

	private boolean mCanDrag;
	private boolean mDragging;
	private float mDownX;
	private float mDownY;
	private float mStartOffset;

	public SlidingMenu(Context context) {
		this(context, null);
	}

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		mBehind = new FrameLayout(context);
		mAbove = new FrameLayout(context);
		// Starts hidden, so the closed menu neither shows nor takes clicks.
		mBehind.setVisibility(View.INVISIBLE);
		addView(mBehind);
		addView(mAbove);
		mShadow = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
				new int[] { 0x00000000, 0x66000000 });
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mMarginWidth = (int) (48 * getResources().getDisplayMetrics().density);
		setWillNotDraw(false);
	}

	/** 设置内容视图(上层) */
	public void setContent(View view) {
		mAbove.removeAllViews();
		mAbove.addView(view);
	}

	/** 设置菜单视图(底层) */
	public void setMenu(View view) {
		mBehind.removeAllViews();
		mBehind.addView(view);
	}

	public void setShadowWidth(int pixels) {
		mShadowWidth = pixels;
		invalidate();
	}

	/** 菜单打开时内容仍露出的宽度 */
	public void setBehindOffset(int pixels) {
		mBehindOffset = pixels;
		requestLayout();
	}

	public void setBehindOffsetRes(int resId) {
		setBehindOffset(getResources().getDimensionPixelSize(resId));
	}

	/** 关闭时菜单淡出的程度(0-1) */
	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
		applyOffset(mOffset);
	}

	public void setTouchModeAbove(int mode) {
		mTouchMode = mode;
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	public void toggle() {
		animateTo(!mMenuShowing);
	}

	private int getOpenOffset() {
		// Clamped at 0, so a behindOffset wider than the view never gives a negative target.
		return Math.max(0, getWidth() - mBehindOffset);
	}

	private void animateTo(boolean open) {
		// The state flips before the animation, so isMenuShowing and applyOffset see the
		// destination at once; while closing, the menu stays visible only because offset > 0.
		mMenuShowing = open;
		if (mAnimator != null) {
			mAnimator.cancel();
			mAnimator = null;
		}
		final float target = open ? getOpenOffset() : 0;
		if (open) {
			mBehind.setVisibility(View.VISIBLE);
		}
		// Before the first layout the width is 0, so the offset is applied at once; onLayout later
		// re-applies the proper open position.
		if (getWidth() == 0 || mOffset == target) {
			applyOffset(target);
			return;
		}
		mAnimator = ValueAnimator.ofFloat(mOffset, target);
		mAnimator.setDuration(ANIM_DURATION);
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				applyOffset((Float) animation.getAnimatedValue());
			}
		});
		mAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				applyOffset(target);
			}
		});
		mAnimator.start();
	}

	/** 移动内容并按比例淡入菜单；完全关闭时菜单不可见，不响应点击 */
	private void applyOffset(float offset) {
		mOffset = offset;
		mAbove.setTranslationX(offset);
		int open = getOpenOffset();
		// Width 1080 and behindOffset 200 give an open offset of 880. At offset 440 the percent is
		// 0.5, and with fadeDegree 0.4 the menu alpha is 1 − 0.4 × 0.5 = 0.8.
		float percent = open == 0 ? (mMenuShowing ? 1 : 0) : offset / open;
		mBehind.setAlpha(1 - mFadeDegree * (1 - percent));
		mBehind.setVisibility(offset > 0 || mMenuShowing ? View.VISIBLE : View.INVISIBLE);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		// The menu is as wide as the strip the content uncovers when fully open.
		int menuWidth = Math.max(0, width - mBehindOffset);
		mBehind.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		mAbove.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		mBehind.layout(0, 0, Math.max(0, width - mBehindOffset), height);
		mAbove.layout(0, 0, width, height);
		if (mAnimator == null && !mDragging) {
			// Re-applies the resting offset after size changes, such as a rotation while open, but
			// leaves a running animation or drag alone.
			applyOffset(mMenuShowing ? getOpenOffset() : 0);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mShadowWidth > 0 && mOffset > 0) {
			int left = (int) mOffset;
			// The shadow strip lies just left of the content's moved left edge, on top of the
			// menu.
			mShadow.setBounds(left - mShadowWidth, 0, left, getHeight());
			mShadow.draw(canvas);
		}
	}

	/** 是否可以从这个位置开始拖动 */
	private boolean canDragFrom(float x) {
		if (mMenuShowing) {
			// While open, only the exposed content strip can start a drag; touches on the menu go
			// to the menu.
			return x >= mOffset;
		}
		switch (mTouchMode) {
		case TOUCHMODE_FULLSCREEN:
			return true;
		case TOUCHMODE_MARGIN:
			return x <= mMarginWidth;
		default:
			return false;
		}
	}

	private void startDrag() {
		mDragging = true;
		if (mAnimator != null) {
			mAnimator.cancel();
			mAnimator = null;
		}
		mBehind.setVisibility(View.VISIBLE);
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mStartOffset = mOffset;
			mDragging = false;
			mCanDrag = canDragFrom(mDownX);
			// 菜单打开时，点在内容上由这里处理(关闭菜单)，不传给内容
			return mMenuShowing && mCanDrag;
		case MotionEvent.ACTION_MOVE:
			if (mCanDrag) {
				float dx = ev.getX() - mDownX;
				float dy = ev.getY() - mDownY;
				// Takes the gesture only when it is mostly horizontal and past the slop, so
				// vertical scrolling in children still works.
				if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
					startDrag();
					return true;
				}
			}
			return false;
		default:
			// Once a drag has started, the rest of the gesture stays with this view.
			return mDragging;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mStartOffset = mOffset;
			mDragging = false;
			mCanDrag = canDragFrom(mDownX);
			// Reached when no child consumed the down; returning false here ends this view's part
			// of the gesture.
			return mCanDrag;
		case MotionEvent.ACTION_MOVE:
			if (!mCanDrag) {
				return false;
			}
			float dx = ev.getX() - mDownX;
			if (!mDragging && Math.abs(dx) > mTouchSlop) {
				startDrag();
			}
			if (mDragging) {
				// Moves by the finger's delta from the offset at down, clamped between closed and
				// fully open.
				float offset = Math.max(0, Math.min(getOpenOffset(), mStartOffset + dx));
				applyOffset(offset);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!mCanDrag) {
				return false;
			}
			if (mDragging) {
				mDragging = false;
				// Snaps to whichever end is nearer: with an open offset of 880, a release at 500
				// opens and one at 400 closes.
				animateTo(mOffset > getOpenOffset() / 2f);
			} else if (mMenuShowing && ev.getActionMasked() == MotionEvent.ACTION_UP) {
				// A tap on the exposed content while the menu is open closes it.
				animateTo(false);
			}
			mCanDrag = false;
			return true;
		default:
			return mCanDrag;
		}
	}
}
