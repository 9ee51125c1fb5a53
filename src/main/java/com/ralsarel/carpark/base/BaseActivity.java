/*
 * Base activity that keeps a static list of live activities so they can be finished in bulk, and
 * wraps toasts, a progress dialog, three positioned custom dialogs and alert dialogs. onCreate
 * registers the instance, hides the title bar and caches the inflater, screen size and
 * preferences; onDestroy unregisters it. Progress and custom dialogs go through the Activity's
 * managed dialog ids 0 to 3: a show method stores a Dialog in a field, then showDialog(id) makes
 * onCreateDialog return that field. baseHandler lets background threads ask for toasts and dialog
 * show or remove by message code.
 */
package com.ralsarel.carpark.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.LinkedList;

/**
 * 基础的activity类，其他activity要继承这个类
 */
public class BaseActivity extends Activity {

	/**
	 * Shared by every instance: each BaseActivity is added in onCreate and removed in onDestroy,
	 * in creation order.
	 */
	public static LinkedList<Activity> sAllActivitys = new LinkedList<Activity>();

	/**
	 * 自定义底部dialog
	 */
	private Dialog mBottomDialog;

	/**
	 * 自定义中间的Dialog
	 */
	private Dialog mCenterDialog;

	/**
	 * 自定义顶部的Dialog
	 */
	private Dialog mTopDialog;

	/**
	 * mProgressDialog 默认的dialog
	 */
	public ProgressDialog mProgressDialog;

	/**
	 * 默认的dialog中要显示的Message
	 */
	private String mProgressMessage = "请稍候...";

	/**
	 * 底部dialog的View视图
	 */
	private View mBottomDialogView = null;

	/**
	 * 中间dialog的View视图
	 */
	private View mCenterDialogView = null;

	/**
	 * 顶部dialog的View视图
	 */
	private View mTopDialogView = null;

	/**
	 * 自定义各种dialog的间隔Padding大小
	 */
	private int dialogPadding = 40;

	public Application abApplication = null;

	/**
	 * 应用的SharedPreferences
	 */
	public SharedPreferences abSharedPreferences = null;

	public LayoutInflater mInflater;

	public LinearLayout.LayoutParams layoutParamsFF;

	public LinearLayout.LayoutParams layoutParamsFW;

	public LinearLayout.LayoutParams layoutParamsWF;

	public LinearLayout.LayoutParams layoutParamsWW;

	/** 整个Android的Activity的基类布局. */
	public RelativeLayout ab_base = null;

	/** 自定义主要内容contentLayout. */
	protected RelativeLayout contentLayout = null;

	/**
	 * 屏幕的宽度
	 */
	public int diaplayWidth = 320;

	/**
	 * 屏幕的高度
	 */
	public int diaplayHeight = 480;

	private WindowManager mWindowManager = null;

	/**
	 * 提供在线程中操作UI的handler
	 */
	private Handler baseHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message codes: 0 toasts the bundle's "Msg" text, 1 shows the progress dialog, 2
			// removes it, and 3 to 5 remove custom dialogs 1 to 3.
			switch (msg.what) {
			case 0: // Toast信息
				showToast(msg.getData().getString("Msg"));
				break;
			case 1: // Dialog信息
				showProgressDialog(mProgressMessage);
				break;
			case 2: // Dialog信息
				removeProgressDialog();
				break;
			case 3: // Dialog删除
				// The message code is two more than the dialog id, so code 4 removes the center
				// dialog (id 2).
				removeDialog(1);
				break;
			case 4: // Dialog删除
				removeDialog(2);
				break;
			case 5: // Dialog删除
				removeDialog(3);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		sAllActivitys.remove(this);
	}

	public static void logout() {
		finishAll();
	}

	/**
	 * Finishes every registered activity except those whose local class name matches one of the
	 * three names; finished ones leave the list later, in their own onDestroy.
	 */
	public static void returnOrderList() {

		// 退出除主界面和订单界面的其他activity
		for (Activity at : sAllActivitys) {
			String title = at.getLocalClassName();
			// 不关闭订单界面
			if (title
					.equals("HomeActivity")
					| title.equals("com.ralsarel.carpark.activity.MyOrderListActivity") // "班车订单"
					| title.equals("com.ralsarel.carpark.activity.ChoiceClosecarActivity"))
			// 选择班车
			{
				continue;
			}
			at.finish();
		}

	}

	/**
	 * Same pattern as returnOrderList, keeping only activities whose local class name is
	 * LoginActivity or NineMainActivity.
	 */
	public static void finish2main() {

		// 退出除登陆界面和主界面的其他activity
		for (Activity at : sAllActivitys) {
			String title = at.getLocalClassName();
			// 不关闭登陆界面和主界面
			if (title.equals("LoginActivity")
					| title.equals("NineMainActivity"))
			// 主界面
			{
				continue;
			}
			at.finish();
		}

	}

	/**
	 * 结束所有的activity
	 */
	public static void finishAll() {
		// Each activity is finished, then the list is emptied at once, so the later onDestroy
		// removals find nothing to remove.
		for (Activity at : sAllActivitys) {
			at.getTitle();
			at.finish();
		}
		sAllActivitys.clear();
	}

	/**
	 * 退出应用
	 */
	public static void exit() {
		finishAll();
		// Ends the process after the finish requests have been issued.
		System.exit(0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sAllActivitys.add(this);
		// Must run before any content is set, which holds because subclasses set their layout
		// after calling super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mInflater = LayoutInflater.from(this);
		mWindowManager = getWindowManager();
		Display display = mWindowManager.getDefaultDisplay();
		// Replaces the 320x480 defaults with the real display size, which the custom dialogs use
		// for their width.
		diaplayWidth = display.getWidth();
		diaplayHeight = display.getHeight();

		// All activities read and write the same private "app_share" preferences file.
		abSharedPreferences = getSharedPreferences("app_share",
				MODE_PRIVATE);

	}

	public void showToast(String str) {
		// Concatenating with "" turns a null message into the text "null" instead of passing null
		// to Toast.
		Toast.makeText(BaseActivity.this, "" + str, Toast.LENGTH_SHORT).show();
	}

	public void showToast(int StringId) {
		Toast.makeText(this, "" + getResources().getText(StringId),
				Toast.LENGTH_SHORT).show();
	}

	public void setAbContentView(View view) {
		// contentLayout holds one child at a time; any earlier view is removed first.
		contentLayout.removeAllViews();
		contentLayout.addView(view, layoutParamsFF);
	}

	public void setAbContentView(int resLayoutId) {
		View view = mInflater.inflate(resLayoutId, null);
		setAbContentView(view);
	}

	/**
	 * 通过在线程运行更新UI,显示Toast信息
	 * 
	 * @param StringId
	 */
	public void showToastInThread(int StringId) {
		// Code 0 with the text under key "Msg" is what handleMessage reads back on the handler's
		// thread.
		Message msg = baseHandler.obtainMessage(0);
		Bundle bundle = new Bundle();
		bundle.putString("Msg", getResources().getString(StringId));
		msg.setData(bundle);
		baseHandler.sendMessage(msg);
	}

	/**
	 * 通过在线程运行更新UI,显示Toast信息
	 * 
	 * @param toast
	 */
	public void showToastInThread(String toast) {
		Message msg = baseHandler.obtainMessage(0);
		Bundle bundle = new Bundle();
		bundle.putString("Msg", toast);
		msg.setData(bundle);
		baseHandler.sendMessage(msg);
	}

	/**
	 * 显示带“请稍候...”的默认进度框
	 */
	public void showProgressDialog() {
		showProgressDialog(null);
	}

	/**
	 * 显示带“message”的默认进度框
	 * 
	 * @param message
	 */
	public void showProgressDialog(String message) {
		// 设置进度条的消息
		if (message != null && message.trim().length() != 0) {
			// A null or whitespace-only message keeps the previous one, so showProgressDialog()
			// reuses the last message or "请稍候...".
			mProgressMessage = message;
		}
		// The ProgressDialog is built once and reused, with only its message updated.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setCanceledOnTouchOutside(false);
		}
		mProgressDialog.setMessage(mProgressMessage);
		// The managed id 0 makes onCreateDialog return mProgressDialog; after removeDialog(0) it
		// is fetched again on the next show.
		showDialog(0);
	}

	/**
	 * 显示底部Dialog、中间Dialog和顶部Dialog
	 * 
	 * @param id
	 *            当id==1时显示底部Dialog,当id==2时显示中间Dialog,当id==3时显示顶部Dialog
	 * @param view
	 *            需要显示的View视图，推荐使用XML文件转换成View视图
	 */
	public void showDialog(int id, View view) {
		// Ids other than 1, 2 and 3 are ignored.
		if (id == 1) {
			mBottomDialogView = view;
			// Window setup runs only when the dialog is first built, so a later setDialogPadding
			// changes the content width but not the window width.
			if (mBottomDialog == null) {
				mBottomDialog = new Dialog(this);
				setDialogLayoutParams(mBottomDialog, dialogPadding, Gravity.BOTTOM);
			}
			// With a 720-pixel screen and the default padding of 40, the content is 680 pixels
			// wide and as tall as it needs.
			mBottomDialog.setContentView(mBottomDialogView, new LinearLayout.LayoutParams(diaplayWidth - dialogPadding,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			// The field must be assigned before this call, because onCreateDialog returns that
			// field for the id.
			showDialog(id);
		} else if (id == 2) {
			mCenterDialogView = view;
			if (mCenterDialog == null) {
				mCenterDialog = new Dialog(this);
				setDialogLayoutParams(mCenterDialog, dialogPadding, Gravity.CENTER);
			}
			mCenterDialog.setContentView(mCenterDialogView, new LinearLayout.LayoutParams(diaplayWidth - dialogPadding,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			showDialog(id);
		} else if (id == 3) {
			mTopDialogView = view;
			if (mTopDialog == null) {
				mTopDialog = new Dialog(this);
				setDialogLayoutParams(mTopDialog, dialogPadding, Gravity.TOP);
			}

			mTopDialog.setContentView(mTopDialogView, new LinearLayout.LayoutParams(diaplayWidth - dialogPadding,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			showDialog(id);
		}
	}

	/**
	 * 显示带标题sTitle,消息为sMessage的默认对话框
	 * 
	 * @param sTitle
	 * @param sMessage
	 * @param mOkOnClickListener
	 */
	public void showDialog(String sTitle, String sMessage, android.content.DialogInterface.OnClickListener mOkOnClickListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(sMessage);
		builder.setTitle(sTitle);
		builder.setPositiveButton("确认", mOkOnClickListener);
		builder.create().show();
	}

	public AlertDialog showDialog(String sTitle, View view, android.content.DialogInterface.OnClickListener mOkOnClickListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(sTitle);
		builder.setView(view);
		builder.setPositiveButton("确认", mOkOnClickListener);
		// The cancel button only dismisses; the caller's listener handles the confirm button
		// alone.
		builder.setNegativeButton("取消", new AlertDialog.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog mAlertDialog = builder.create();
		mAlertDialog.show();
		return mAlertDialog;
	}

	/**
	 * 显示带标题sTitle,消息为sMessage的默认对话框
	 * 
	 * @param sTitle
	 * @param sMessage
	 */
	public AlertDialog showDialog(String sTitle, String sMessage) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(sMessage);
		builder.setTitle(sTitle);

		builder.create();
		AlertDialog mAlertDialog = builder.create();
		mAlertDialog.show();
		return mAlertDialog;
	}

	/**
	 * 显示带标题sTitle,视图为view的默认对话框
	 * 
	 * @param sTitle
	 * @param view
	 */
	public AlertDialog showDialog(String sTitle, View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(sTitle);
		builder.setView(view);

		builder.create();
		AlertDialog mAlertDialog = builder.create();
		mAlertDialog.show();
		return mAlertDialog;
	}

	/**
	 * 设置Dialog属性
	 * 
	 * @param mDialog
	 * @param dialogPadding
	 * @param gravity
	 */
	private void setDialogLayoutParams(Dialog mDialog, int dialogPadding, int gravity) {
		// Removing the title has to happen before content is set, which is why showDialog calls
		// this before setContentView.
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = mDialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		window.setGravity(gravity);
		// Window width is the screen width minus the padding, for example 720 - 40 = 680.
		lp.width = diaplayWidth - dialogPadding;
		lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
		// The dialog is drawn at 80% opacity with no dimming behind it.
		lp.alpha = 0.8f;
		lp.dimAmount = 0.0f;// 去背景
		window.setAttributes(lp);
		// 设置window属性
		window.setWindowAnimations(android.R.style.Animation_Dialog); // 添加动画
		mDialog.setCanceledOnTouchOutside(false);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog mDialog = null;
		// An id outside 0 to 3 yields null.
		switch (id) {
		case 0:// 进度框默认样式
			mDialog = mProgressDialog;
			break;
		case 1:// 自定义底部Dialog
			mDialog = mBottomDialog;
			break;
		case 2:// 自定义中间Dialog
			mDialog = mCenterDialog;
			break;
		case 3:// 自定义顶部Dialog
			mDialog = mTopDialog;
			break;
		}
		return mDialog;
	}

	/**
	 * 移除进度条ProgressDialog
	 */
	public void removeProgressDialog() {
		removeDialog(0);
	}

	/**
	 * 通过在主线程移除各种Dialog，id为baseHandler处理的消息类型
	 * 
	 * @param id
	 */
	public void removeDialogInThread(int id) {
		// The id is a baseHandler message code, not a dialog id: 2 removes the progress dialog and
		// 3, 4, 5 remove dialogs 1, 2, 3, while 0 or 1 would toast or show the progress dialog.
		baseHandler.sendEmptyMessage(id);
	}

	/**
	 * 设置自定义Dialog左右距离屏幕的宽度，默认左右各40px像素
	 * 
	 * @param dialogPadding
	 */
	public void setDialogPadding(int dialogPadding) {
		// Affects only dialogs built or shown after the call.
		this.dialogPadding = dialogPadding;
	}

	/**
	 * 返回当前进度框的提示消息
	 * 
	 * @return
	 */
	public String getProgressMessage() {
		return mProgressMessage;
	}

	/**
	 * 设置当前进度框的提示消息
	 * 
	 * @param progressMessage
	 */
	public void setProgressMessage(String progressMessage) {
		mProgressMessage = progressMessage;
	}

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * 返回自定义底部diaog
	 * 
	 * @return
	 */
	public Dialog getBottomDialog() {
		return mBottomDialog;
	}

	/**
	 * 返回自定义中部diaog
	 * 
	 * @return
	 */
	public Dialog getCenterDialog() {
		return mCenterDialog;
	}

	/**
	 * 返回自定义顶部diaog
	 * 
	 * @return
	 */
	public Dialog getTopDialog() {
		return mTopDialog;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}
