/*
 * Builds a modal dialog out of plain views and shows it by adding a dimmed full-screen overlay to
 * the activity's content view. The constructor builds the whole tree once: overlay, a container
 * placed by gravity, and a white rounded box holding title, message, an extension area and the
 * buttons from initAlertButtons or initActionSheetButtons. show and dismiss add and remove the
 * overlay with enter and exit animations. isShowing blocks repeated shows and makes button taps
 * during the exit animation do nothing.
 */
package com.ralsarel.views.alertview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 仿iOS的弹窗：Alert(居中)和ActionSheet(底部)两种样式，以半透明遮罩的形式加在Activity的内容视图上。
 * 点击取消回调位置-1，其它按钮按顺序(先destructive后others)回调0,1,2…，之后弹窗消失。
 */
public class AlertView {

	public enum Style {
		ActionSheet, Alert
	}

	/**
	 * Alert buttons go side by side only when their total, cancel included, is at most this.
	 */
	private static final int HORIZONTAL_BUTTONS_MAXCOUNT = 2;
	private static final int CANCEL_POSITION = -1;
	private static final int COLOR_DESTRUCTIVE = 0xFFFF3B30;
	private static final int COLOR_OTHERS = 0xFF007AFF;
	private static final int COLOR_DIVIDER = 0xFFD8D8D8;

	private final Context context;
	private final Style style;
	private final OnItemClickListener onItemClickListener;
	private final String cancel;
	private final List<String> destructive = new ArrayList<String>();
	private final List<String> others = new ArrayList<String>();

	private final ViewGroup decorView;
	private final FrameLayout rootView;
	private final LinearLayout contentContainer;
	private final LinearLayout extContainer;
	private TextView tvMsg;
	private final int gravity;
	private final float density;

	private boolean isShowing;

	public AlertView(String title, String msg, String cancel, String[] destructive, String[] others,
			Context context, Style style, OnItemClickListener onItemClickListener) {
		this.context = context;
		this.style = style;
		this.cancel = cancel;
		this.onItemClickListener = onItemClickListener;
		if (destructive != null) {
			this.destructive.addAll(Arrays.asList(destructive));
		}
		if (others != null) {
			this.others.addAll(Arrays.asList(others));
		}
		density = context.getResources().getDisplayMetrics().density;
		gravity = style == Style.Alert ? Gravity.CENTER : Gravity.BOTTOM;

		// The context must be an Activity; any other context fails this cast.
		decorView = (ViewGroup) ((Activity) context).getWindow().getDecorView()
				.findViewById(android.R.id.content);
		rootView = new FrameLayout(context);
		rootView.setBackgroundColor(0x60000000);
		// 遮罩吃掉点击，下面的界面在弹窗显示时不能操作
		rootView.setClickable(true);

		contentContainer = new LinearLayout(context);
		contentContainer.setOrientation(LinearLayout.VERTICAL);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity);
		int margin = dp(style == Style.Alert ? 40 : 10);
		params.setMargins(margin, 0, margin, style == Style.Alert ? 0 : dp(10));
		rootView.addView(contentContainer, params);

		LinearLayout box = new LinearLayout(context);
		box.setOrientation(LinearLayout.VERTICAL);
		box.setBackground(roundBackground());
		contentContainer.addView(box);

		if (title != null) {
			TextView tvTitle = new TextView(context);
			tvTitle.setText(title);
			tvTitle.setGravity(Gravity.CENTER);
			tvTitle.setTextColor(style == Style.Alert ? Color.BLACK : Color.GRAY);
			tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, style == Style.Alert ? 18 : 14);
			if (style == Style.Alert) {
				tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
			}
			// The gap under the title shrinks when a message follows, because the message adds its
			// own bottom padding.
			tvTitle.setPadding(dp(15), dp(15), dp(15), msg == null ? dp(10) : dp(5));
			box.addView(tvTitle);
		}
		tvMsg = new TextView(context);
		tvMsg.setGravity(Gravity.CENTER);
		tvMsg.setTextColor(Color.DKGRAY);
		tvMsg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		tvMsg.setPadding(dp(15), 0, dp(15), dp(10));
		// tvMsg is always added, so setMSG can show a message later even when none was passed
		// here.
		setMSG(msg);
		box.addView(tvMsg);

		extContainer = new LinearLayout(context);
		extContainer.setOrientation(LinearLayout.VERTICAL);
		box.addView(extContainer);

		if (style == Style.Alert) {
			initAlertButtons(box);
		} else {
			initActionSheetButtons(box);
		}
	}

	/** Alert：按钮不超过2个时横排(取消在左)，否则竖排(取消在最后) */
	private void initAlertButtons(LinearLayout box) {
		// With cancel plus one other button the count is 2, so the row is horizontal: cancel sits
		// at left with position -1 and the other has position 0. A third button switches to a
		// vertical list with cancel last.
		int count = destructive.size() + others.size() + (cancel != null ? 1 : 0);
		boolean horizontal = count <= HORIZONTAL_BUTTONS_MAXCOUNT;
		LinearLayout buttons = new LinearLayout(context);
		buttons.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		box.addView(divider(true));
		box.addView(buttons);
		if (horizontal && cancel != null) {
			addButton(buttons, cancel, CANCEL_POSITION, true);
		}
		int position = 0;
		for (String text : destructive) {
			addButton(buttons, text, position++, horizontal);
		}
		for (String text : others) {
			addButton(buttons, text, position++, horizontal);
		}
		if (!horizontal && cancel != null) {
			addButton(buttons, cancel, CANCEL_POSITION, false);
		}
	}

	/** ActionSheet：按钮竖排，取消单独放在下面 */
	private void initActionSheetButtons(LinearLayout box) {
		int position = 0;
		for (String text : destructive) {
			// box already holds the message view, so even the first sheet button gets a divider
			// above it from addButton.
			addButton(box, text, position++, false);
		}
		for (String text : others) {
			addButton(box, text, position++, false);
		}
		if (cancel != null) {
			// Cancel goes in its own rounded box below the main one. LinearLayout defaults to
			// horizontal, so weighted=true gives the button weight 1 and it fills the width.
			LinearLayout cancelBox = new LinearLayout(context);
			cancelBox.setBackground(roundBackground());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.topMargin = dp(10);
			contentContainer.addView(cancelBox, params);
			TextView tv = addButton(cancelBox, cancel, CANCEL_POSITION, true);
			tv.setTypeface(Typeface.DEFAULT_BOLD);
		}
	}

	private TextView addButton(LinearLayout parent, String text, final int position, boolean weighted) {
		boolean horizontal = parent.getOrientation() == LinearLayout.HORIZONTAL;
		// Dividers go only between children and run across the parent's orientation: vertical
		// lines between side-by-side buttons, horizontal lines between stacked ones.
		if (parent.getChildCount() > 0) {
			parent.addView(divider(!horizontal));
		}
		TextView tv = new TextView(context);
		tv.setText(text);
		tv.setGravity(Gravity.CENTER);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		// Destructive buttons are numbered first, so positions below destructive.size() are
		// exactly those; cancel (-1) and others get the blue colour.
		tv.setTextColor(position >= 0 && position < destructive.size() ? COLOR_DESTRUCTIVE : COLOR_OTHERS);
		if (position == CANCEL_POSITION && style == Style.Alert) {
			tv.setTypeface(Typeface.DEFAULT_BOLD);
		}
		tv.setClickable(true);
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap after dismiss has started is ignored, so a fast double tap cannot report
				// twice.
				if (!isShowing) {
					return;
				}
				if (onItemClickListener != null) {
					onItemClickListener.onItemClick(AlertView.this, position);
				}
				// A show() called inside the listener returns early, because isShowing is still
				// true at that point, and this dismiss then hides the dialog.
				dismiss();
			}
		});
		LinearLayout.LayoutParams params = horizontal && weighted
				? new LinearLayout.LayoutParams(0, dp(44), 1)
				: new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44));
		parent.addView(tv, params);
		return tv;
	}

	private View divider(boolean horizontalLine) {
		View v = new View(context);
		v.setBackgroundColor(COLOR_DIVIDER);
		v.setLayoutParams(horizontalLine
				? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
				: new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
		return v;
	}

	private GradientDrawable roundBackground() {
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(Color.WHITE);
		bg.setCornerRadius(dp(8));
		return bg;
	}

	private int dp(float value) {
		// Rounds to the nearest pixel: at density 2.75, 10dp gives 27.5 + 0.5, which truncates to
		// 28.
		return (int) (value * density + 0.5f);
	}

	public void setMSG(String msg) {
		tvMsg.setText(msg);
		tvMsg.setVisibility(msg == null ? View.GONE : View.VISIBLE);
	}

	public void addExtView(View extView) {
		extContainer.addView(extView);
	}

	/** 输入法弹出时把弹窗往上顶 */
	public void setMarginBottom(int marginBottom) {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) contentContainer.getLayoutParams();
		params.bottomMargin = marginBottom;
		contentContainer.setLayoutParams(params);
	}

	public void show() {
		if (isShowing) {
			return;
		}
		isShowing = true;
		// Handles a show that arrives before dismiss's delayed removal has run. The overlay is
		// still attached then, and adding it again without removing it would fail, since a view
		// can have only one parent.
		if (rootView.getParent() != null) {
			// 上一次的消失动画还没结束
			((ViewGroup) rootView.getParent()).removeView(rootView);
		}
		decorView.addView(rootView);
		contentContainer.startAnimation(loadAnimation(true));
	}

	private void dismiss() {
		isShowing = false;
		Animation out = loadAnimation(false);
		contentContainer.startAnimation(out);
		// Removal waits for the exit animation; the isShowing check keeps a show() made in the
		// meantime from losing its overlay.
		decorView.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!isShowing) {
					decorView.removeView(rootView);
				}
			}
		}, out.getDuration());
	}

	private Animation loadAnimation(boolean in) {
		return AnimationUtils.loadAnimation(context, AlertAnimateUtil.getAnimationResource(gravity, in));
	}
}
