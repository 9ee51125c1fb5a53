/*
 * Stands in for the app's backend and pay server: the pay server's part (PalmParkUrls,
 * http://pay.parking.example/palmpark/<name>, Volley POST forms; envelope
 * {"return_code":200,"return_msg":"…","data":[…]}).
 *   alicreateorder / wxcreateorder  (outTradeNo, userid, password, remark, totalFee, client_ip): a pay order
 *   alipaylist / wxpaylist          (orderType "2" pay orders, "3" withdrawals; userid, password)
 *   alitixian / wxtixian            (userid, totalFee, remark, openid, password): a pending withdrawal
 *                                   (pay_status 1); it moves the amount from the user's available
 *                                   money into frozen and records it as a bill of op 4 (账户提现).
 * password is the user's phone (PalmParkPayKit.kit(activity, userid, mobile)). The RSA key pair made at
 * start signs Alipay orders on the client (private_key, PKCS#8 base64); its public half is printed once as
 * "PAYKEY-PUBLIC <base64 X.509>". WeChat orders carry the MD5 sign of WeChat's scheme over a key made at start.
 * Amounts: total_fee in cents (int) for pay orders; for withdrawals a yuan text such as "0.07" (as
 * ExpScheduleEntity's comment reads it), timestamp epoch ms text.
 */
package stubs.backend;

import static stubs.backend.BackendServer.obj;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubs.backend.BackendServer.Resp;

class Pay {

	static class PayOrder { String kind, tradeNo, prepayid, remark, openid, noncestr; Api.User user; int fee; long time; boolean withdrawal; }

	static final String PARTNER = "2088000000000001", SELLER = "pay@parking.example";
	static final String APPID = "wx0000parkingexample", MCH_ID = "1230000001";

	final Api api;
	final String privateKey, wxKey;
	final List<PayOrder> orders = new ArrayList<PayOrder>();
	final SecureRandom random = new SecureRandom();
	int seq;

	Pay(Api api) throws Exception {
		this.api = api;
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		KeyPair keys = g.generateKeyPair();
		privateKey = Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded());
		wxKey = hex(16);
		BackendServer.console.println("PAYKEY-PUBLIC " + Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
	}

	/** The answer for a pay server name, or null when the name is not one. */
	Resp handle(String name, Map<String, String> p) throws Exception {
		String kind = name.startsWith("ali") ? "ali" : name.startsWith("wx") ? "wx" : "";
		String op = name.substring(kind.length());
		if (kind.isEmpty() || !Arrays.asList("createorder", "paylist", "tixian").contains(op)) return null;
		Api.User u = api.users.get(p.get("userid"));
		if (u == null || !u.phone.equals(p.get("password"))) return env(401, "用户验证失败", Api.list());
		if (op.equals("paylist")) {
			boolean w = "3".equals(p.get("orderType"));
			if (!w && !"2".equals(p.get("orderType"))) return env(400, "参数错误", Api.list());
			List<Object> data = new ArrayList<Object>();
			for (PayOrder o : orders) {
				if (o.kind.equals(kind) && o.user == u && o.withdrawal == w) data.add(w ? withdrawal(o) : order(o));
			}
			return env(200, "查询成功", data);
		}
		String t = p.get("totalFee");
		int fee = t != null && t.matches("\\d{1,9}") ? Integer.parseInt(t) : 0;
		if (fee <= 0) return env(400, "金额有误", Api.list());
		PayOrder o = new PayOrder();
		o.kind = kind; o.user = u; o.fee = fee; o.remark = p.get("remark"); o.time = System.currentTimeMillis();
		// WeChat issues the real prepayid from its unified order call. This stub makes its own
		// from the kind, the time and a counter, and never calls WeChat.
		o.prepayid = kind + o.time + (++seq);
		if (op.equals("tixian")) {
			if (p.get("openid") == null || p.get("openid").isEmpty()) return env(400, "请选择提现账户", Api.list());
			if (fee > u.available) return env(400, "余额不足", Api.list());
			o.withdrawal = true; o.openid = p.get("openid");
			u.available -= fee; u.freeze += fee;
			api.bill(u, 4, fee);
			orders.add(o);
			return env(200, "提现申请已提交", Api.list(withdrawal(o)));
		}
		o.tradeNo = p.get("outTradeNo");
		if (o.tradeNo == null || o.tradeNo.isEmpty()) return env(400, "参数错误", Api.list());
		o.noncestr = hex(16);
		orders.add(o);
		return env(200, "下单成功", Api.list(order(o)));
	}

	Map<String, Object> order(PayOrder o) throws Exception {
		if (o.kind.equals("ali")) {
			return obj("partner", PARTNER, "seller_id", SELLER, "outTradeNo", o.tradeNo, "subject", o.remark,
					"total_fee", o.fee, "notify_url", "http://pay.parking.example/palmpark/alinotify", "valid_period",
					"30m", "_input_charset", "utf-8", "private_key", privateKey);
		}
		String timestamp = String.valueOf(o.time / 1000);
		String signed = "appid=" + APPID + "&noncestr=" + o.noncestr + "&package=Sign=WXPay&partnerid=" + MCH_ID
				+ "&prepayid=" + o.prepayid + "&timestamp=" + timestamp + "&key=" + wxKey;
		StringBuilder sign = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(BackendServer.utf8bytes(signed))) {
			sign.append(String.format("%02X", b & 0xff));
		}
		return obj("appid", APPID, "partnerid", MCH_ID, "prepayid", o.prepayid, "package", "Sign=WXPay", "noncestr",
				o.noncestr, "timestamp", timestamp, "sign", sign.toString(), "outTradeNo", o.tradeNo, "total_fee", o.fee);
	}

	static Map<String, Object> withdrawal(PayOrder o) {
		return obj("prepayid", o.prepayid, "total_fee", String.format(Locale.ROOT, "%.2f", o.fee / 100.0), "timestamp",
				String.valueOf(o.time), "pay_status", 1);
	}

	static Resp env(int code, String msg, List<?> data) {
		return BackendServer.jsonResp(obj("return_code", code, "return_msg", msg, "data", data));
	}

	String hex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b) s.append(String.format("%02x", x & 0xff));
		return s.toString();
	}
}
