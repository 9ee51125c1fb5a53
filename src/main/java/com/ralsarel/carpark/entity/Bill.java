/*
 * Holds one bill entry and turns its op code and time into display text.
 */
package com.ralsarel.carpark.entity;

import com.ralsarel.util.TimeUitl;

import java.io.Serializable;

public class Bill implements Serializable{

	public String time;
	/**
	 * OP 1：预定进/2：预定出/3：共享进/4：赎回/5：解冻
	 */
	public String op;
	/**
	 * 支出减，收入加
	 */
	public String pay;
	public boolean isAdd;
	
	/**
	 * Maps op codes 1 to 5 to labels and any other value to 未知项目; ops 1 and 3 also set isAdd to
	 * true, and nothing here sets it back to false.
	 */
	public String getOPString() {
		String opStr="未知项目";
		if ("1".equals(op)) {
			opStr="车位预订";
			isAdd=true;
		}else if ("2".equals(op)) {
			opStr="车位预订";
		}else if ("3".equals(op)) {
			opStr="车位分享";
			isAdd=true;
		}else if ("4".equals(op)) {
			opStr="账户提现";
		}else if ("5".equals(op)) {
			opStr="退还押金";
		}
		return opStr;
	}
	public String getPayTime(){
		
		return TimeUitl.getYyyyMMddHHmm(time);
	}
}
