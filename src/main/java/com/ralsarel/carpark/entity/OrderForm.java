/*
 * Holds one parking order: location, IDs, plate, status code, booking or share type, time range,
 * and account and fee amounts as ints, with two methods that give display labels.
 */
package com.ralsarel.carpark.entity;

import java.io.Serializable;

public class OrderForm implements Serializable{
	public String carpark_address;
	public float x, y;
	public String TB_ID,tb_status;
	public String TB_ID_1;
	public String pl_id;
	public String plate_NUM;
	public String apply_time;
	public String order_id;
	public String carpark_userid;
	public String commit_time;
	public String order_status;
	public String pay;
	public String carpark_time;
	public String order_op;
	/**
	 * 类型：0：预定，其他：分享
	 */
	public int type;
	public int start, end;
	//账户余额
	public int acc;
	//冻结金额
	public int money_freeze;
	//可用金额
	public int money_available;
	public String order_DATE;
	public String order_userid;
	//总费用,预约应付或分享预收
	public int all_total;
	//停车费用
	public int out_total,out_price;
	//超过0.5H单价
	public int d_price;
	//停车时间
	public int out_time;
	
	/**
	 * Maps order_status to a label; 6, null and any unlisted code fall through to the default 进行中,
	 * the same label as code 2.
	 */
	public String status(){
		String status="进行中";
		if ("1".equals(order_status)) {
			status="待预付押金";
		}else if ("2".equals(order_status)) {
			status="进行中";
		}else if ("3".equals(order_status)) {
			status="等待结束及付费";
		}else if ("4".equals(order_status)) {
			status="待支付";
		}else if ("5".equals(order_status)) {
			status="已完成";
		}else if ("7".equals(order_status)) {
			status="已取消";
		}else if ("8".equals(order_status)) {
			status="系统取消";
		}else if ("9".equals(order_status)) {
			status="预定时间段取消";
		}
		return status;
	}
	/**
	 * Only 0 reads as 预定; any other value, negative included, reads as 分享.
	 */
	public String type(){
		return type==0?"预定":"分享";
	}
	
	
}
