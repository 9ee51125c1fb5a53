package com.ralsarel.carpark.config;

/**
 * Holds only constants and is never instantiated; every endpoint below is built by plain
 * concatenation onto host, so changing host moves all of them at once.
 */
public abstract class HttpConfig {
	
	/**
	 * Must end with a slash, because each endpoint name is appended directly; without it
	 * "PelbeVanCarPark" and "upload" would run together.
	 */
	public static final String host="https://api.carpark.example/PelbeVanCarPark/";
	
	/**
	 * Unlike most endpoints, upload and sharecarpark carry no trailing "?", so callers must not
	 * append a query string to them as if one were already opened.
	 */
	public static final String upload=host+"upload";
	
	/** 获取短信验证码
	 * PHONENUM  加密电话号码
	 * */
	public static final String get_sms_code = host+"checknum?";
	/** 登录/注册
	 * PHONENUM  加密电话号码
	 * CHECKNUM  手机验证码
	 * CARID       车牌号
	 * CARCLOSENUM 车锁号
	 * USERIMG 用户头像
	 * 玩法：如果车牌号与车锁号及用户头像都不传则为登记。
	 *       单独传用户头像或试用车牌、车锁号则为修改。
	 *       
	 * 返回json不等于null;
	 * ID     系统唯一ID
	 * PHONENUM 电话号码
	 * USERIMG  头像地址
	 * CARCLOSENUM 车锁地址
	 * CARID			 车牌号
		 * */
	public static final String login=host+"login?";
	/** 获得用户信息 
	 * TOKEN   令牌信息             
	 */
	public static final String userinfo=host+"userinfo?";
	//申请车位
	public static final String applycarpark=host+"applycarpark?";
	//停车评分/取消
	public static final String parkingbt=host+"parkingbt?";
	//可用车位搜索
	public static final String searchparking=host+"searchparking?";
	//我的车位
	public static final String mycarpark=host+"mycarpark?";
	//获取用户信息
	public static final String getuser=host+"getuser?";
	//获取共享车位
	public static final String getsharecarpark=host+"getsharecarpark?";
	//共享车位(注册)
	public static final String sharecarpark=host+"sharecarpark";
	//取消订单
	public static final String cancelorder=host+"cancelorder?";
	//我的订单信息
	public static final String myorderinfo=host+"myorderinfo?";
	//我的订单信息(new)
	public static final String myneworderinfo=host+"myneworderinfo?";
	//车锁申请
	public static final String carcloseapply=host+"carcloseapply?";
	//车锁分享
	public static final String bondclosecar=host+"bondclosecar?";
	//车锁分享历史/作废
	public static final String carclosehistory=host+"carclosehistory?";
	//车位订单列表
	public static final String myorderlist=host+"myorderlist?";
	//添加好友
	public static final String addfriend=host+"addfriend?";
	//朋友列表
	public static final String friendlist=host+"friendlist?";
	//意见反馈
	public static final String feedback=host+"feedback?";
	//检查软件更新
	public static final String softupdate=host+"softupdate?";
	//获取停车场状态
	public static final String getcarparkstatus=host+"getcarparkstatus?";
	//预约支付确认
	public static final String paymentbill=host+"paymentbill?";
	//现金支付确认
	public static final String paymentcash=host+"paymentcash?";
	// 继续支付
	public static final String continueorder=host+"continueorder?";
	//申请车位进度
	public static final String orderstatus=host+"orderstatus?";
	//车位订单列表
	public static final String carorderlist=host+"carorderlist?";
	//订单支付流水
	public static final String mybilllist=host+"mybilllist?";
}
