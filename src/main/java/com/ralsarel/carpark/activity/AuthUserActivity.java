/*
 * Manages the phones authorised for one parking spot, read from the "pl_id" intent extra.
 * httpgetlist fetches the server list and fills up to three fixed rows. An add form and per-row
 * delete sheets both report to onItemClick, which validates the input and calls httpget. After the
 * server accepts a change, httpget reloads the list. The fields count and index carry state
 * between these steps: the last filled row and the row picked for deletion.
 */
package com.ralsarel.carpark.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbevan.periodparking.R;
import com.ralsarel.carpark.base.BaseActivity;
import com.ralsarel.http.AbHttpUtil;
import com.ralsarel.http.AbStringHttpResponseListener;
import com.ralsarel.model.AppData;
import com.ralsarel.parser.AppDataParser;
import com.ralsarel.views.alertview.AlertView;
import com.ralsarel.views.alertview.OnDismissListener;
import com.ralsarel.views.alertview.OnItemClickListener;

import org.json.JSONException;

/**
 * The activity is the click listener for the back and add views, and the item-click and dismiss
 * listener for every AlertView it creates. onItemClick therefore tells the add form apart from the
 * delete sheets by object identity.
 */
public class AuthUserActivity extends BaseActivity implements View.OnClickListener ,  OnItemClickListener, OnDismissListener{

	private ImageButton back;
	TextView add_auth_user;

	LinearLayout friend1;
	LinearLayout friend2;
	LinearLayout friend3;
	
	TextView tel_num1;
	TextView tel_num2;
	TextView tel_num3;
	
	View friend_split_1;
	View friend_split_2;
	
	private EditText etName;
	
	private EditText desc;
	
	private AlertView mAlertViewExt;
	
	private InputMethodManager imm;
	
	 /**
	  * The logged-in user's phone from default preferences, or an empty string when unset;
	  * onItemClick uses it to refuse authorising oneself.
	  */
	 String mobile;
	
	/**
	 * The parking-spot id, appended to both the list request and the add/delete request.
	 */
	String plid;
	
	private AbHttpUtil mAbHttpUtil = null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.auth_user_activity);
		back=(ImageButton) findViewById(R.id.back);
		back.setOnClickListener(this);
		add_auth_user=(TextView)findViewById(R.id.add_auth_user);
		add_auth_user.setOnClickListener(this);
		//设置自定义窗体
		mAlertViewExt = new AlertView("新增授权用户",null,"取消",null,new String[]{"确定"},this,AlertView.Style.Alert,this);//UI  增加扩展布局
		ViewGroup extView = (ViewGroup)LayoutInflater.from(this).inflate(R.layout.sample_alertext_form,null);//气泡布局
		imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		etName = (EditText)extView.findViewById(R.id.etName);
		etName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean focus) {
				boolean isOpen = imm.isActive();//isOpen若返回true，则表示输入法打开
				// Lifts the dialog by 120 only while the input method is active and this field has
				// focus, so the keyboard does not cover the form; otherwise the margin resets to
				// 0.
				mAlertViewExt.setMarginBottom(isOpen&&focus? 120 :0);
				System.out.println(isOpen);
			}
		});
		mAlertViewExt.addExtView(extView);//添加扩展View到AlertView
		
		desc = (EditText)extView.findViewById(R.id.desc);
		desc.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean focus) {
				boolean isOpen = imm.isActive();//isOpen若返回true，则表示输入法打开
				mAlertViewExt.setMarginBottom(isOpen&&focus? 120 :0);
			}
		});
		
		friend1=(LinearLayout)findViewById(R.id.friend_1);
		friend1.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View arg0) {
				new AlertView("授权用户删除",null,"取消",new String[]{"删除"},new String[]{},AuthUserActivity.this,AlertView.Style.ActionSheet,AuthUserActivity.this).show();
				// Records which row the sheet will delete; onItemClick reads it when the delete
				// item is chosen.
				index=1;
				return false;
			}
		});
		friend2=(LinearLayout)findViewById(R.id.friend_2);
		friend2.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View arg0) {
				new AlertView("授权用户删除",null,"取消",new String[]{"删除"},new String[]{},AuthUserActivity.this,AlertView.Style.ActionSheet,AuthUserActivity.this).show();
				index=2;
				return false;
			}
		});
		
		friend3=(LinearLayout)findViewById(R.id.friend_3);
		friend3.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View arg0) {
				new AlertView("授权用户删除",null,"取消",new String[]{"删除"},new String[]{},AuthUserActivity.this,AlertView.Style.ActionSheet,AuthUserActivity.this).show();
				index=3;
				return false;
			}
		});
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		mobile = sp.getString("usertel", "");
		
		friend_split_1 = findViewById(R.id.friend_split_1);
		friend_split_2 = findViewById(R.id.friend_split_2);
		tel_num1=(TextView)findViewById(R.id.tel_num);
		tel_num2=(TextView)findViewById(R.id.tel_num2);
		tel_num3=(TextView)findViewById(R.id.tel_num3);
		plid = getIntent().getStringExtra("pl_id");
		
		mAbHttpUtil = AbHttpUtil.getInstance(this);
		httpgetlist();
	}

	@Override
	public void onClick(View arg0) {
		int id = arg0.getId();
		switch (id) {
		// 返回
		case R.id.back:
			finish();
			break;
		case R.id.add_auth_user:
			mAlertViewExt.show();
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * Zero-based index of the last filled row: 0 for one row, 2 for all three. httpgetlist sets it
	 * and httpget adjusts it; it bounds the duplicate check and picks the row in initView.
	 */
	int count = 0;
	/**
	 * Row chosen for deletion, 1 to 3. It stays 0 until the first long press.
	 */
	int index = 0;
	private void httpgetlist() {
		String loginstr = "http://www.carpark.example/PelbeVanCarPark/friendlist?";
		loginstr += "plid=" + plid;

		mAbHttpUtil.get(loginstr,
				new AbStringHttpResponseListener() {

					@Override
					public void onSuccess(int statusCode,
							String content) {
						AppData ad = AppDataParser
								.parseData(content);
						if (ad.result.equals("0")) {
							if (ad.data != null) {
								int ncount = ad.data.length();
								// Hides and blanks every row before refilling, so a friend deleted
								// on the server disappears from the screen.
								friend1.setVisibility(View.GONE);//空数据先隐藏
								tel_num1.setText("");
								friend_split_1.setVisibility(View.GONE);
								friend_split_2.setVisibility(View.GONE);
								friend2.setVisibility(View.GONE);//空数据先隐藏
								tel_num2.setText("");
								friend3.setVisibility(View.GONE);//空数据先隐藏
								tel_num3.setText("");
								// Only the first three entries get a row; later ones are ignored.
								// With an empty array the loop does not run and count keeps its
								// old value.
								for(int i = 0;i < ncount;i++ ){
									String tel="";
									try {
										// If the entry lacks FAMILY_PHONE, tel stays empty and the
										// row is still shown, blank.
										tel = ad.data.getJSONObject(i).getString("FAMILY_PHONE");
									} catch (JSONException e) {
										e.printStackTrace();
									}
									if( i == 0){
										
										friend1.setVisibility(View.VISIBLE);
										tel_num1.setText(tel);
										// count ends at the last shown index. For example, two
										// entries leave count at 1.
										count = i;
									}else if( i == 1){
										friend_split_1.setVisibility(View.VISIBLE);
										friend2.setVisibility(View.VISIBLE);
										tel_num2.setText(tel);
										count = i;
									}else if( i == 2){
										friend_split_2.setVisibility(View.VISIBLE);
										friend3.setVisibility(View.VISIBLE);
										tel_num3.setText(tel);
										// A third entry fills the last slot, so the add button is
										// hidden.
										add_auth_user.setVisibility(View.GONE);
										count = i;
									}
								}
							}

						} else {
							showToast(ad.message);
						}
					}

					@Override
					public void onFailure(int statusCode, String content,
							Throwable error) {
						showToast(error.getMessage());
					}

					@Override
					public void onStart() {
						showProgressDialog();
					}

					@Override
					public void onFinish() {
						removeProgressDialog();
					}

				});
	}
	
	/**
	 * Fills the row chosen by the count field, not by the index parameter.
	 */
	private void initView(String name,int index ){
		if( count == 0){
			friend1.setVisibility(View.VISIBLE);
			tel_num1.setText(name);
		}else if( count == 1){
			friend_split_1.setVisibility(View.VISIBLE);
			friend2.setVisibility(View.VISIBLE);
			tel_num2.setText(name);
		}else if( count == 2){
			friend_split_2.setVisibility(View.VISIBLE);
			friend3.setVisibility(View.VISIBLE);
			tel_num3.setText(name);
			add_auth_user.setVisibility(View.GONE);
		}
	}
	/**
	 * 关闭键盘事件
	 */
	private void closeKeyboard() {
		// Uses the phone field's window token, which hides the keyboard for the whole dialog, and
		// drops the lift applied by the focus listeners.
		imm.hideSoftInputFromWindow(etName.getWindowToken(), 0);
		mAlertViewExt.setMarginBottom(0);
	}
	@Override
	public void onItemClick(Object o, int position) {
		closeKeyboard();
		if(o == mAlertViewExt){//客户端弹出的扩展窗口消息
			// Cancel does nothing beyond the keyboard close above.
			if(position == -1){//点击“取消”按钮
				
			}else{
				String name = etName.getText().toString();
				// The phone field is cleared before validation, so even rejected input must be
				// retyped; the description keeps its text.
				etName.setText("");
				String descstr = desc.getText().toString();
				if(position == 0 && name.isEmpty()){
					Toast.makeText(this, "手机号必须填", Toast.LENGTH_SHORT).show();
				}else if( position == 0){
					
					if(mobile.equals(name)){
						Toast.makeText(this, "不能授权自己", Toast.LENGTH_SHORT).show();
						return;
					}else{
						boolean isrepeat = false;
						// Only the i == 0 pass acts, comparing all three rows at once. After a
						// reload, hidden rows hold empty text and the name here is non-empty, so
						// blank rows never match.
						for(int i = 0;i <= count;i++){
							if(i == 0){
								if(tel_num1.getText().toString().equals(
										name)){
									isrepeat=true;
									break;
								}else if(tel_num2.getText().toString().equals(
										name)){
									isrepeat=true;
									break;
								}else  if(tel_num3.getText().toString().equals(
										name)){
									isrepeat=true;
									break;
								}
							}
						}
						if(isrepeat){
							Toast.makeText(this, "不能重复加入", Toast.LENGTH_SHORT).show();
							return;
						}else{
							httpget(name,descstr,"1");
						}
					}
				}
			}
			
		}else{//ActionSheet 事件
			if(position == 0){
				String tel = "";
				// The row is hidden before the server answers. A successful delete reloads the
				// list, which resets all rows.
				if( index == 1){
					tel = tel_num1.getText().toString();
					friend1.setVisibility(View.GONE);
					
				}else if( index == 2){
					tel = tel_num2.getText().toString();
					friend2.setVisibility(View.GONE);
					
				}else if( index == 3){
					tel = tel_num3.getText().toString();
					friend3.setVisibility(View.GONE);
				}
				// Sends the chosen phone with a fixed description and type "0", which httpget
				// treats as a delete.
				httpget(tel,"删除","0");
			}
		}
	}

	@Override
	public void onDismiss(Object o) {
		closeKeyboard();
		Toast.makeText(this, "消失了", Toast.LENGTH_SHORT).show();
	}

	private void httpget(String mobile,String desc,final String type) {
		String loginstr = "http://www.carpark.example/PelbeVanCarPark/addfriend?";
		
		// The phone and description are URL-encoded; plid and type are appended as they are.
		loginstr += "plid=" + plid+"&mobile="+Uri.encode(mobile)+"&desc="+Uri.encode(desc)+"&type="+type;

		mAbHttpUtil.get(loginstr,
				new AbStringHttpResponseListener() {

					@Override
					public void onSuccess(int statusCode,
							String content) {
						AppData ad = AppDataParser
								.parseData(content);
						if (ad.result.equals("0")) {
							// Type "1" is an add from the form, and "0" a delete from the action
							// sheet.
							if("1".equals(type)){
								// This adjustment is provisional: the reload that follows sets
								// count again whenever the list has at least one entry.
								count++;
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										httpgetlist();
									}
								});
								
							}else if("0".equals(type)){
								count--;
								// A delete frees a slot, so the add button is shown again;
								// httpgetlist hides it once more if three rows remain.
								add_auth_user.setVisibility(View.VISIBLE);
								httpgetlist();
								
							}
						} else {
							showToast(ad.message);
						}
					}

					@Override
					public void onFailure(int statusCode, String content,
							Throwable error) {
						showToast(error.getMessage());
					}

					@Override
					public void onStart() {
						showProgressDialog();
					}

					@Override
					public void onFinish() {
						removeProgressDialog();
					}

				});
	}
	
}
