/*
 * Runs the home screen: a sliding side menu over one content area that switches between a parking
 * map fragment (tab 0) and the user's own car-park fragment (tab 1). Click handlers, login results
 * and onResume read the user from default SharedPreferences, and onClick treats "0" for usertel or
 * userid as signed out, sending such users to LoginActivity with request code 1000 and a target
 * extra that onActivityResult uses to finish the action. switchContent keeps one fragment on show
 * by hiding, showing, adding or rebuilding fragments by tag. Two requests to the same new-order
 * endpoint drive the red mark and the order-detail screens.
 */
package com.ralsarel.carpark.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbevan.periodparking.CarparkMaperFragment;
import com.pelbevan.periodparking.R;
import com.ralsarel.app.Constant;
import com.ralsarel.base.BaseFragment;
import com.ralsarel.base.BaseFragmentActivity;
import com.ralsarel.base.FragmentFactory;
import com.ralsarel.carpark.entity.OrderForm;
import com.ralsarel.http.AbHttpUtil;
import com.ralsarel.http.AbStringHttpResponseListener;
import com.ralsarel.model.AppData;
import com.ralsarel.parser.AppDataParser;
import com.ralsarel.util.BitmapUtil;
import com.ralsarel.util.TimeUitl;
import com.ralsarel.views.CircleImageView;
import com.ralsarel.views.slidingmenu.SlidingMenu;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends BaseFragmentActivity implements View.OnClickListener {
    /**
     * The fragment that switchContent last added or showed; it is hidden on the next switch and
     * checked for an open Bluetooth service.
     */
    private BaseFragment mCurrentFragment;
    /**
     * Static, so it is shared by every instance of this activity; finish and onDestroy reset it to
     * null.
     */
    private static String mCurrentFragmentTag;
    private static String TAG = HomeActivity.class.getSimpleName();
    /**
     * 0 means the map tab, 1 the own-car-park tab and -1 none. Static and reset to -1 in finish
     * and onDestroy, so a new instance starts with no tab until onCreate selects tab 0.
     */
    private static int mCurrntTabInt = -1;
    /**
     * Static flag for the double-back exit; the Timer thread clears it two seconds after the first
     * press.
     */
    private static Boolean isQuit = false;
    private View statusBar;
    private Button ower_car_park;
    private Button used_car_park;
    
    private View mRedMark;
    private View mRedMarkFq;
    private BaseFragment toFragment;
    private ImageButton my_center;
    SlidingMenu sm;
    private ImageButton my_order;
    private AbHttpUtil mAbHttpUtil = null;
    /**
     * Reread from preferences in onCreate, onClick and readUser; onCreate falls back to "" while
     * the other two fall back to "0".
     */
    String mobile = "0";
    String userid = "0";
    private TextView fun_title;
    CircleImageView circleiv_user_img;
    private ImageView red_mark0;
    /**
     * One Timer per activity; its background thread runs the task that resets isQuit.
     */
    private Timer timer = new Timer();
    RelativeLayout my_bill, my_setting, my_help, my_order_ll,rl_userinfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.car_home_activity);
        // The menu layout sits behind the sliding content, and both layouts must be set before
        // initViews looks up their controls.
        setBehindContentView(R.layout.my_menu_activity);

        // initViews runs before the preferences below are read, so its httpGetNewOrder call still
        // sees the field default "0" (length 1) and only hides red_mark0. onResume later repeats
        // initViews after readUser.
        initViews();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        mobile = sp.getString("usertel", "");
        userid = sp.getString("userid", "");
        // customize the SlidingMenu
        sm = getSlidingMenu();
        sm.setShadowWidth(30);
        sm.setBehindOffset(150);
        // The dimension resource replaces the 150-pixel offset set on the line above.
        sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        sm.setFadeDegree(0.35f);
        // Swipes over the main content do not drag the menu open; the menu moves only through the
        // toggle() calls in this class.
        sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);// 滑动的区域
        sm.setAlpha(1.0f);

        // The screen starts on the map tab; switchTabChoosed has already set mCurrntTabInt to 0,
        // and the next line sets it again.
        switchTabChoosed(0);
        mCurrntTabInt = 0;
        switchContent(CarparkMaperFragment.FRAGMENT_TAG);
        // Assigned after initViews; the httpGetNewOrder call made there sends no request, because
        // userid is still "0".
        mAbHttpUtil = AbHttpUtil.getInstance(this);
    }

    private void initViews() {

        statusBar = findViewById(R.id.status_bar);
        ower_car_park = (Button) findViewById(R.id.ower_car_park);

        used_car_park = (Button) findViewById(R.id.used_car_park);
        ower_car_park.setOnClickListener(this);
        used_car_park.setOnClickListener(this);
        
        
        // 个人中心
        my_center = (ImageButton) findViewById(R.id.my_center);
        my_center.setOnClickListener(this);
        red_mark0 = (ImageView) findViewById(R.id.red_mark0);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        TextView tv_username = (TextView) findViewById(R.id.tv_username);
        tv_username.setText(sp.getString("username", ""));
        TextView tv_userphone = (TextView) findViewById(R.id.tv_userphone);
        tv_userphone.setText(sp.getString("usertel", ""));
        my_order = (ImageButton) findViewById(R.id.my_order);
        my_order.setOnClickListener(this);
        circleiv_user_img = (CircleImageView) findViewById(R.id.circleiv_user_img);
        my_bill = (RelativeLayout) findViewById(R.id.my_bill);
        my_bill.setOnClickListener(this);
        my_setting = (RelativeLayout) findViewById(R.id.my_setting);
        my_setting.setOnClickListener(this);
        my_help = (RelativeLayout) findViewById(R.id.my_help);
        my_help.setOnClickListener(this);
        my_order_ll = (RelativeLayout) findViewById(R.id.my_order_ll);
        my_order_ll.setOnClickListener(this);
        rl_userinfo = (RelativeLayout) findViewById(R.id.rl_userinfo);
        rl_userinfo.setOnClickListener(this);
        httpGetNewOrder();
    }

    /**
     * Switches to the own-car-park tab the same way a signed-in tap on ower_car_park does, but
     * with no login check and without hiding red_mark0.
     */
    public void showowercarpark() {
        ower_car_park.setBackground(getResources().getDrawable(R.drawable.btn_title));
        ower_car_park.setTextColor(getResources().getColor(R.color.button_text_focus));
        used_car_park.setBackground(null);
        used_car_park.setTextColor(getResources().getColor(R.color.button_text_normal));
        switchTabChoosed(1);
        switchContent(MyCarparkActivity.FRAGMENT_TAG);
    }

    @Override
    public void onClick(View arg0) {
        Intent mainIntent;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        // Preferences are reread on every click, so a login or logout done in another screen is
        // picked up here; "0" marks a missing value.
        mobile = sp.getString("usertel", "0");
        userid = sp.getString("userid", "0");
        switch (arg0.getId()) {
        //请求用户信息
        case R.id.rl_userinfo:
        	 // Each menu entry first toggles the menu closed, then opens its screen.
        	 toggle();
             mainIntent = new Intent(this, MyInfoActivity.class);
             startActivity(mainIntent);
        	break;
        //跳转我的订单页面
        case R.id.my_order_ll:
        	toggle();
            mainIntent = new Intent(this, MyOrderListActivity.class);
            startActivity(mainIntent);
        	break;
        //跳转我的钱包
        case R.id.my_bill:
        	toggle();
            mainIntent = new Intent(this, MyBillActivity.class);
            startActivity(mainIntent);
        	break;
        //跳转设置
        case R.id.my_setting:
        	toggle();
            mainIntent = new Intent(this, SettingActivity.class);
            startActivity(mainIntent);

        	break;
        //跳转帮助
        case R.id.my_help:
        	toggle();
            mainIntent = new Intent(this, HTML5Activity.class);
            mainIntent.putExtra("title", "使用帮助");
            mainIntent.putExtra("url", "http://www.parking-service.example/app/help_index.html");
            startActivity(mainIntent);
        	break;
            case R.id.my_center:
                // Signed-out users go to LoginActivity; the "mycenter" extra tells
                // onActivityResult to open the menu once login returns OK.
                if ("0".equals(mobile) || "0".equals(userid)) {
                    mainIntent = new Intent(this, LoginActivity.class);
                    mainIntent.putExtra("intent", "mycenter");
                    startActivityForResult(mainIntent, 1000);
                } else {

                    TextView tv_username = (TextView) findViewById(R.id.tv_username);
                    tv_username.setText(sp.getString("username", ""));
                    TextView tv_userphone = (TextView) findViewById(R.id.tv_userphone);
                    tv_userphone.setText(sp.getString("usertel", ""));
                    // The avatar is loaded from external storage under DCIM, named after the phone
                    // number; for usertel "12345" the path ends in "/DCIM/12345.jpg".
                    String filename = Environment.getExternalStorageDirectory().toString() + "/DCIM/"
                            + sp.getString("usertel", "") + ".jpg";
                    circleiv_user_img.setImageBitmap(BitmapUtil.getimage(filename, 100));
                    // The menu opens only after its header has been refreshed.
                    toggle();
                }
                break;

            case R.id.ower_car_park:
                if ("0".equals(mobile) || "0".equals(userid)) {
                    mainIntent = new Intent(this, LoginActivity.class);
                    mainIntent.putExtra("intent", "mycarpark");
                    // Set before login so that the switchTabChoosed(mCurrntTabInt) at the end of
                    // onActivityResult keeps tab 1 selected.
                    mCurrntTabInt = 1;
                    startActivityForResult(mainIntent, 1000);
                } else {
                    ower_car_park.setBackground(getResources().getDrawable(R.drawable.btn_title));
                    ower_car_park.setTextColor(getResources().getColor(R.color.button_text_focus));
                    used_car_park.setBackground(null);
                    used_car_park.setTextColor(getResources().getColor(R.color.button_text_normal));
                    // Opening the own-car-park tab hides the new-order mark.
                    red_mark0.setVisibility(View.GONE);
                    switchTabChoosed(1);
                    mCurrntTabInt = 1;
                    switchContent(MyCarparkActivity.FRAGMENT_TAG);
                }
                break;
            case R.id.used_car_park:
                used_car_park.setBackground(getResources().getDrawable(R.drawable.btn_title));
                used_car_park.setTextColor(getResources().getColor(R.color.button_text_focus));
                ower_car_park.setBackground(null);
                ower_car_park.setTextColor(getResources().getColor(R.color.button_text_normal));
                switchTabChoosed(0);
                mCurrntTabInt = 0;
                switchContent(CarparkMaperFragment.FRAGMENT_TAG);
                // Refreshes the red mark for the map tab; mCurrntTabInt is now 0, so the request
                // is sent with type=0.
                httpGetNewOrder();
                break;
            case R.id.my_order:
                if ("0".equals(mobile) || "0".equals(userid)) {
                    mainIntent = new Intent(this, LoginActivity.class);
                    mainIntent.putExtra("intent", "myorder");
                    startActivityForResult(mainIntent, 1000);
                } else {
                    // The button stays disabled until a httpGet callback or onResume enables it
                    // again, so repeated taps don't start extra requests or screens.
                    my_order.setEnabled(false);
                    httpGet();
                }
                break;
            default:
                Log.e(TAG, "tabs 5 or -1");
                break;
        }
    }

    /** The signed-in user from the preferences, as onClick reads it ("0" when signed out). */
    private void readUser() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        mobile = sp.getString("usertel", "0");
        userid = sp.getString("userid", "0");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The user fields are refreshed for every result, so a login that just finished is seen by
        // the httpGet call below.
        readUser();
        // A 1000 result that is not OK ends here with no action, while 1002 results are handled
        // for any result code.
        if (resultCode == Activity.RESULT_OK || requestCode == 1002) {
            if (requestCode == 1000) {
                // The returned Intent must carry the "intent" extra that this class put on the
                // login request; it picks the action to complete.
                String target = intent.getStringExtra("intent");
                if ("mycarpark".equals(target)) {
                    ower_car_park.setBackground(getResources().getDrawable(R.drawable.btn_title));
                    ower_car_park.setTextColor(getResources().getColor(R.color.button_text_focus));
                    used_car_park.setBackground(null);
                    used_car_park.setTextColor(getResources().getColor(R.color.button_text_normal));
                    switchTabChoosed(1);
                    mCurrntTabInt = 1;
                    switchContent(MyCarparkActivity.FRAGMENT_TAG);
                } else if ("mycenter".equals(target)) {
                    toggle();
                } else if ("myorder".equals(target)) {
                    httpGet();
                }
                // Reapplies the selection for the current tab; after "mycenter" or "myorder" the
                // tab that was already selected stays selected.
                switchTabChoosed(mCurrntTabInt);
            } else if (requestCode == 1002) {
                if (resultCode == Activity.RESULT_OK) {
                    Toast.makeText(mContext, "蓝牙已经开启", Toast.LENGTH_SHORT).show();
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    Toast.makeText(mContext, "不允许蓝牙开启", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Stores the tab index even when it is not 0 or 1, but changes the button selection only for
     * those two values.
     */
    public void switchTabChoosed(int tab) {
        mCurrntTabInt = tab;
        switch (tab) {
        case 0:
            used_car_park.setSelected(true);
            ower_car_park.setSelected(false);
            break;
        case 1:
            used_car_park.setSelected(false);
            ower_car_park.setSelected(true);
            break;
        default:
            break;
        }
    }

    /**
     * Shows the fragment for the tag, creating it through FragmentFactory when none exists or when
     * the matching one was just removed. Every change is committed with commitAllowingStateLoss,
     * so it may be lost if the activity state has already been saved.
     */
    public void switchContent(String tag) {
        Log.d(TAG, "switchContent tag " + tag);

        mCurrentFragmentTag = tag;
        toFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag(tag);
        // Asking again for a map or own-car-park fragment that is already visible removes it, so a
        // fresh instance is created below.
        if (toFragment != null && tag.equals(CarparkMaperFragment.FRAGMENT_TAG) && toFragment.isVisible()) {
            FragmentTransaction fmt = getSupportFragmentManager().beginTransaction();
            fmt.remove(toFragment).commitAllowingStateLoss();
            toFragment = null;
        }
        if (toFragment != null && tag.equals(MyCarparkActivity.FRAGMENT_TAG) && toFragment.isVisible()) {
            FragmentTransaction fmt = getSupportFragmentManager().beginTransaction();
            fmt.remove(toFragment).commitAllowingStateLoss();
            toFragment = null;
        }
        // Before any switch, including to the same tag, the Bluetooth service of an outgoing
        // MyCarparkActivity is disconnected and closed.
        if (mCurrentFragment instanceof MyCarparkActivity) {
            if (((MyCarparkActivity) mCurrentFragment).mBluetoothLeService != null) {
                ((MyCarparkActivity) mCurrentFragment).mBluetoothLeService.disconnect();
                ((MyCarparkActivity) mCurrentFragment).mBluetoothLeService.close();
            }

        }
        // Four cases follow: create and add a new fragment, keep the one already current, add a
        // found fragment that is not attached, or show a hidden one that is.
        if (toFragment == null) {// Fragment not Exist

            // create Fragment
            
            Log.d(TAG, "toFragment == null " + tag);
            toFragment = FragmentFactory.getFragmentByTag(tag);
            if (toFragment == null) {
                // An unknown tag stops here with an exception instead of adding a null fragment.
                throw new NullPointerException("you should create a new Fragment by Tag" + tag);
            }

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

            fragmentTransaction.add(R.id.lay_content_container, toFragment, tag);
            if (mCurrentFragment != null) {
                fragmentTransaction.hide(mCurrentFragment);
            }

            fragmentTransaction.commitAllowingStateLoss();
            mCurrentFragment = toFragment;
        } else if (mCurrentFragment == toFragment) {
            // already showing this fragment
        } else if (!toFragment.isAdded()) { // Fragment is not added to FragmentManager

            Log.d(TAG, "!toFragment.isAdded() " + tag);
            FragmentTransaction fmt = getSupportFragmentManager().beginTransaction();

            // the current fragment may be null when starting this application
            if (mCurrentFragment != null) {

                fmt.hide(mCurrentFragment);
            }

            fmt.add(R.id.lay_content_container, toFragment, tag);
            fmt.commitAllowingStateLoss();
            mCurrentFragment = toFragment;
        } else {
            Log.d(TAG, "toFragment.isAdded() " + tag);
            // Only logs; the show below runs whether or not the fragment is hidden.
            if (toFragment.isHidden()) {
                Log.d(TAG, "toFragment.isHidden() " + tag + toFragment.getId());
            }

            FragmentTransaction fmt = getSupportFragmentManager().beginTransaction();

            // the current fragment may be null when starting this application
            if (mCurrentFragment != null) {
                Log.d(TAG, "mCurrentFragment != null " + mCurrentFragment.getTag());
                fmt.hide(mCurrentFragment);
            } else {
                Log.d(TAG, "mCurrentFragment == null ");
            }
            fmt.show(toFragment).commitAllowingStateLoss();
            mCurrentFragment = toFragment;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back exits only on a second press: the first press sets isQuit, shows a hint and starts
        // a two-second window.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!isQuit) {
                isQuit = true;
                Toast.makeText(getBaseContext(), R.string.back_more_quit, Toast.LENGTH_LONG).show();
                final TimerTask task = new TimerTask() {

                    @Override
                    public void run() {
                        isQuit = false;
                    }
                };
                // If a second back press comes within 2000 ms, isQuit is still true and the else
                // branch exits.
                timer.schedule(task, 2000);
            } else {
                finish();
                // After finish resets the static fields, System.exit ends the whole process.
                System.exit(0);
            }
        }

        // Returns false for every key, BACK included.
        return false;
    }

    /**
     * Every menu open or close in this class goes through this override, which only delegates to
     * the base class.
     */
    @Override
    public void toggle() {
        super.toggle();
    }

    @Override
    protected void onDestroy() {
        Log.v(TAG, "onDestroy");
        // Clears the static state so a later instance does not inherit this one's tab or fragment
        // tag.
        mCurrentFragmentTag = null;
        mCurrntTabInt = -1;
        super.onDestroy();
    }

    @Override
    public void finish() {
        Log.v(TAG, "finish");
        mCurrentFragmentTag = null;
        mCurrntTabInt = -1;
        super.finish();
    }

    @Override
    protected void onStart() {
        Log.v(TAG, "onStart");
        super.onStart();

    }

    @Override
    protected void onRestart() {
        Log.v(TAG, "onRestart");
        super.onRestart();
    }

    @Override
    protected void onResume() {

        // Enables the order button again in case httpGet left it disabled while opening another
        // screen.
        my_order.setEnabled(true);
        super.onResume();
        // A tab of -1, as after finish resets the statics, leaves the selection unchanged.
        if (mCurrntTabInt == 1) {
            switchTabChoosed(1);
        } else if (mCurrntTabInt == 0) {
            switchTabChoosed(0);
        }
        // Reloads the user before initViews, so the views it rebinds and the httpGetNewOrder call
        // it makes use the current user id.
        readUser();
        initViews();
    }

    /**
     * Shows mRedMark for any count above zero; 0 or a negative count hides it. freshFqUI does the
     * same for mRedMarkFq.
     */
    private void freshUI(int newsCount) {
        if (newsCount > 0) {
            mRedMark.setVisibility(View.VISIBLE);
        } else {
            mRedMark.setVisibility(View.GONE);
        }
    }

    private void freshFqUI(int newsCount) {
        if (newsCount > 0) {
            mRedMarkFq.setVisibility(View.VISIBLE);
        } else {
            mRedMarkFq.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        Log.v(TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.v(TAG, "onStop");
        super.onStop();
    }

    /**
     * 获取最新订单并打开订单详情
     */
    private void httpGet() {
        String loginstr = "http://www.parking-service.example/app/myneworderinfo?";
        // On the own-car-park tab no request is sent; the order list opens with ordertype 1, and
        // onResume enables the order button again on return.
        if (1 == mCurrntTabInt) {
            Intent mainIntent = new Intent(this, MyOrderListActivity.class);
            mainIntent.putExtra("ordertype", 1);
            startActivity(mainIntent);
        } else {
            // For user "u1" on the map tab the query becomes "userid=u1&type=0".
            loginstr = loginstr + "userid=" + userid + "&type=" + mCurrntTabInt;
            mAbHttpUtil.get(loginstr, new AbStringHttpResponseListener() {

                // 获取数据成功会调用这里
                @Override
                public void onSuccess(int statusCode, String content) {

                    AppData ad = AppDataParser.parseData(content);

                    // A result of "0" marks success; any other value is shown through the server's
                    // message.
                    if (ad.result.equals("0")) {
                        try {
                            // Only the first record in the data array is used.
                            JSONObject o = ad.data.getJSONObject(0);

                            OrderForm of = new OrderForm();
                            of.pl_id = o.getString("pl_ID");
                            of.order_id = o.getString("order_ID");

                            int start = o.getInt("bgn_TIMEID");

                            int end = o.getInt("end_TIMEID");
                            // Caps the end index at 47 before it indexes Constant.times; an end of
                            // 48 becomes 47, and start is not checked.
                            if(end>47){
                            	end = 47;
                            }
                            // Builds the applied time as the formatted order date, a space, then
                            // the start and end entries of Constant.times joined by "-".
                            of.apply_time = TimeUitl.getYYYYmmDD(o.getString("order_DATE")) + " " + Constant.times[start]
                                    + "-" + Constant.times[end];
                            // c_price is divided by 100, so 1250 becomes "12.5".
                            of.pay = (o.getDouble("c_price") / 100.0) + "";
                            of.order_status = o.getString("status_NOW");

                            of.commit_time = o.getString("submit_TIME");

                            of.order_DATE = o.getString("order_DATE");

                            of.carpark_address = o.getString("carpark_address");
                            of.x = (float) o.getDouble("x");
                            of.y = (float) o.getDouble("y");
                            of.start = start;
                            of.end = end;
                            of.carpark_userid = o.getString("carpark_userid");
                            // mCurrntTabInt is read again when the response arrives, and it picks
                            // the detail screen.
                            if (1 == mCurrntTabInt) {
                                Intent systemmsg = new Intent(HomeActivity.this, BillInfoCarOwerActivity.class);
                                systemmsg.putExtra("status", 20);

                                Bundle mBundle = new Bundle();
                                mBundle.putSerializable("bill", of);
                                systemmsg.putExtras(mBundle);
                                startActivity(systemmsg);
                            } else if ("1".equals(of.order_status)) {
                                Intent systemmsg = new Intent(HomeActivity.this, BillInfoActivity.class);

                                Bundle mBundle = new Bundle();
                                mBundle.putSerializable("bill", of);
                                systemmsg.putExtras(mBundle);

                                startActivity(systemmsg);
                            } else {
                                Intent systemmsg = new Intent(HomeActivity.this, BillInfoOpActivity.class);
                                systemmsg.putExtra("status", 3);

                                Bundle mBundle = new Bundle();
                                mBundle.putSerializable("bill", of);
                                systemmsg.putExtras(mBundle);

                                startActivity(systemmsg);
                            }

                            removeProgressDialog();
                            my_order.setEnabled(true);
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    } else {
                        my_order.setEnabled(true);
                        removeProgressDialog();
                        Toast.makeText(getBaseContext(), ad.message, Toast.LENGTH_LONG).show();
                        // A failed lookup also hides the new-order mark.
                        red_mark0.setVisibility(View.GONE);

                    }
                }

                // 开始执行前
                @Override
                public void onStart() {
                    // The progress dialog shown here is removed in onSuccess, onFailure or
                    // onFinish.
                    showProgressDialog();
                }

                @Override
                public void onFailure(int statusCode, String content, Throwable error) {
                    removeProgressDialog();
                    my_order.setEnabled(true);
                }

                @Override
                public void onFinish() {
                    my_order.setEnabled(true);
                    removeProgressDialog();
                }
            });
        }
    }

    /**
     * Checks whether the user has a newest order and shows red_mark0 if the server reports
     * success.
     */
    private void httpGetNewOrder() {
        String loginstr = "http://www.parking-service.example/app/myneworderinfo?";
        // An id shorter than three characters, such as "0" or "", counts as no user: the mark is
        // hidden and no request is sent.
        if (userid.length() < 3) {
            red_mark0.setVisibility(View.GONE);
        } else {
            loginstr = loginstr + "userid=" + userid + "&type=" + mCurrntTabInt;
            mAbHttpUtil.get(loginstr, new AbStringHttpResponseListener() {

                // 获取数据成功会调用这里
                @Override
                public void onSuccess(int statusCode, String content) {

                    AppData ad = AppDataParser.parseData(content);

                    if (ad.result.equals("0")) {
                        // A success result means a newest order exists, so the mark is shown.
                        red_mark0.setVisibility(View.VISIBLE);
                    } else {
                        Toast.makeText(getBaseContext(), ad.message, Toast.LENGTH_LONG).show();
                        red_mark0.setVisibility(View.GONE);
                    }
                }

                // 开始执行前
                @Override
                public void onStart() {
                }

                @Override
                public void onFailure(int statusCode, String content, Throwable error) {
                }

                @Override
                public void onFinish() {
                }
            });
        }
    }

}
