/*
 * Shows a payment outcome taken from the launching intent: the boolean "result" picks green
 * success or red failure text, and "price" is shown as given. The OK button calls returnOrderList,
 * while back only finishes this screen.
 */
package com.ralsarel.carpark.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelbevan.periodparking.R;
import com.ralsarel.carpark.base.BaseActivity;

/**
 * 支付结果：extra result（boolean）与 price（金额文字，元）；完成后关闭预订和支付页面
 */
public class ApplyResultActivity extends BaseActivity implements View.OnClickListener
{
	private View back;
	private TextView apply_result_text, apply_result_price;
	private Button apply_result_ok;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.apply_result_activity);
		back = findViewById(R.id.back);
		back.setOnClickListener(this);
		apply_result_text = (TextView) findViewById(R.id.apply_result_text);
		apply_result_price = (TextView) findViewById(R.id.apply_result_price);
		apply_result_ok = (Button) findViewById(R.id.apply_result_ok);
		apply_result_ok.setOnClickListener(this);

		// A missing extra counts as failure.
		boolean result = getIntent().getBooleanExtra("result", false);
		if (result)
		{
			apply_result_text.setText("支付成功");
			apply_result_text.setTextColor(getResources().getColor(R.color.green));
		}
		else
		{
			apply_result_text.setText("支付失败");
			apply_result_text.setTextColor(getResources().getColor(R.color.bill_red));
		}
		// The price is shown without formatting; if the extra is missing, the concatenation shows
		// the word null.
		apply_result_price.setText("支付金额：" + getIntent().getStringExtra("price") + " 元");
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.back:
			finish();
			break;
		case R.id.apply_result_ok:
			returnOrderList();
			break;
		}
	}
}
