/*
 * Holds one order application's fee and time fields, all as strings, with no logic of its own.
 */
package com.ralsarel.carpark.entity;

public class OrderApply {
	
		public String apply_time;
		public String paycount;
		public String payused;
		public String pay_total;
		public String outtile_price_total;
		public String mybill;
		public String order_pay_desc;
		public String outtime_price;
		public String outtime;
		public String order_price;
		public String billinfo;
	
}
