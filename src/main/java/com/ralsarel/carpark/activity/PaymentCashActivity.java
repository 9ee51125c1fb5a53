/*
 * Shows the amount due for the parking order passed in the "bill" extra and lets the user pay it
 * from the account balance or through one of two PalmParkPayKit channels, or cancel the order.
 * Tapping a channel row sets apyid, and the start button reads it to pick a path. Balance payment
 * sends the paymentbill request directly. The kit channels answer through the PalmParkPayListener
 * callbacks, and a status code of 0 there triggers the same paymentbill request. The start button
 * is disabled from the tap until that request finishes or the kit reports a pay list or pay
 * status.
 */
package com.ralsarel.carpark.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelbevan.periodparking.R;
import com.pelbevan.periodparkingpay.OrderEntity;
import com.pelbevan.periodparkingpay.PalmParkPayKit;
import com.pelbevan.periodparkingpay.PalmParkPayListener;
import com.ralsarel.carpark.base.BaseActivity;
import com.ralsarel.carpark.entity.OrderForm;
import com.ralsarel.http.AbHttpUtil;
import com.ralsarel.http.AbStringHttpResponseListener;
import com.ralsarel.model.AppData;
import com.ralsarel.parser.AppDataParser;

import java.text.DecimalFormat;
import java.util.List;

public class PaymentCashActivity extends BaseActivity implements PalmParkPayListener,View.OnClickListener {
    private ImageButton back;
    RelativeLayout my_bill_id;
    LinearLayout weixin_ok;
    ImageView mybill_ok;
    RelativeLayout weixin;
    LinearLayout zhifubao_ok;
    RelativeLayout zhifubao;
    Button cancel_my_order;
    Button pay_cash_start;

    OrderForm of;
    PalmParkPayKit payKit;
    /**
     * Selected channel: 0 for the balance row, which is also the default, so tapping start without
     * choosing pays from the balance; 1 for the weixin row and 2 for the zhifubao row. httpGet
     * sends it as paytype.
     */
    int apyid = 0;
    private AbHttpUtil mAbHttpUtil = null;

    TextView payment_pay_price;
    TextView user_acc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_cash_activity);
        back = (ImageButton) this.findViewById(R.id.back);
        back.setOnClickListener(this);
        cancel_my_order = (Button) this.findViewById(R.id.cancel_my_order);
        cancel_my_order.setOnClickListener(this);
        pay_cash_start = (Button) this.findViewById(R.id.payment_cash_start);
        pay_cash_start.setOnClickListener(this);
        my_bill_id = (RelativeLayout) this.findViewById(R.id.my_bill_id);
        my_bill_id.setOnClickListener(this);
        weixin = (RelativeLayout) this.findViewById(R.id.weixin);
        weixin.setOnClickListener(this);
        weixin_ok = (LinearLayout) this.findViewById(R.id.weixin_ok);
        weixin_ok.setVisibility(View.GONE);
        zhifubao = (RelativeLayout) this.findViewById(R.id.zhifubao);
        zhifubao.setOnClickListener(this);
        zhifubao_ok = (LinearLayout) this.findViewById(R.id.zhifubao_ok);
        zhifubao_ok.setVisibility(View.GONE);

        mybill_ok = (ImageView) this.findViewById(R.id.mybill_ok);

        payment_pay_price = (TextView) this.findViewById(R.id.payment_pay_price);
        user_acc = (TextView) this.findViewById(R.id.user_acc);

        // Callers must put an OrderForm under "bill", because every later step reads of, starting
        // with the two text lines below.
        Intent i=this.getIntent();
        Object ob=i.getSerializableExtra("bill");
        if(ob!=null){
            of=(OrderForm)ob;
        }
        DecimalFormat format = new DecimalFormat("#0.00");
        // acc is divided by 100 for display, so acc 1234 is shown as 12.34 by the two-decimal
        // pattern.
        user_acc.setText("可用余额"+format.format(of.acc/100.0)+"元");
        // The price shown is twice of.pay, so pay "12.5" is shown as "25.00". httpGet later passes
        // this same text on as the "price" extra.
        payment_pay_price.setText(""+format.format(Float.parseFloat(of.pay)*2));

        SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(this);
        String mobile=sp.getString("usertel", "0");
        String userid=sp.getString("userid","");

        // The kit is built from the stored userid and usertel. Registering this activity makes kit
        // results arrive in the payKit_ callbacks below.
        payKit =PalmParkPayKit.kit(this,userid, mobile);
        payKit.registerPayListener(this);

        mAbHttpUtil = AbHttpUtil.getInstance(this);



    }



    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id){
            case R.id.back:
                finish();
                break;
            case R.id.my_bill_id:
                mybill_ok.setVisibility(View.VISIBLE);
                weixin_ok.setVisibility(View.GONE);
                zhifubao_ok.setVisibility(View.GONE);
                apyid = 0;
                break;
            case R.id.weixin:
                mybill_ok.setVisibility(View.GONE);
                weixin_ok.setVisibility(View.VISIBLE);
                zhifubao_ok.setVisibility(View.GONE);
                apyid = 1;
                break;
            case R.id.zhifubao:
                mybill_ok.setVisibility(View.GONE);
                weixin_ok.setVisibility(View.GONE);
                zhifubao_ok.setVisibility(View.VISIBLE);
                apyid = 2;
                break;
            case R.id.cancel_my_order:
                httpGetCancel();
                break;
            case R.id.payment_cash_start:
                // Blocks repeat taps while a payment is in flight. Each path turns the button back
                // on from its own completion callback.
                pay_cash_start.setEnabled(false);
                if (apyid == 0){
                    httpGet();
                }else if (apyid == 1){
                    payWX();
                }else if (apyid == 2){
                    aliPay();
                }
                break;
        }
    }

    /**
     * Sends the displayed amount to the kit as the value times 100, rounded, so pay "12.5" becomes
     * round(12.5*2*100) = 2500. The progress dialog shown here is removed in the payKit callbacks.
     */
    private void aliPay() {
        this.showProgressDialog();
        OrderEntity orderEntity= new OrderEntity();
        orderEntity.setDetail("预定 "+of.carpark_address+" 车位");
        orderEntity.setPrice(Math.round(Float.parseFloat(of.pay)*2*100));
        orderEntity.setTitle("支付宝支付");
        // The order id serves as the trade number, which ties the kit's result to this order.
        orderEntity.setTradeNo(of.order_id);
        payKit.setOrder(orderEntity);
        payKit.aliPay();
    }
    /**
     * Builds the same order entity as aliPay, with a different title, and hands it to wxPay.
     */
    private void payWX() {
        this.showProgressDialog();
        OrderEntity orderEntity= new OrderEntity();
        orderEntity.setDetail("预定 "+of.carpark_address+" 车位");
        orderEntity.setPrice(Math.round(Float.parseFloat(of.pay)*2*100));
        orderEntity.setTitle("微信支付");
        orderEntity.setTradeNo(of.order_id);
        payKit.setOrder(orderEntity);
        payKit.wxPay();
    }

    /**
     * Reports the order as paid. It is called directly for the balance channel and again after a
     * kit status of 0, with paytype carrying the channel. onFinish turns the button back on and
     * removes the dialog whatever the outcome.
     */
    private void httpGet() {
        SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(this);
        String mobile=sp.getString("usertel", "0");

        String userid=sp.getString("userid","");
        String loginstr="https://www.carpark-service.example/CarParkApi/paymentbill?userid="+userid+"&mobile="+mobile+"&billid="+of.order_id+"&type=1&paytype="+apyid;

        mAbHttpUtil.get(loginstr, new AbStringHttpResponseListener() {
            @Override
            public void onSuccess(int statusCode, String content) {
                AppData ad=AppDataParser.parseData(content);
                // A result of "0" counts as success here, as it does in httpGetCancel. Success
                // opens ApplyResultActivity with the displayed price and result true. Any other
                // result only shows the server message.
                if(ad.result.equals("0")){
                    Intent systemmsg=new Intent(PaymentCashActivity.this,ApplyResultActivity.class);
                    systemmsg.putExtra("price", payment_pay_price.getText().toString());
                    systemmsg.putExtra("result",true);
                    startActivity(systemmsg);
                }else{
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
                pay_cash_start.setEnabled(true);
                removeProgressDialog();
            }
        });
    }
    /**
     * Asks the server to cancel the order. This path does not disable the start button. On result
     * "0" the message is shown and returnOrderList runs. Otherwise only the message is shown.
     */
    private void httpGetCancel() {

        String loginstr="http://www.carpark-service.example/CarParkApi/cancelorder?orderid="+of.order_id+"&op=1";

        mAbHttpUtil.get(loginstr, new AbStringHttpResponseListener() {
            @Override
            public void onSuccess(int statusCode, String content) {
                AppData ad=AppDataParser.parseData(content);
                if(ad.result.equals("0")){
                    showToast(ad.message);
                    returnOrderList();
                }else{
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
    public void payKit_createPayList(Object order, int code, String paylist) {
        if (code != 200) {
            showToast(code+","+paylist);
        }
        pay_cash_start.setEnabled(true);

        System.out.println(paylist);
        this.removeProgressDialog();
    }

    @Override
    public void payKit_payStatus(int code, String result) {
        if (code == 0) {
            httpGet();
        } else {
            showToast(code+":"+result);
        }
        pay_cash_start.setEnabled(true);
        removeProgressDialog();
    }

    @Override
    public void payKit_scheduleOfPayLists(List schedules, int code, String result) {
        Log.e("payKit_payStatus", code+"/"+result);
        this.removeProgressDialog();

    }



}
