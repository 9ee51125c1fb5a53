/*
 * Converts between epoch-millisecond strings, compact and dashed date strings, display labels and
 * the current clock, with formats built per call in the default time zone. Parse failures are
 * printed and replaced by a fallback value (the input, 0, an empty string or a fixed label) rather
 * than thrown, while non-numeric millisecond strings throw NumberFormatException from
 * Long.parseLong.
 */
package com.ralsarel.util;

import com.ralsarel.app.Constant;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUitl {
	/**
	 * Only the year is derived; month and day are always 01-01, so with current year Y an age of
	 * 30 yields "(Y-30)-01-01".
	 */
	public static String getBirthdayByAge(int age) {
		Calendar ca = Calendar.getInstance();
		int year = ca.get(Calendar.YEAR);
		
		return String.valueOf(year-age)+"-01-01";
	}
	
	public static String getYyyyMMddHHmm(String mtime) {
		long mt = Long.parseLong(mtime);
		Calendar cc = Calendar.getInstance();
		cc.setTimeInMillis(mt);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		return sdf.format(cc.getTime());
	}
	public static String getMMDDHHSS(String time) {
		long mt = Long.parseLong(time);
		Calendar cc = Calendar.getInstance();
		cc.setTimeInMillis(mt);
		SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日  HH:mm");
		return sdf.format(cc.getTime());
	}
	
	public static String getYYYYmmDD(String ymd) {
		try {
			SimpleDateFormat inFormat = new SimpleDateFormat("yyyyMMdd");
			Date date = inFormat.parse(ymd);
			SimpleDateFormat outFormat = new SimpleDateFormat("MM月dd日");
			ymd = outFormat.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// After a failed parse, ymd still holds the caller's yyyyMMdd text, which is returned
		// unchanged.
		return ymd;
	}
	



	
	/**
	 * Returns target minus now in milliseconds, positive while the day plus the HH:mm slot at
	 * Constant.times[index] is still ahead; dashes are stripped so dashed and compact day strings
	 * both work. An index outside the array throws, and a parse failure returns 0, the same as a
	 * target equal to now.
	 */
	public static long getTimeSpane(String yyyymmdd,int index) {
		long span = 0;
		// 判断页面日期和当前日期的差值
		try {
			String ymd = yyyymmdd.replaceAll("-", "");
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm");
			String time = ymd+" "+Constant.times[index];
			Date date = sdf.parse(time);
			
			Calendar cal = Calendar.getInstance();
			
			Calendar cc = Calendar.getInstance();
			cc.setTime(date);
			span = cc.getTimeInMillis() - cal.getTimeInMillis();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return span;
	}
	
	public static String getTimeSpane(String time) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Date date = sdf.parse(time);
			Calendar cal = Calendar.getInstance();
			Calendar cc = Calendar.getInstance();
			cc.setTime(date);
			long span = cal.getTimeInMillis() - cc.getTimeInMillis();
			// Integer division picks the largest whole unit: a span of 5,400,000 ms (90 minutes)
			// gives 0 days, then 1 hour. Spans under a minute, future times and parse failures all
			// fall through to the fixed label.
			if ((span / 86400000) > 0) {
				return String.valueOf(span / 86400000) +"天前";
			} else if ((span / 3600000) > 0) {
				return String.valueOf(span / 3600000)+"小时前";
			} else if ((span / 60000) > 0) {
				return String.valueOf(span / 60000)+"分钟前";
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return "很久前";
	}
	
	public static int getTodayHHmmInt() {
		String sts = TimeUitl.getTodayHHmm();
		String[] ss = sts.split(":");
		int hour = Integer.parseInt(ss[0]);
		int min = Integer.parseInt(ss[1]);
		// Maps the clock to a half-hour slot: 09:15 gives 19 and 09:45 gives 20, while from 23:30
		// the value 48 is capped to 47, so results run from 1 to 47.
		if(min<30){
			return hour*2+1;
		}else{
			if(hour*2+1+1 == 48){
				return 47;
			} else {
				return hour*2+1+1;
				
			}
		}
	}
	
	public static String getTodayHHmm() {
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		return sdf.format(new Date());
	}
	
	public static String getTodayMMdd() {
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd");
		return sdf.format(new Date());
	}
	
	public static String getTomorrowMMdd() {
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd");
		Calendar cal = Calendar.getInstance();
		long s = cal.getTimeInMillis(); 
		// Adds exactly 86,400,000 ms rather than one calendar day.
		cal.setTimeInMillis(s+86400000);
		return sdf.format(cal.getTime());
	}
	
	public static String getTomorrow() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		Calendar cal = Calendar.getInstance();
		long s = cal.getTimeInMillis(); 
		cal.setTimeInMillis(s+86400000);
		return sdf.format(cal.getTime());
	}
	
	
	public static String getToday(){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		return sdf.format(new Date());
	}
	
	public static String getAgeByBirthday(String birthday) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Date date = sdf.parse(birthday);
			
			Calendar ca = Calendar.getInstance();
			int year = ca.get(Calendar.YEAR);
			
			Calendar cc = Calendar.getInstance();
			cc.setTime(date);
			
			// Compares calendar years only, so a birthday later in the current year still counts
			// as a full year; unparsable input returns an empty string.
			int age = (year - cc.get(Calendar.YEAR));
			return String.valueOf(age);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	public static String getTestViewDate() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
		Calendar cal = Calendar.getInstance();
		return sdf.format(cal.getTime());
	}
}
