/*
 * Lets the user book a car park space for a range of time slots today or tomorrow and submits the
 * booking. The car park arrives as a JSON string in the "carpark" extra, and the day and first
 * slot arrive as tdate and ttime. Slots are indices into Constant.times. start and end hold the
 * chosen range: they are set first from the intent, then from the result of TimeSelectActivity2.
 * Submitting checks the plate and range, saves the plate, sends applycarpark, and for a returned
 * order with status "1" opens BillInfoActivity with the order as the "bill" extra.
 */
package com.ralsarel.carpark.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelbevan.periodparking.R;
import com.ralsarel.app.Constant;
import com.ralsarel.carpark.base.BaseActivity;
import com.ralsarel.carpark.entity.OrderForm;
import com.ralsarel.http.AbHttpUtil;
import com.ralsarel.http.AbStringHttpResponseListener;
import com.ralsarel.model.AppData;
import com.ralsarel.parser.AppDataParser;
import com.ralsarel.util.TimeUitl;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentClosecarActivity extends BaseActivity implements
        View.OnClickListener {
    private ImageButton back;
    LinearLayout pay_closecar_time;
    TextView pay_carclose_time_view;
    ImageView pay_carclose_time_push_down;
    ImageView choice_time_btn;

    ImageButton navi_to;


    TextView carpark_address;
    TextView carpark_id;
    TextView carpark_day_price;
    TextView carpart_n_price;
    EditText own_car_num;

    Button palment_closecar_start;

    private AbHttpUtil mAbHttpUtil = null;

    /**
     * Starting slot from the intent. It stays fixed: it is the earliest start allowed today and
     * the time_pos passed to the picker.
     */
    int ttime;
    int tdate;
    /**
     * Chosen slot range sent as start and end. onCreate sets it from ttime and the default end,
     * and onActivityResult replaces it.
     */
    int start;
    int end = 0;
    String plid;
    float x,y;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_closecar_activity);
        end=42;
        back = (ImageButton) this.findViewById(R.id.back);
        back.setOnClickListener(this);

        // 0 means today and 1 means tomorrow. items1 has only those two labels, and tdate indexes
        // it, so no other value can be shown. The default is 0.
        tdate = getIntent().getIntExtra("tdate", 0);
        ttime = getIntent().getIntExtra("ttime", 0);

        start = ttime;
        pay_closecar_time = (LinearLayout) this
                .findViewById(R.id.pay_closecar_time);
        pay_carclose_time_view = (TextView) this
                .findViewById(R.id.pay_carclose_time_view);

        navi_to = (ImageButton) this.findViewById(R.id.navi_to);
        navi_to.setOnClickListener(this);


        choice_time_btn = (ImageView) this.findViewById(R.id.choice_time_btn);
        choice_time_btn.setOnClickListener(this);
        pay_carclose_time_push_down = (ImageView) this
                .findViewById(R.id.pay_carclose_time_push_down);

        palment_closecar_start = (Button) this
                .findViewById(R.id.palment_closecar_start);
        palment_closecar_start.setOnClickListener(this);

        items1.add("今天");
        items1.add("明天");

        items2 = Arrays.asList(Constant.times);
        items3 = Arrays.asList(Constant.times);
        // The default end slot is 42, or 47 when the start is slot 42 or later. For example, ttime
        // 10 gives end 42 and ttime 44 gives end 47, so Constant.times needs at least 48 entries.
        int etime = 42;
        if (ttime >= 42) {
            etime = 47;
        }
        end = etime;
        pay_carclose_time_view.setText(items1.get(tdate) + items2.get(ttime)
                + "-->" + Constant.times[etime]);
        // This listener and the push-down arrow both open the range picker with request code 1000;
        // its answer arrives in onActivityResult.
        pay_carclose_time_view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent mainIntent = new Intent(PaymentClosecarActivity.this,
                        TimeSelectActivity2.class);
                mainIntent.putExtra("time_pos", ttime);
                startActivityForResult(mainIntent, 1000);
            }
        });
        pay_carclose_time_push_down
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent mainIntent = new Intent(
                                PaymentClosecarActivity.this,
                                TimeSelectActivity2.class);
                        mainIntent.putExtra("time_pos", ttime);
                        startActivityForResult(mainIntent, 1000);
                    }
                });
        own_car_num = (EditText) this.findViewById(R.id.own_car_num);

        // Prefills the plate that httpGet saved on the last submit.
        SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(this);
        String car_num =sp.getString("car_num", "");
        if(car_num.length()>0){
            own_car_num.setText(car_num);
        }

        // Prices arrive in hundredths and are divided by 100, so a price of 350 shows "3.50元". If
        // parsing throws, the stack trace is printed and any later fields are left unset,
        // including plid, which booking and the hour picker need.
        String carpark=this.getIntent().getStringExtra("carpark");
        if(carpark!=null){
            try {
                JSONObject o=new JSONObject(carpark);
                //停车场地址
                carpark_address=(TextView)this.findViewById(R.id.carpark_address);
                carpark_address.setText(o.getString("park_NAME"));
                //当前价格
                DecimalFormat format = new DecimalFormat("#0.00");

                carpark_day_price=(TextView)this.findViewById(R.id.carpark_day_price);
                float dp=(float)((o.getInt("price"))/100.0);
                carpark_day_price.setText(format.format(dp)+"元");

                carpart_n_price=(TextView)this.findViewById(R.id.carpart_n_price);
                float np=(float)((o.getInt("nprice"))/100.0);
                carpart_n_price.setText(format.format(np)+"元");
                //停车场id
                carpark_id=(TextView)this.findViewById(R.id.carpark_id);
                plid=o.getString("pl_ID");
                carpark_id.setText(plid);
                x=(float)o.getDouble("site_LAT");
                y=(float)o.getDouble("site_LONG");


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        mAbHttpUtil = AbHttpUtil.getInstance(this);



    }

    /**
     * Field initializers run when the activity is constructed, before onCreate, so items1 already
     * exists when onCreate fills it. items2 and items3 are replaced in onCreate by fixed-size list
     * views over Constant.times.
     */
    List<String> items1 = new ArrayList<String>();
    List<String> items2 = new ArrayList<String>();


    List<String> items3 = new ArrayList<String>();

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id){
            case R.id.back:
                finish();
                break;
            case R.id.navi_to:
                Intent mainIntent = new Intent(this,
                        MaperActivity.class);
                String carpark=this.getIntent().getStringExtra("carpark");
                // Wraps the car park object in brackets so the "xy" extra holds a one-element JSON
                // array string.
                mainIntent.putExtra("xy", "[" + carpark
                        + "]");
                startActivity(mainIntent);
                break;
            case R.id.choice_time_btn:
                // Opens the hour view for this car park without asking for a result, so start and
                // end are unchanged.
                mainIntent = new Intent(this,
                        TimeHourSelectActivity.class);
                mainIntent.putExtra("pl_id", plid);
                startActivity(mainIntent);
                break;
            case R.id.palment_closecar_start:
                httpGet();
                break;
        }
    }


    /**
     * Checks run in order: an empty plate, a range of fewer than two slots (for example start 40
     * and end 41), then a start earlier than ttime when booking for today. Each failure shows a
     * toast and sends nothing.
     */
    private void httpGet() {

        SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(this);
        String car_num=own_car_num.getText().toString();
        if(car_num.length()==0){
            this.showToast("请输入车牌号");
            return;
        }else if(end-start<2){
            this.showToast("1小时起预定");
            return;
        }else{
            if(tdate==0&&start<ttime){
                this.showToast("已过时间应不能预订");
                return;
            }
        }

        sp.getString("usertel", "0");
        String userid=sp.getString("userid","0");
        String date=TimeUitl.getToday();
        if(tdate==1){
            date=TimeUitl.getTomorrow();
        }


        // The plate is free text placed in a query string, so it is URL-encoded. Java always
        // supports UTF-8, so the catch does not run in practice.
        String carnum="";
        try {
            carnum = URLEncoder.encode(own_car_num.getText().toString(),"utf-8");
        } catch (UnsupportedEncodingException e2) {
            e2.printStackTrace();
        }
        // The plate is saved before the request, so it is remembered even if the booking fails.
        // commit writes synchronously.
        SharedPreferences.Editor ed=sp.edit();
        ed.putString("car_num", car_num);
        ed.commit();
        String loginstr="http://www.carpark-service.example/CarParkApi/applycarpark?plid="+plid+"&userid="+userid+"&tdate="+date+"&carnum="+carnum+"&start="+start+"&end="+end;
        mAbHttpUtil.get(loginstr, new AbStringHttpResponseListener() {
            @Override
            public void onSuccess(int statusCode, String content) {
                AppData ad=AppDataParser.parseData(content);
                if(ad.result.equals("0")){
                    try {
                        // The first element of data is the newly created order.
                        JSONObject o=ad.data.getJSONObject(0);

                        OrderForm of=new OrderForm();
                        of.pl_id=o.getString("pl_ID");
                        of.order_id=o.getString("order_ID");
                        // These locals shadow the start and end fields and leave them unchanged.
                        int start=o.getInt("bgn_TIMEID");
                        int end=o.getInt("end_TIMEID");
                        of.apply_time=TimeUitl.getYYYYmmDD(o.getString("order_DATE"))+ " "+ Constant.times[start] + "-" + Constant.times[end];
                        // c_price is divided by 100 as a double and turned into text, so 2500
                        // becomes "25.0". PaymentCashActivity parses this string back to a number.
                        of.pay=o.getDouble("c_price")/100+"";
                        of.order_status=o.getString("status_NOW");
                        of.commit_time=o.getString("submit_TIME");;
                        of.order_DATE=o.getString("order_DATE");
                        of.carpark_address=o.getString("carpark_address");
                        of.x=(float)o.getDouble("x");
                        of.y=(float)o.getDouble("y");
                        of.start=start;
                        of.end=end;
                        of.carpark_userid=o.getString("carpark_userid");

                        // Only status "1" moves on. For any other status the user stays on this
                        // screen and no message is shown.
                        if ("1".equals(of.order_status)){
                            Intent systemmsg=new Intent(PaymentClosecarActivity.this,BillInfoActivity.class);
                            Bundle mBundle = new Bundle();
                            mBundle.putSerializable("bill", of);
                            systemmsg.putExtras(mBundle);
                            startActivity(systemmsg);

                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                        showToast("数据解析错误");
                    }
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            int[] items = data.getIntArrayExtra("items");
            if (items[1] >= items[2]) {
                showToast("开始时间不能晚于结束时间");
            } else {
                start = items[1];
                end = items[2];

                pay_carclose_time_view.setText(items1.get(tdate) + " "
                        + items2.get(items[1]) + "-->" + items3.get(items[2]));
            }
        }
    }
}
