/*
 * Stands in for the app's backend and pay server: the state in memory (seeded from backend_seed.txt) and
 * the backend's endpoints of API.md, routed on the last path segment; the pay server's part is Pay.
 *
 * Rules it applies:
 * - a lock shares slot s on a date when BGN <= s < END of that date's weekday (half-open, like orders);
 * - c_price = (sum of the hourly price of every slot of [start, end)) / 2, in whole cents; slots 16..43
 *   (08:00-22:00) take the day price, the others the night price;
 * - live orders have status 1, 2, 4 or 9; the deposit is twice c_price;
 * - bill_function (Bill.getOPString): 1 deposit paid in, 2 booking paid at settlement, 3 owner credited,
 *   4 withdrawal, 5 deposit returned;
 * - cancelling a paid order (2) once its booked time has begun makes it 9 (payment still due);
 * - orderstatus 4 or 5 ends the parking: the order awaits payment (4) until settlement;
 * - settlement (paymentbill type 2) takes an unsettled order of status 4, 5 or 9, charges full c_price and
 *   makes it 5.
 */
package stubs.backend;

import static stubs.backend.BackendServer.obj;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.backend.BackendServer.Resp;

class Api {

	static class User { String id, phone, nick, sex, image; int available, freeze; }

	static class Place { String name; double lat, lng; }

	static class Lock {
		String id, owner, place, mac1, mac2, status, name;
		int day, night;
		double lat, lng;
		int[] bgn = new int[7], end = new int[7];
		List<String> friends = new ArrayList<String>();
		List<Map<String, Object>> history = new ArrayList<Map<String, Object>>();
	}

	static class Order {
		int id, start, end, price, deposit;
		Lock lock;
		User renter;
		String date, plate, status;
		long submit = System.currentTimeMillis();
		boolean settled;
		Integer days; // a seeded day offset from today, kept when the date changes (keepDays)

		Order(int id, Lock lock, User renter, String date, int start, int end, String status, String plate) {
			this.id = id; this.lock = lock; this.renter = renter; this.date = date;
			this.start = start; this.end = end; this.status = status; this.plate = plate;
			price = price(lock, start, end);
		}
	}

	static class Bill { User user; int fn, price; long time = System.currentTimeMillis(); }

	static final String[] DAYS = { "mon", "tue", "wed", "thu", "fri", "sat", "sun" };
	static final List<String> LIVE = Arrays.asList("1", "2", "4", "9");

	final Map<String, User> users = new LinkedHashMap<String, User>();
	final List<Place> places = new ArrayList<Place>();
	final Map<String, Lock> locks = new LinkedHashMap<String, Lock>();
	final List<Order> orders = new ArrayList<Order>();
	final List<Bill> bills = new ArrayList<Bill>();
	final Map<String, String> codes = new HashMap<String, String>(); // phone/type -> last code sent
	final Map<String, byte[]> files = new HashMap<String, byte[]>();
	final List<Map<String, Object>> feedback = new ArrayList<Map<String, Object>>();
	final Random random = new Random();
	final Pay pay;
	int nextOrder = 1001;
	String seedDay = day(0); // the date the seeded day offsets now count from

	Api(String seed) throws Exception {
		long now = System.currentTimeMillis();
		for (String line : seed.split("\n")) {
			String[] f = line.trim().split("\\s+");
			if (f[0].equals("user")) {
				User u = new User();
				u.id = f[1]; u.phone = f[2]; u.nick = f[3]; u.sex = f[4]; u.available = Integer.parseInt(f[5]);
				if (f.length > 6) u.freeze = Integer.parseInt(f[6]);
				users.put(u.id, u);
			} else if (f[0].equals("place")) {
				Place p = new Place();
				p.name = f[1]; p.lat = Double.parseDouble(f[2]); p.lng = Double.parseDouble(f[3]);
				places.add(p);
			} else if (f[0].equals("lock")) {
				Lock l = new Lock();
				l.id = f[1]; l.owner = "-".equals(f[2]) ? null : f[2]; l.place = f[3]; l.mac1 = f[4]; l.mac2 = f[5];
				l.status = f[6]; l.day = Integer.parseInt(f[7]); l.night = Integer.parseInt(f[8]);
				l.lat = Double.parseDouble(f[9]); l.lng = Double.parseDouble(f[10]);
				for (int d = 0; d < 7; d++) {
					l.bgn[d] = Integer.parseInt(f[11 + d].split("-")[0]);
					l.end[d] = Integer.parseInt(f[11 + d].split("-")[1]);
				}
				l.name = String.join(" ", Arrays.copyOfRange(f, 18, f.length));
				locks.put(l.id, l);
			} else if (f[0].equals("friend")) {
				locks.get(f[1]).friends.add(f[2]);
			} else if (f[0].equals("order")) {
				boolean rel = "now".equals(f[4]); // start and end count slots from the current one
				int start = Integer.parseInt(f[5]) + (rel ? nowSlot() : 0), end = Integer.parseInt(f[6]) + (rel ? nowSlot() : 0);
				int offset = rel ? (start < 0 ? -1 : 0) : Integer.parseInt(f[4]);
				Order o = new Order(Integer.parseInt(f[1]), locks.get(f[2]), users.get(f[3]), day(offset),
						start < 0 ? start + 48 : start, start < 0 ? end + 48 : end, f[7], f[8]);
				o.settled = "5".equals(o.status);
				if (!rel) o.days = offset;
				if (f.length > 9 && "deposit".equals(f[9])) { o.deposit = 2 * o.price; o.renter.freeze += o.deposit; }
				o.submit = now + offset * 86400000L;
				orders.add(o);
				nextOrder = Math.max(nextOrder, o.id + 1);
			} else if (f[0].equals("bill")) {
				bill(users.get(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3])).time = now - Integer.parseInt(f[4]) * 86400000L;
			} else if (f[0].equals("history")) {
				locks.get(f[1]).history.add(obj("phone_num", f[2], "pl_DATE", now - Integer.parseInt(f[4]) * 60000L, "pl_STATUS", f[3]));
			}
		}
		pay = new Pay(this);
	}

	Resp handle(String path, Map<String, String> p, String contentType, byte[] body) throws Exception {
		keepDays();
		String[] seg = path.split("/");
		String name = seg.length == 0 ? "" : seg[seg.length - 1];
		if (seg.length >= 2 && "files".equals(seg[seg.length - 2])) return file(BackendServer.decode(name));
		if (name.endsWith(".html")) return page(name);
		try {
			switch (name) {
			case "checknum": return checknum(p);
			case "login": return login(p);
			case "searchparking": return searchparking(p);
			case "applycarpark": return applycarpark(p);
			case "myneworderinfo": return myneworderinfo(p);
			case "getuser": return getuser(p);
			case "cancelorder": return cancelorder(p);
			case "paymentbill": return paymentbill(p);
			case "continueorder": return continueorder(p);
			case "orderstatus": return orderstatus(p);
			case "parkingbt": return parkingbt(p);
			case "mycarpark": return mycarpark(p);
			case "myorderlist":
			case "carorderlist": return orderlist(p);
			case "mybilllist": return mybilllist(p);
			case "userinfo": return userinfo(p);
			case "feedback": return feedback(p);
			case "friendlist": return friendlist(p);
			case "addfriend": return addfriend(p);
			case "carclosehistory": return carclosehistory(p);
			case "bondclosecar": return bondclosecar(p);
			case "upload": return upload(contentType, body);
			case "getcarparkstatus": return getcarparkstatus(p);
			case "getsharecarpark": return getsharecarpark(p);
			case "sharecarpark": return sharecarpark(body);
			default:
				Resp r = pay.handle(name, p);
				return r != null ? r : new Resp(404, "text/plain; charset=utf-8", BackendServer.utf8bytes("没有这个接口: " + name));
			}
		} catch (NumberFormatException | NullPointerException e) {
			return fail("参数错误");
		}
	}

	// ---- envelope, time and lookups

	static Resp ok(String message, List<?> data) {
		return BackendServer.jsonResp(obj("result", "0", "message", message, "data", data));
	}

	static Resp fail(String message) {
		return BackendServer.jsonResp(obj("result", "1", "message", message, "data", new ArrayList<Object>()));
	}

	static List<Object> list(Object... items) { return new ArrayList<Object>(Arrays.asList(items)); }

	/** yyyyMMdd of today plus offset days. */
	static String day(int offset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, offset);
		return new SimpleDateFormat("yyyyMMdd").format(c.getTime());
	}

	/** 0 = Monday ... 6 = Sunday. */
	static int weekday(String yyyymmdd) throws Exception {
		Calendar c = Calendar.getInstance();
		c.setTime(new SimpleDateFormat("yyyyMMdd").parse(yyyymmdd));
		return (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
	}

	/** A run that passes midnight: seeded orders with a day offset (not "now") keep it from the new today. */
	void keepDays() {
		if (seedDay.equals(day(0))) return;
		seedDay = day(0);
		for (Order o : orders) if (o.days != null) o.date = day(o.days);
	}

	static int nowSlot() {
		Calendar c = Calendar.getInstance();
		return c.get(Calendar.HOUR_OF_DAY) * 2 + (c.get(Calendar.MINUTE) >= 30 ? 1 : 0);
	}

	static boolean phoneOk(String m) { return m != null && m.matches("1\\d{10}"); }

	User byPhone(String phone) {
		for (User u : users.values()) if (u.phone.equals(phone)) return u;
		return null;
	}

	Order order(String id) {
		for (Order o : orders) if (String.valueOf(o.id).equals(id)) return o;
		return null;
	}

	Bill bill(User u, int fn, int price) {
		Bill b = new Bill();
		b.user = u; b.fn = fn; b.price = price;
		bills.add(b);
		return b;
	}

	static boolean shared(Lock l, String date, int slot) throws Exception {
		int w = weekday(date);
		return l.bgn[w] <= slot && slot < l.end[w];
	}

	/** The live order of the lock holding the slot on that date (other than except), or null. */
	Order booking(Lock l, String date, int slot, Order except) {
		for (Order o : orders) {
			if (o != except && o.lock == l && o.date.equals(date) && LIVE.contains(o.status) && o.start <= slot
					&& slot < o.end) {
				return o;
			}
		}
		return null;
	}

	static int price(Lock l, int start, int end) {
		int sum = 0;
		for (int s = start; s < end; s++) sum += s >= 16 && s < 44 ? l.day : l.night;
		return sum / 2;
	}

	Map<String, Object> orderJson(Order o) {
		return obj("pl_ID", o.lock.id, "order_ID", String.valueOf(o.id), "bgn_TIMEID", o.start, "end_TIMEID", o.end,
				"order_DATE", o.date, "c_price", o.price, "status_NOW", o.status, "submit_TIME", String.valueOf(o.submit),
				"carpark_address", o.lock.name, "x", o.lock.lat, "y", o.lock.lng, "carpark_userid", o.lock.owner,
				"user_ID", o.renter.id, "plate_NUM", o.plate);
	}

	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}

	// ---- login

	Resp checknum(Map<String, String> p) {
		String m = p.get("mobile");
		if (!phoneOk(m)) return fail("手机号码有误");
		String code = String.format("%04d", random.nextInt(10000));
		codes.put(m + "/" + ("2".equals(p.get("type")) ? "2" : "1"), code);
		BackendServer.console.println("SMS " + m + " " + code);
		return ok("ok", list());
	}

	Resp login(Map<String, String> p) {
		String m = p.get("mobile");
		if (!phoneOk(m)) return fail("手机号码有误");
		String code = codes.get(m + "/1");
		if (code == null || !code.equals(p.get("checknum"))) return fail("验证码错误");
		User u = byPhone(m);
		if (u == null) {
			int id = 10000;
			for (String k : users.keySet()) id = Math.max(id, Integer.parseInt(k));
			u = new User();
			u.id = String.valueOf(id + 1); u.phone = m; u.nick = "用户" + m.substring(7); u.sex = "1";
			users.put(u.id, u);
		}
		return ok("登录成功", list(obj("USER_ID", u.id, "NICK_NAME", u.nick, "sex", u.sex, "PHONE_NUM", u.phone)));
	}

	Resp userinfo(Map<String, String> p) {
		User u = byPhone(p.get("mobile"));
		if (u == null) return fail("用户不存在");
		if (p.get("name") != null && !p.get("name").isEmpty()) u.nick = p.get("name");
		if ("0".equals(p.get("sex")) || "1".equals(p.get("sex"))) u.sex = p.get("sex");
		u.image = p.get("imagesrc");
		return ok("保存成功", list());
	}

	Resp feedback(Map<String, String> p) {
		if (p.get("content") == null || p.get("content").trim().isEmpty()) return fail("请输入反馈内容");
		feedback.add(obj("opid", p.get("opid"), "content", p.get("content"), "filename", p.get("filename"),
				"userid", p.get("userid"), "time", System.currentTimeMillis()));
		return ok("感谢您的反馈", list());
	}

	// ---- search and booking

	Resp searchparking(Map<String, String> p) throws Exception {
		double x = Double.parseDouble(p.get("x")), y = Double.parseDouble(p.get("y"));
		final double lat = "1".equals(p.get("type")) ? y : x, lng = "1".equals(p.get("type")) ? x : y;
		List<Place> near = new ArrayList<Place>();
		for (Place pl : places) if (distance(lat, lng, pl.lat, pl.lng) <= 50000) near.add(pl);
		// farthest first: the map rests on the last place, and 附近车位 sends its list
		Collections.sort(near, (a, b) -> Double.compare(distance(lat, lng, b.lat, b.lng), distance(lat, lng, a.lat, a.lng)));
		String today = day(0);
		int w = weekday(today), now = nowSlot();
		List<Object> data = list();
		for (Place pl : near) {
			List<Object> parks = list();
			int free = 0;
			for (Lock l : locks.values()) {
				if (!pl.name.equals(l.place) || l.owner == null || l.bgn[w] >= l.end[w]) continue;
				double d = distance(lat, lng, l.lat, l.lng);
				parks.add(obj("pl_ID", l.id, "park_NAME", l.name, "distdesc",
						d < 1000 ? Math.round(d) + "m" : String.format(Locale.ROOT, "%.1fkm", d / 1000), "start", l.bgn[w], "end",
						l.end[w], "price", l.day, "nprice", l.night, "site_LAT", l.lat, "site_LONG", l.lng));
				if (shared(l, today, now) && booking(l, today, now, null) == null) free++;
			}
			data.add(obj("place", pl.name, "x", pl.lat, "y", pl.lng, "count", free, "propect",
					free == 0 ? "暂无空闲" : "共" + parks.size() + "个车位", "carparkings", parks));
		}
		return ok("查询成功", data);
	}

	Resp applycarpark(Map<String, String> p) throws Exception {
		User u = users.get(p.get("userid"));
		if (u == null) return fail("用户不存在，请重新登录");
		Lock l = locks.get(p.get("plid"));
		if (l == null || l.owner == null) return fail("车位不存在");
		String date = p.get("tdate");
		if (!day(0).equals(date) && !day(1).equals(date)) return fail("只能预订今天或明天的车位");
		int start = Integer.parseInt(p.get("start")), end = Integer.parseInt(p.get("end"));
		if (start < 0 || end > 47 || start >= end) return fail("预订时间有误");
		for (int s = start; s < end; s++) {
			if (!shared(l, date, s)) return fail("所选时间不在车位共享时间内");
			if (booking(l, date, s, null) != null) return fail("所选时间已被预订");
		}
		Order o = new Order(nextOrder++, l, u, date, start, end, "1", p.get("carnum"));
		orders.add(o);
		return ok("预订成功", list(orderJson(o)));
	}

	Resp getcarparkstatus(Map<String, String> p) throws Exception {
		Lock l = locks.get(p.get("plid"));
		if (l == null) return fail("车位不存在");
		Map<String, Object> days = obj();
		for (int d = 0; d < 2; d++) {
			String date = day(d);
			List<Object> slots = list();
			for (int s = 0; s < 48; s++) slots.add(!shared(l, date, s) ? 0 : booking(l, date, s, null) == null ? 1 : 2);
			days.put(d == 0 ? "today" : "tomorrow", slots);
		}
		return ok("查询成功", list(days));
	}

	// ---- orders and money

	Resp myneworderinfo(Map<String, String> p) {
		String uid = p.get("userid");
		Order best = null;
		for (Order o : orders) {
			boolean mine = "1".equals(p.get("type")) ? uid.equals(o.lock.owner) : o.renter.id.equals(uid);
			if (mine && LIVE.contains(o.status) && (best == null || o.id > best.id)) best = o;
		}
		return best == null ? fail("暂无订单") : ok("查询成功", list(orderJson(best)));
	}

	Resp getuser(Map<String, String> p) {
		User a = users.get(p.get("userid")), b = users.get(p.get("accuserid"));
		Lock l = locks.get(p.get("plid"));
		if (a == null || b == null) return fail("用户不存在");
		if (l == null) return fail("车位不存在");
		return ok("查询成功", list(obj("NICK_NAME", a.nick, "phone_NUM", a.phone, "MONEY_ACC", b.available + b.freeze,
				"money_available", b.available, "money_freeze", b.freeze, "TB_ID", l.mac1, "TB_ID_1", l.mac2,
				"tb_status", l.status)));
	}

	Resp cancelorder(Map<String, String> p) {
		Order o = order(p.get("orderid"));
		if (o == null) return fail("订单不存在");
		if (!"1".equals(o.status) && !"2".equals(o.status)) return fail("该订单不能取消");
		if ("2".equals(o.status)) {
			String today = day(0);
			if (today.compareTo(o.date) > 0 || today.equals(o.date) && nowSlot() >= o.start) {
				o.status = "9";
				return ok("预定时间内取消，请支付停车费用", list(orderJson(o)));
			}
			o.renter.freeze -= o.deposit; o.renter.available += o.deposit;
			bill(o.renter, 5, o.deposit);
			o.deposit = 0;
		}
		o.status = "7";
		return ok("订单已取消", list(orderJson(o)));
	}

	Resp paymentbill(Map<String, String> p) {
		Order o = order(p.get("billid"));
		if (o == null) return fail("订单不存在");
		User u = users.get(p.get("userid"));
		if (u != o.renter) return fail("订单与用户不符");
		boolean balance = "0".equals(p.get("paytype"));
		if ("1".equals(p.get("type"))) {
			if (!"1".equals(o.status)) return fail("该订单无需支付押金");
			int deposit = 2 * o.price;
			if (balance && u.available < deposit) return fail("余额不足");
			if (balance) u.available -= deposit;
			u.freeze += deposit; o.deposit = deposit; o.status = "2";
			bill(u, 1, deposit);
			return ok("押金支付成功", list(orderJson(o)));
		}
		if ("2".equals(p.get("type"))) {
			if (o.settled || !Arrays.asList("4", "5", "9").contains(o.status)) return fail("该订单无需结算");
			int due = Math.max(0, o.price - o.deposit);
			if (balance && u.available < due) return fail("余额不足");
			if (balance) u.available -= due;
			int back = Math.max(0, o.deposit - o.price);
			u.freeze -= o.deposit; u.available += back;
			bill(u, 2, o.price);
			if (back > 0) bill(u, 5, back);
			User owner = users.get(o.lock.owner);
			if (owner != null) owner.available += o.price;
			if (owner != null) bill(owner, 3, o.price);
			o.deposit = 0; o.settled = true; o.status = "5";
			return ok("支付成功", list(orderJson(o)));
		}
		return fail("参数错误");
	}

	Resp continueorder(Map<String, String> p) throws Exception {
		Order o = order(p.get("orderid"));
		if (o == null) return fail("订单不存在");
		if (!"1".equals(o.status) && !"2".equals(o.status)) return fail("订单已结束，不能续订");
		int end = o.end + 2;
		if (end > 47) return fail("已超出当天可预订时间");
		for (int s = o.end; s < end; s++) {
			if (!shared(o.lock, o.date, s) || booking(o.lock, o.date, s, o) != null) return fail("后续时间段不可用，不能续订");
		}
		o.end = end;
		o.price = price(o.lock, o.start, o.end);
		return ok("续订成功", list(obj("end_TIMEID", o.end, "c_price", o.price, "status_NOW", o.status)));
	}

	Resp orderstatus(Map<String, String> p) {
		Order o = order(p.get("orderid"));
		String s = p.get("orderstatus");
		if (o == null) return fail("订单不存在");
		if (!"4".equals(s) && !"5".equals(s)) return fail("参数错误");
		if (o.settled || !Arrays.asList("2", "4", "5", "9").contains(o.status)) return fail("订单状态不能更改");
		o.status = "4"; // 4 and 5 both end the parking; settlement makes it 5
		return ok("ok", list(orderJson(o)));
	}

	Resp orderlist(Map<String, String> p) {
		String uid = p.get("userid");
		List<Object> user = list(), ower = list();
		for (int i = orders.size() - 1; i >= 0; i--) {
			Order o = orders.get(i);
			if (o.renter.id.equals(uid)) user.add(orderJson(o));
			if (uid.equals(o.lock.owner)) ower.add(orderJson(o));
		}
		return ok("查询成功", list(obj("user", user, "ower", ower)));
	}

	Resp mybilllist(Map<String, String> p) {
		User u = users.get(p.get("userid"));
		if (u == null) u = byPhone(p.get("mobile"));
		if (u == null) return fail("用户不存在");
		List<Bill> mine = new ArrayList<Bill>();
		for (Bill b : bills) if (b.user == u) mine.add(b);
		Collections.sort(mine, (a, b) -> Long.compare(b.time, a.time));
		List<Object> items = list();
		for (Bill b : mine) items.add(obj("bill_function", String.valueOf(b.fn), "price", b.price, "tdate", b.time));
		return ok("查询成功", list(obj("bill", obj("money_ACC", u.available + u.freeze, "money_freeze", u.freeze,
				"money_available", u.available), "list", items)));
	}

	// ---- locks

	Resp parkingbt(Map<String, String> p) {
		Lock l = locks.get(p.get("plid"));
		if (l == null) return fail("车位不存在");
		String s = p.get("status");
		long time = p.get("userid") != null && p.get("userid").matches("\\d{10,}") ? Long.parseLong(p.get("userid"))
				: System.currentTimeMillis();
		l.history.add(obj("phone_num", p.get("mobile"), "pl_DATE", time, "pl_STATUS", s, "log", p.get("log")));
		if ("0".equals(s) || "1".equals(s)) l.status = s;
		return ok("ok", list());
	}

	Resp mycarpark(Map<String, String> p) {
		String m = p.get("mobile");
		User u = byPhone(m);
		List<Object> my = list(), mys = list(), friend = list(), friends = list();
		for (Lock l : locks.values()) {
			if (u != null && u.id.equals(l.owner)) {
				my.add(obj("pl_ID", l.id, "park_NAME", l.name, "tb_ID", l.mac1));
				mys.add(l.status);
			}
			if (l.friends.contains(m)) {
				friend.add(obj("pl_ID", l.id, "park_NAME", l.name, "tb_ID", l.mac1));
				friends.add(l.status);
			}
		}
		return ok("查询成功", list(obj("my", my, "mystatus", mys, "friend", friend, "friendstatus", friends)));
	}

	Resp friendlist(Map<String, String> p) {
		Lock l = locks.get(p.get("plid"));
		if (l == null) return fail("车位不存在");
		List<Object> data = list();
		for (String f : l.friends) data.add(obj("FAMILY_PHONE", f));
		return ok("查询成功", data);
	}

	Resp addfriend(Map<String, String> p) {
		Lock l = locks.get(p.get("plid"));
		String m = p.get("mobile");
		if (l == null) return fail("车位不存在");
		if ("0".equals(p.get("type"))) {
			l.friends.remove(m);
			return ok("已取消授权", list());
		}
		if (!phoneOk(m)) return fail("手机号码有误");
		if (l.friends.contains(m)) return fail("该号码已授权");
		if (l.friends.size() >= 3) return fail("最多授权3位好友");
		l.friends.add(m);
		return ok("授权成功", list());
	}

	Resp carclosehistory(Map<String, String> p) {
		Lock l = locks.get(p.get("plid"));
		if (l == null) return fail("车位不存在");
		List<Map<String, Object>> h = new ArrayList<Map<String, Object>>(l.history);
		Collections.sort(h, (a, b) -> Long.compare((Long) b.get("pl_DATE"), (Long) a.get("pl_DATE")));
		return ok("查询成功", h);
	}

	Resp bondclosecar(Map<String, String> p) {
		String m = p.get("mobile"), code = codes.get(m + "/2");
		if (code == null || !code.equals(p.get("checknum"))) return fail("验证码错误");
		User u = byPhone(m);
		if (u == null) return fail("用户不存在，请先登录");
		String num = p.get("carclose_num");
		for (Lock l : locks.values()) {
			if (l.id.equalsIgnoreCase(num) || l.mac1.equalsIgnoreCase(num)) {
				if (l.owner != null) return fail(u.id.equals(l.owner) ? "您已绑定该车锁" : "该车锁已被他人绑定");
				l.owner = u.id;
				return ok("绑定成功", list(obj("pl_ID", l.id, "park_NAME", l.name, "tb_ID", l.mac1)));
			}
		}
		return fail("车锁编号不存在");
	}

	Resp getsharecarpark(Map<String, String> p) {
		Lock l = locks.get(p.get("plid"));
		return l == null ? fail("车位不存在") : ok("查询成功", list(plan(l)));
	}

	static Map<String, Object> plan(Lock l) {
		Map<String, Object> m = obj();
		for (int d = 0; d < 7; d++) m.putAll(obj(DAYS[d] + "_BGN", l.bgn[d], DAYS[d] + "_END", l.end[d]));
		m.putAll(obj("price_DAY", l.day, "price_NIGHT", l.night, "pl_ID", l.id));
		return m;
	}

	/** The body is CloseDeviceShare.toJSON(): a flat object of ints and the string pl_ID. */
	Resp sharecarpark(byte[] body) {
		String s = BackendServer.utf8(body).trim();
		if (!s.startsWith("{")) s = BackendServer.decode(s);
		Map<String, String> v = new HashMap<String, String>();
		Matcher m = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"([^\"]*)\"|(-?\\d+))").matcher(s);
		while (m.find()) v.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
		Lock l = locks.get(v.get("pl_ID"));
		if (l == null) return fail("车位不存在");
		int[] bgn = new int[7], end = new int[7];
		for (int d = 0; d < 7; d++) {
			bgn[d] = Integer.parseInt(v.get(DAYS[d] + "_BGN"));
			end[d] = Integer.parseInt(v.get(DAYS[d] + "_END"));
			if (bgn[d] < 0 || end[d] > 47 || bgn[d] > end[d]) return fail("共享时间有误");
		}
		int day = Integer.parseInt(v.get("price_DAY")), night = Integer.parseInt(v.get("price_NIGHT"));
		if (day < 0 || night < 0) return fail("价格有误");
		l.bgn = bgn; l.end = end; l.day = day; l.night = night;
		return ok("保存成功", list(plan(l)));
	}

	// ---- files and pages

	/** multipart/form-data: every part with a filename is stored under that name. */
	Resp upload(String contentType, byte[] body) throws Exception {
		int b = contentType == null ? -1 : contentType.indexOf("boundary=");
		if (b < 0) return fail("没有上传的文件");
		String boundary = "--" + contentType.substring(b + 9).split(";")[0].replace("\"", "").trim();
		String all = new String(body, "ISO-8859-1");
		List<Object> stored = list();
		for (String part : all.split(Pattern.quote(boundary))) {
			int head = part.indexOf("\r\n\r\n");
			Matcher m = Pattern.compile("filename=\"([^\"]*)\"").matcher(head < 0 ? "" : part.substring(0, head));
			if (!m.find() || m.group(1).isEmpty()) continue;
			String name = new String(m.group(1).getBytes("ISO-8859-1"), "UTF-8").replaceAll(".*[/\\\\]", "");
			String data = part.substring(head + 4);
			if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
			files.put(name, data.getBytes("ISO-8859-1"));
			stored.add(obj("filename", name, "url", "files/" + name));
		}
		return stored.isEmpty() ? fail("没有上传的文件") : ok("上传成功", stored);
	}

	Resp file(String name) {
		byte[] b = files.get(name);
		if (b == null) return new Resp(404, "text/plain; charset=utf-8", BackendServer.utf8bytes("文件不存在"));
		String n = name.toLowerCase();
		return new Resp(200, n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg"
				: n.endsWith(".png") ? "image/png" : "application/octet-stream", b);
	}

	static final Map<String, String[]> PAGES = new HashMap<String, String[]>();
	static {
		PAGES.put("apply.html", new String[] { "申请车位锁", "填写资料提交申请，我们会尽快与您联系安装车位锁。" });
		PAGES.put("question_list.html", new String[] { "问题解决", "车位被占用或地锁无法升降时，请联系车位主或客服。" });
		PAGES.put("help_index.html", new String[] { "帮助", "在地图上选择停车场，预订时间段并支付押金，到达后用蓝牙落下地锁。" });
		PAGES.put("serve_protocol.html", new String[] { "服务协议", "使用本服务即表示您同意按预订时间停车并按时支付停车费用。" });
	}

	/** A small page: title and a line of text; apply.html also shows the phone the app's JS bridge gives. */
	Resp page(String name) {
		String[] t = PAGES.containsKey(name) ? PAGES.get(name) : new String[] { name.replace(".html", ""), "" };
		String script = !name.equals("apply.html") ? "" : "<p id=\"tel\"></p><script>var t=window.apply?"
				+ "window.apply.getUserTel():'';document.getElementById('tel').innerHTML='联系电话：'+t;</script>";
		return new Resp(200, "text/html; charset=utf-8", BackendServer.utf8bytes("<!DOCTYPE html><html><head>"
				+ "<meta charset=\"utf-8\"><title>" + t[0] + "</title></head><body><h3>" + t[0] + "</h3><p>" + t[1]
				+ "</p>" + script + "</body></html>"));
	}
}
