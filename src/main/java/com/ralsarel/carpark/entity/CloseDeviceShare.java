/*
 * Holds a parking lock's weekly share schedule: a begin and end int for each weekday, a day and a
 * night price, plus an update time and updater. The fields are package-private and reached through
 * plain getters and setters. toJSON builds the object text by hand from the schedule, the prices
 * and the lock ID.
 */
package com.ralsarel.carpark.entity;

import java.io.Serializable;
import java.util.Date;

public class CloseDeviceShare  implements Serializable{
		/**
		 * 车锁ID
		 */
		String PL_ID;
		/**
		 * 周一开始时间
		 */
		int MON_BGN;
		/**
		 * 周一结束时间
		 */
		int MON_END;
		/**
		 * 周二开始时间
		 */
		int TUE_BGN;
		/**
		 * 周二结束时间
		 */
		int TUE_END;
		/**
		 * 周三开始时间
		 */
		int WED_BGN;
		/**
		 * 周三结束时间
		 */
		int WED_END;
		/**
		 * 周四开始时间
		 */
		int THU_BGN;
		/**
		 * 周四结束时间
		 */
		int THU_END;
		/**
		 * 周五开始时间
		 */
		int FRI_BGN;
		/**
		 * 周五结束时间
		 */
		int FRI_END;
		/**
		 * 周六开始时间
		 */
		int SAT_BGN;
		/**
		 * 周六结束时间
		 */
		int SAT_END;
		/**
		 * 周日开始时间
		 */
		int SUN_BGN;
		/**
		 * 周日结束时间
		 */
		int SUN_END;
		/**
		 * 白天价格
		 */
		int PRICE_DAY;
		/**
		 * 夜间价格
		 */
		int PRICE_NIGHT;
		/**
		 * 更新时间
		 */
		Date UPDATE_TIME;
		/**
		 * 更新人
		 */
		String UPDATER;
		/**
		 * Each getter and setter below only reads or writes its one field, with no checks, so a
		 * begin may exceed its end and any int is accepted.
		 */
		public String getPL_ID() {
			return PL_ID;
		}
		public void setPL_ID(String pL_ID) {
			PL_ID = pL_ID;
		}
		public int getMON_BGN() {
			return MON_BGN;
		}
		public void setMON_BGN(int mON_BGN) {
			MON_BGN = mON_BGN;
		}
		public int getMON_END() {
			return MON_END;
		}
		public void setMON_END(int mON_END) {
			MON_END = mON_END;
		}
		public int getTUE_BGN() {
			return TUE_BGN;
		}
		public void setTUE_BGN(int tUE_BGN) {
			TUE_BGN = tUE_BGN;
		}
		public int getTUE_END() {
			return TUE_END;
		}
		public void setTUE_END(int tUE_END) {
			TUE_END = tUE_END;
		}
		public int getWED_BGN() {
			return WED_BGN;
		}
		public void setWED_BGN(int wED_BGN) {
			WED_BGN = wED_BGN;
		}
		public int getWED_END() {
			return WED_END;
		}
		public void setWED_END(int wED_END) {
			WED_END = wED_END;
		}
		public int getTHU_BGN() {
			return THU_BGN;
		}
		public void setTHU_BGN(int tHU_BGN) {
			THU_BGN = tHU_BGN;
		}
		public int getTHU_END() {
			return THU_END;
		}
		public void setTHU_END(int tHU_END) {
			THU_END = tHU_END;
		}
		public int getFRI_BGN() {
			return FRI_BGN;
		}
		public void setFRI_BGN(int fRI_BGN) {
			FRI_BGN = fRI_BGN;
		}
		public int getFRI_END() {
			return FRI_END;
		}
		public void setFRI_END(int fRI_END) {
			FRI_END = fRI_END;
		}
		public int getSAT_BGN() {
			return SAT_BGN;
		}
		public void setSAT_BGN(int sAT_BGN) {
			SAT_BGN = sAT_BGN;
		}
		public int getSAT_END() {
			return SAT_END;
		}
		public void setSAT_END(int sAT_END) {
			SAT_END = sAT_END;
		}
		public int getSUN_BGN() {
			return SUN_BGN;
		}
		public void setSUN_BGN(int sUN_BGN) {
			SUN_BGN = sUN_BGN;
		}
		public int getSUN_END() {
			return SUN_END;
		}
		public void setSUN_END(int sUN_END) {
			SUN_END = sUN_END;
		}
		public int getPRICE_DAY() {
			return PRICE_DAY;
		}
		public void setPRICE_DAY(int pRICE_DAY) {
			PRICE_DAY = pRICE_DAY;
		}
		public int getPRICE_NIGHT() {
			return PRICE_NIGHT;
		}
		public void setPRICE_NIGHT(int pRICE_NIGHT) {
			PRICE_NIGHT = pRICE_NIGHT;
		}
		public Date getUPDATE_TIME() {
			return UPDATE_TIME;
		}
		public void setUPDATE_TIME(Date uPDATE_TIME) {
			UPDATE_TIME = uPDATE_TIME;
		}
		public String getUPDATER() {
			return UPDATER;
		}
		public void setUPDATER(String uPDATER) {
			UPDATER = uPDATER;
		}
		/**
		 * Builds a JSON object by appending strings: each key is the field name with the day or
		 * price prefix lower-cased, so MON_BGN becomes mon_BGN; UPDATE_TIME and UPDATER are left
		 * out.
		 */
		public String toJSON(){
			StringBuffer str=new StringBuffer();
			str.append("{");
			// The ints go in bare, so unset fields appear as 0; a lock with only Monday 8 to 18
			// set gives "mon_BGN":8,"mon_END":18 and 0 for every other day.
			str.append("\"mon_BGN\":").append(MON_BGN).append(",");
			str.append("\"mon_END\":").append(MON_END).append(",");
			str.append("\"tue_BGN\":").append(TUE_BGN).append(",");
			str.append("\"tue_END\":").append(TUE_END).append(",");
			str.append("\"wed_BGN\":").append(WED_BGN).append(",");
			str.append("\"wed_END\":").append(WED_END).append(",");
			str.append("\"thu_BGN\":").append(THU_BGN).append(",");
			str.append("\"thu_END\":").append(THU_END).append(",");
			str.append("\"fri_BGN\":").append(FRI_BGN).append(",");
			str.append("\"fri_END\":").append(FRI_END).append(",");
			str.append("\"sat_BGN\":").append(SAT_BGN).append(",");
			str.append("\"sat_END\":").append(SAT_END).append(",");
			str.append("\"sun_BGN\":").append(SUN_BGN).append(",");
			str.append("\"sun_END\":").append(SUN_END).append(",");
			// Prices are written as plain ints, so whatever unit the caller set is sent unchanged.
			str.append("\"price_DAY\":").append(PRICE_DAY).append(",");
			str.append("\"price_NIGHT\":").append(PRICE_NIGHT).append(",");
			// pl_ID is the last pair, so it has no trailing comma; it is the only quoted value,
			// and a null PL_ID is written as the text null inside quotes.
			str.append("\"pl_ID\":\"").append(PL_ID).append("\"");
			str.append("}");
			return str.toString();
		}
		
		
		
}
