/*
 * Edits the user's profile: name, sex and avatar photo, keeping local values in default
 * SharedPreferences. Sex selection and photo selection run in separate activities, and their
 * results come back through onActivityResult. Saving writes the name to preferences, sends name,
 * sex, phone and image file name to the server in httpGet, and on a successful HTTP response
 * uploads the avatar file from external storage. The avatar file path is always built from the
 * phone number cached in tel.
 */
package com.ralsarel.carpark.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelbevan.periodparking.R;
import com.ralsarel.carpark.base.BaseActivity;
import com.ralsarel.http.AbHttpUtil;
import com.ralsarel.http.AbStringHttpResponseListener;
import com.ralsarel.model.AppData;
import com.ralsarel.parser.AppDataParser;
import com.ralsarel.util.BitmapUtil;
import com.ralsarel.util.HttpHelper;
import com.ralsarel.views.CircleImageView;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class MyInfoActivity extends BaseActivity implements View.OnClickListener{

	private ImageButton back;
	RelativeLayout my_info_photo;
	RelativeLayout my_info_sex;
	Button my_info_save;
	TextView my_info_tel;
	CircleImageView headimage;
	HttpHelper httphelper;
	TextView userinfo_sex;

	EditText my_info_name;
	private AbHttpUtil mAbHttpUtil = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_info_activity);
		back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(this);
		my_info_photo = (RelativeLayout) findViewById(R.id.my_info_photo);
		my_info_photo.setOnClickListener(this);
		my_info_sex = (RelativeLayout) findViewById(R.id.my_info_sex);
		my_info_sex.setOnClickListener(this);
		my_info_save = (Button)findViewById(R.id.my_info_save);
		my_info_save.setOnClickListener(this);
		my_info_name = (EditText) findViewById(R.id.my_info_name);
		headimage = (CircleImageView) findViewById(R.id.circleiv_user_img);
		my_info_tel = (TextView) findViewById(R.id.my_info_tel);
		userinfo_sex = (TextView) findViewById(R.id.userinfo_sex);
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(MyInfoActivity.this);
		userinfo_sex.setText(sp.getString("usersex", "请选择"));
		my_info_tel.setText(sp.getString("usertel", ""));
		// The phone number is cached once here, and httpGet and the upload use this copy.
		tel = sp.getString("usertel", "");
		my_info_name.setText(sp.getString("username", ""));
		// Loads the avatar from DCIM/<phone>.jpg on external storage, passing 50 to
		// BitmapUtil.getimage.
		Bitmap b = BitmapUtil.getimage(Environment
				.getExternalStorageDirectory().toString() + "/DCIM/"
				+ sp.getString("usertel", "") + ".jpg", 50);
		headimage.setImageBitmap(b);
		mAbHttpUtil = AbHttpUtil.getInstance(MyInfoActivity.this); 
		httphelper = new HttpHelper(MyInfoActivity.this);
		// Every callback here is empty, so the outcome of the upload is not acted on.
		httphelper.setOnNetListener(new HttpHelper.onNetListener() {

            @Override
            public void onSuccess(String url, String json) {
                if (url.equals("16")) {
                } else {
                }
            }

            @Override
            public void onNetFailure(String url, String error) {

            }

            @Override
            public void onError(String url, String error) {
                if ("16".equals(error)) {
                }

            }
        });
	}

	String tel;
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back:
				finish();
				break;
            case R.id.my_info_photo:
            	Intent mainIntent = new Intent(MyInfoActivity.this, PhotoSelectActivity.class);
				startActivityForResult(mainIntent, 10001);
    			break;
			case R.id.my_info_sex:
				SharedPreferences sp = PreferenceManager
						.getDefaultSharedPreferences(MyInfoActivity.this);
				// The typed name is saved before opening the sex selector because the 10000 result
				// handler reloads the name field from preferences.
				SharedPreferences.Editor e = sp.edit();
				e.putString("username", my_info_name.getText().toString());
				e.commit();
				mainIntent = new Intent(MyInfoActivity.this, SexSelectActivity.class);
				startActivityForResult(mainIntent, 10000);
				break;
			case R.id.my_info_save:
				// 保存个人资料
				sp = PreferenceManager.getDefaultSharedPreferences(MyInfoActivity.this);
				 e = sp.edit();
				e.putString("username", my_info_name.getText().toString());
				e.commit();
				// Persists the name first, because httpGet reads it back from preferences rather
				// than from the field.
				httpGet();
				break;
            default:
                break;

		}
	}
	
	private void httpGet(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(
				MyInfoActivity.this);
		// Only the stored value "女" maps to "0". Any other value, including the "请选择" default,
		// sends "1".
		String sex = "1";
		if(sp.getString("usersex", "请选择").equals("女"))
			sex = "0";
		String name = "";
		try {
			// The name is URL-encoded as UTF-8. If that fails, it stays empty and an empty name is
			// sent.
			name = URLEncoder.encode(sp.getString("username", ""),"utf8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		String loginstr = "http://www.parking.example/carpark/userinfo?name="  +  name +"&sex="
				+ sex+ "&mobile="
				+ sp.getString("usertel", "")+ "&imagesrc="+tel+".jpg";
		mAbHttpUtil.get(loginstr, new AbStringHttpResponseListener() {

			@Override
			public void onSuccess(int statusCode, String content) {
				AppData ad = AppDataParser.parseData(content);
				// The upload starts on any HTTP success, before the server's result code is
				// checked, and always sends DCIM/<tel>.jpg.
				httphelper.upload("16", Environment
						.getExternalStorageDirectory().toString() + "/DCIM/"
						+ tel + ".jpg");
				if(ad.result.equals("0")){
					finish();
				}
				else{
					showToast(ad.message);
				}
			}

			@Override
			public void onFailure(int statusCode, String content, Throwable error) {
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
	
	@Override
	public void onActivityResult(int requestCode,
			int resultCode, Intent data) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyInfoActivity.this);
		switch (requestCode) {
		case 10000:	//性别
			// A resultCode of 0 equals RESULT_CANCELED. In that case sex and name are reloaded
			// from preferences.
			if (resultCode == 0) {
				userinfo_sex.setText(sp.getString("usersex", "请选择"));
				my_info_name.setText(sp.getString("username", ""));
			}
			break;
		case 10001: //头像照片
			// The picked path is stored under "headimage" before decoding, so it is kept even if
			// opening the stream fails.
			if (RESULT_OK == resultCode && data != null) {
				try {
					String url = data.getStringExtra("image_path");
					SharedPreferences.Editor e = sp.edit();
					e.putString("headimage", url);
					e.commit();
					Uri uri = Uri.parse(url);
					ContentResolver cr = MyInfoActivity.this
							.getContentResolver();
					// try-with-resources closes the stream after decoding. An IOException from
					// opening or closing it is caught below and leaves the current image
					// unchanged.
					try (InputStream in = cr.openInputStream(uri)) {
						Bitmap bitmap = BitmapFactory.decodeStream(in);
						headimage.setImageBitmap(bitmap);
					}
		        } catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			break;
		}
	}
}
