/*
 * Withdrawal screen. onCreate builds a PalmParkExpKit from the stored userid and usertel,
 * registers itself as the kit's listener, and fetches the wallet balance over HTTP. Every resume
 * reads the chosen channel and account again from the default preferences. On submit the amount
 * and account are checked, an OrderEntity in cents is handed to the kit with setDebitInfo, and the
 * WeChat or Alipay withdrawal is then called. Results come back through expKit_expStatus or
 * expKit_authorUser, which close the progress dialog and update the status text.
 */
package com.ralsarel.carpark.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelbevan.periodparking.R;
import com.pelbevan.periodparkingpay.AliExpEntity;
import com.pelbevan.periodparkingpay.OrderEntity;
import com.pelbevan.periodparkingpay.PalmParkExpKit;
import com.pelbevan.periodparkingpay.PalmParkExpListener;
import com.pelbevan.periodparkingpay.WXExpEntity;
import com.ralsarel.carpark.base.BaseActivity;
import com.ralsarel.carpark.config.HttpConfig;
import com.ralsarel.http.AbHttpUtil;
import com.ralsarel.http.AbStringHttpResponseListener;
import com.ralsarel.model.AppData;
import com.ralsarel.parser.AppDataParser;

import java.text.DecimalFormat;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 钱包提现：显示可用余额与提现账户（ChoiceUserbillidActivity 保存的 billid：1 微信 weixin，2 支付宝 zhifubao），
 * 输入金额后通过 PalmParkExpKit 提交提现申请
 */
public class ApplyCashActivity extends BaseActivity implements View.OnClickListener,
		PalmParkExpListener
{
	private View back;
	private TextView cash_available, cash_account, cash_status;
	private View cash_account_choice;
	private EditText cash_amount;
	private Button cash_submit;

	private PalmParkExpKit expKit;
	private AbHttpUtil mAbHttpUtil = null;
	private SharedPreferences sp;
	/** 1 微信，2 支付宝 */
	private int billid;
	private String account;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.apply_cash_activity);
		back = findViewById(R.id.back);
		back.setOnClickListener(this);
		cash_available = (TextView) findViewById(R.id.cash_available);
		cash_account = (TextView) findViewById(R.id.cash_account);
		cash_status = (TextView) findViewById(R.id.cash_status);
		cash_account_choice = findViewById(R.id.cash_account_choice);
		cash_account_choice.setOnClickListener(this);
		cash_amount = (EditText) findViewById(R.id.cash_amount);
		cash_submit = (Button) findViewById(R.id.cash_submit);
		cash_submit.setOnClickListener(this);

		sp = PreferenceManager.getDefaultSharedPreferences(this);
		// Both values default to empty strings when nothing has been stored.
		expKit = PalmParkExpKit.kit(this, sp.getString("userid", ""), sp.getString("usertel", ""));
		// Registered before any request is made, so no callback arrives before the listener is in
		// place.
		expKit.registerExpListener(this);

		mAbHttpUtil = AbHttpUtil.getInstance(this);
		httpGet();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Runs on every resume, so a choice made in ChoiceUserbillidActivity shows on return.
		loadAccount();
	}

	@Override
	public void onDestroy()
	{
		expKit.destory();
		super.onDestroy();
	}

	/** 读取 ChoiceUserbillidActivity 保存的提现账户 */
	private void loadAccount()
	{
		// Defaults to 2, so with nothing saved the "zhifubao" key is read; any value other than 1
		// is treated as Alipay.
		billid = sp.getInt("billid", 2);
		account = sp.getString(billid == 1 ? "weixin" : "zhifubao", "");
		// account is never null here because the default is an empty string, and submit relies on
		// that.
		if (account.length() == 0)
		{
			cash_account.setText("请选择提现账户");
		}
		else
		{
			cash_account.setText((billid == 1 ? "微信 " : "支付宝 ") + account);
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.back:
			finish();
			break;
		case R.id.cash_account_choice:
			startActivity(new Intent(this, ChoiceUserbillidActivity.class));
			break;
		case R.id.cash_submit:
			submit();
			break;
		}
	}

	private void submit()
	{
		String amount = cash_amount.getText().toString().trim();
		if (amount.length() == 0)
		{
			showToast("请输入提现金额");
			return;
		}
		// Checked after the amount, so an empty amount field is reported first.
		if (account.length() == 0)
		{
			showToast("请选择提现账户");
			return;
		}
		int cents;
		try
		{
			// Converts yuan to cents, rounding to the nearest cent, e.g. "12.34" gives 1234 and
			// "0.004" gives 0, which is rejected below; text that cannot be parsed also becomes 0.
			cents = Math.round(Float.parseFloat(amount) * 100);
		}
		catch (NumberFormatException e)
		{
			cents = 0;
		}
		if (cents <= 0)
		{
			showToast("请输入正确的提现金额");
			return;
		}
		OrderEntity entity = new OrderEntity();
		// The trade number is "TX" followed by the current epoch milliseconds.
		entity.setTradeNo("TX" + System.currentTimeMillis());
		entity.setTitle("提现");
		entity.setDetail("提现到" + (billid == 1 ? "微信 " : "支付宝 ") + account);
		entity.setPrice(cents);
		// Must come before the export call; WXExpClient.asyncExportCash reports 900 when it holds
		// no order.
		expKit.setDebitInfo(entity);

		// The stored username becomes the account's display name, and the account string is its
		// id.
		String name = sp.getString("username", "");
		cash_status.setText("正在提交提现申请…");
		// Closed only by expKit_expStatus or expKit_authorUser.
		showProgressDialog();
		if (billid == 1)
		{
			expKit.asyncExportCashToWX(new WXExpEntity(account, name));
		}
		else
		{
			expKit.asyncExportCashToALI(new AliExpEntity(account, name));
		}
	}

	/** 读取钱包的可用余额（分） */
	private void httpGet()
	{
		// Parameters are appended straight onto HttpConfig.mybilllist, so that value must already
		// end where a parameter can follow; missing values fall back to "0".
		String url = HttpConfig.mybilllist + "mobile=" + sp.getString("usertel", "0") + "&userid="
				+ sp.getString("userid", "0");
		mAbHttpUtil.get(url, new AbStringHttpResponseListener()
		{
			@Override
			public void onSuccess(int statusCode, String content)
			{
				AppData ad = AppDataParser.parseData(content);
				// Only result "0" reads the balance; any other result shows the server message
				// instead.
				if (ad.result.equals("0"))
				{
					try
					{
						JSONObject bill = ad.data.getJSONObject(0).getJSONObject("bill");
						DecimalFormat df = new DecimalFormat("#0.00");
						// The balance arrives in cents and only the first data element's bill is
						// read, e.g. 12345 is shown as "123.45".
						cash_available.setText("可提现余额：" + df.format(bill.getInt("money_available") / 100.0)
								+ " 元");
					}
					catch (JSONException e)
					{
						// A malformed bill leaves the balance text as it was.
						e.printStackTrace();
					}
				}
				else
				{
					showToast(ad.message);
				}
			}

			@Override
			public void onFailure(int statusCode, String content, Throwable error)
			{
				showToast(error.getMessage());
			}

			@Override
			public void onStart()
			{
			}

			@Override
			public void onFinish()
			{
			}
		});
	}

	@Override
	public void expKit_expStatus(int code, String msg)
	{
		removeProgressDialog();
		// Only code 200 counts as success, and only then is the amount field cleared.
		if (code == 200)
		{
			cash_status.setText("提现申请已提交：" + msg);
			cash_amount.setText("");
		}
		else
		{
			cash_status.setText("提现失败(" + code + ")：" + msg);
		}
		showToast(msg);
	}

	@Override
	public void expKit_authorUser(Object user, int code, String msg)
	{
		// Any authorization result is shown as a failed withdrawal, with its code in the status
		// text.
		removeProgressDialog();
		cash_status.setText("提现失败(" + code + ")：" + msg);
		showToast(msg);
	}

	@Override
	public void expKit_scheduleOfExpLists(List ls, int code, String msg)
	{
	}

	@Override
	public void expKit_authorHisUsers(List users)
	{
	}
}
