/*
 * Stand-in for the charging platform's server (Config.URL), which commands the charging piles and is not rebuilt.
 * It answers the app's endpoints (shared/PROTOCOL.md) on 127.0.0.1, computing every answer from the request and
 * its own state in memory, seeded from stubs/platform/seed.json. It also stands in for the SMS gateway: the codes
 * it sends are printed on System.out.
 * Gun states: 0 free, 1 reserved, 2 in use, 3 fault or offline. Pile states: 0 free, 1 busy, 2 fault, 3 offline.
 */
package platform;

import com.jalbedor.blc.config.Config;
import com.jalbedor.blc.util.Des;
import com.jalbedor.blc.util.MD5;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

public class PlatformServer implements HttpHandler {
	/* the car behind every charge: its battery and the charge it arrives with */
	static final double BATTERY_KWH = 60, START_SOC = 20;

	static class Station {
		String id, name, city, address, phone;
		double lat, lng, serviceMoney, bookingFee;
		String[] times = new String[4];
		double[] prices = new double[4];
		List<Pile> piles = new ArrayList<Pile>();
	}

	static class Pile {
		String id, number, model;
		int type, vo, cu, state;
		boolean[] busy;
		Station station;
	}

	static class User {
		String id, phone, password, nickName, realName, email, token;
		double balance;
		Set<String> collect = new LinkedHashSet<String>();
	}

	static class Reservation {
		String id, clearId, userId, time;
		Pile pile;
		int gun, state = 1;
		long until;
	}

	static class Charge {
		String id, userId, reason;
		Pile pile;
		int gun;
		long start, end;
		double kwh, elec, service;
	}

	static class Refused extends Exception {
		Refused(String message) {
			super(message);
		}
	}

	HttpServer server;
	final Map<String, Station> stations = new LinkedHashMap<String, Station>();
	final Map<String, Pile> piles = new LinkedHashMap<String, Pile>();
	final Map<String, User> users = new LinkedHashMap<String, User>();
	final Map<String, String> codes = new HashMap<String, String>();
	final List<Reservation> reservations = new ArrayList<Reservation>();
	final List<Charge> charges = new ArrayList<Charge>();
	final List<JSONObject> comments = new ArrayList<JSONObject>();
	final List<JSONObject> feedback = new ArrayList<JSONObject>();
	final List<JSONObject> orders = new ArrayList<JSONObject>();
	final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	final Random random = new Random();
	int nextId = 1000;
	long now;

	public static PlatformServer start(int port) throws Exception {
		PlatformServer ps = new PlatformServer();
		ps.load(new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/platform/seed.json")), "UTF-8")));
		ps.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		ps.server.createContext("/web/Address/", ps);
		ps.server.start();
		return ps;
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/web/Address/";
	}

	public void stop() {
		server.stop(0);
	}

	/** the SMS code last sent to this phone and not used yet */
	public synchronized String lastCode(String phone) {
		return codes.get(phone);
	}

	public synchronized double balance(String userid) {
		return users.get(userid).balance;
	}

	void load(JSONObject seed) throws JSONException {
		JSONArray ss = seed.getJSONArray("stations");
		for (int i = 0; i < ss.length(); i++) {
			JSONObject j = ss.getJSONObject(i);
			Station s = new Station();
			s.id = j.getString("siteid");
			s.name = j.getString("sitename");
			s.city = j.getString("city");
			s.address = j.getString("address");
			s.phone = j.getString("phone");
			s.lat = j.getDouble("lat");
			s.lng = j.getDouble("lng");
			s.serviceMoney = j.getDouble("servicemoney");
			s.bookingFee = j.getDouble("bookingFee");
			for (int k = 0; k < 4; k++) {
				s.times[k] = j.getJSONArray("servicetime").getString(k);
				s.prices[k] = j.getJSONArray("price").getDouble(k);
			}
			JSONArray ps = j.getJSONArray("piles");
			for (int k = 0; k < ps.length(); k++) {
				JSONObject pj = ps.getJSONObject(k);
				Pile p = new Pile();
				p.id = pj.getString("pileid");
				p.number = pj.getString("pile_number");
				p.model = pj.getString("model");
				p.type = pj.getInt("deviceType");
				p.vo = pj.getInt("vo");
				p.cu = pj.getInt("cu");
				p.state = pj.getInt("state");
				p.busy = new boolean[pj.getInt("guns")];
				for (int b = 0; b < pj.getJSONArray("busy").length(); b++) {
					p.busy[pj.getJSONArray("busy").getInt(b) - 1] = true;
				}
				p.station = s;
				s.piles.add(p);
				piles.put(p.id, p);
			}
			stations.put(s.id, s);
		}
		for (int i = 0; i < seed.getJSONArray("comments").length(); i++) {
			comments.add(seed.getJSONArray("comments").getJSONObject(i));
		}
		JSONArray us = seed.getJSONArray("users");
		for (int i = 0; i < us.length(); i++) {
			JSONObject j = us.getJSONObject(i);
			User u = new User();
			u.id = j.getString("userid");
			u.phone = j.getString("phone");
			u.password = j.getString("password");
			u.nickName = j.getString("nickName");
			u.realName = j.getString("realName");
			u.email = j.getString("email");
			u.balance = j.getDouble("balance");
			users.put(u.id, u);
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1).replace(".do", "");
		byte[] out;
		try {
			String param = "";
			for (String kv : new String(ex.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
				if (kv.startsWith("reqParameter=")) {
					param = URLDecoder.decode(kv.substring(13), "UTF-8");
				}
			}
			JSONObject answer = answer(name, new JSONObject(Des.decryptDES(param, Config.DesCode)));
			if (answer == null) {
				ex.sendResponseHeaders(404, -1);
				ex.close();
				return;
			}
			out = Des.encryptDES(answer.toString(), Config.DesCode).getBytes("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			try {
				out = Des.encryptDES(error(400, "请求数据有误").toString(), Config.DesCode).getBytes("UTF-8");
			} catch (Exception e1) {
				throw new IOException(e1);
			}
		}
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(200, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	synchronized JSONObject answer(String name, JSONObject q) throws Exception {
		now = System.currentTimeMillis();
		for (Charge c : charges) {
			if (c.end == 0 && now >= fullAt(c)) {
				settle(c, fullAt(c), "电量已充满");
			}
		}
		String uid = q.optString("userid", q.optString("userId"));
		User me = users.get(uid);
		if (q.has("token") && me != null && !q.optString("token").equals(me.token)) {
			return error(549, "您的账号已在其他设备登录，请重新登录");
		}
		try {
			return endpoint(name, q, me);
		} catch (Refused r) {
			return error(400, r.getMessage());
		}
	}

	JSONObject endpoint(String name, JSONObject q, User me) throws Exception {
		switch (name) {
		case "login": {
			User u = byPhone(q.optString("loginName"));
			if (u == null || !u.password.equals(q.optString("password"))) {
				throw new Refused("用户名或密码错误");
			}
			u.token = UUID.randomUUID().toString().replace("-", "");
			JSONObject d = new JSONObject().put("token", u.token).put("username", u.phone).put("userid", u.id)
					.put("balance", money(u.balance));
			Charge c = running(u);
			d.put("isChargeing", c == null ? 0 : 1);
			if (c != null) {
				d.put("pileid", c.pile.id).put("gun_num", c.gun).put("clearId", c.id);
			}
			return ok(d);
		}
		case "getcode": {
			String phone = q.optString("phone");
			if (q.optInt("type") == 1 && byPhone(phone) != null) {
				throw new Refused("该手机号已注册");
			}
			if (q.optInt("type") == 2 && byPhone(phone) == null) {
				throw new Refused("该手机号未注册");
			}
			String code = String.format("%06d", random.nextInt(1000000));
			codes.put(phone, code);
			System.out.println("[短信] " + phone + " 验证码：" + code);
			return ok("");
		}
		case "register": {
			String phone = q.optString("loginName");
			if (byPhone(phone) != null) {
				throw new Refused("该手机号已注册");
			}
			checkCode(phone, q);
			User u = new User();
			u.id = String.valueOf(users.size() + 1);
			u.phone = phone;
			u.password = q.optString("password");
			u.email = q.optString("email");
			u.nickName = "";
			u.realName = "";
			users.put(u.id, u);
			return ok("");
		}
		case "forgetpassword": {
			User u = byPhone(q.optString("phone"));
			if (u == null) {
				throw new Refused("该手机号未注册");
			}
			checkCode(u.phone, q);
			u.password = q.optString("password");
			return ok("");
		}
		case "changpassword": {
			User u = user(me);
			if (!u.password.equals(q.optString("oldpassword"))) {
				throw new Refused("原密码错误");
			}
			u.password = q.optString("password");
			return ok("");
		}
		case "userinfo": {
			User u = user(me);
			return ok(new JSONObject().put("realName", u.realName).put("nickName", u.nickName).put("email", u.email)
					.put("phone", u.phone).put("balance", money(u.balance)));
		}
		case "changuserinfo": {
			User u = user(me);
			u.email = q.optString("email");
			u.realName = q.optString("realName");
			u.nickName = q.optString("nickName");
			return ok("").put("message", "个人信息修改成功");
		}
		case "usercomment": {
			User u = user(me);
			if (q.optString("commentType").equals("2")) {
				station(q);
				comments.add(new JSONObject().put("siteid", q.optString("siteid"))
						.put("nickName", u.nickName.isEmpty() ? u.phone : u.nickName)
						.put("content", q.optString("content")).put("topicTime", format.format(now)));
			} else {
				feedback.add(new JSONObject().put("userid", u.id).put("content", q.optString("content"))
						.put("time", format.format(now)));
			}
			return ok("").put("message", "提交成功");
		}
		case "nearelectricitysearch":
		case "electricitysearch": {
			String key = q.optString("keyword").trim();
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (Station s : stations.values()) {
				JSONObject it = item(s, me, q);
				if ((s.name.contains(key) || s.address.contains(key) || s.city.contains(key))
						&& (q.optInt("isfree") != 1 || it.getInt("free") > 0)) {
					list.add(it);
				}
			}
			list.sort((a, b) -> Double.compare(a.optDouble("distance"), b.optDouble("distance")));
			if (list.isEmpty() && name.startsWith("near")) {
				return error(1, "附近没有符合条件的充电站");
			}
			return ok(new JSONArray(list));
		}
		case "mycollect": {
			User u = user(me);
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (String id : u.collect) {
				list.add(item(stations.get(id), u, q));
			}
			return page(list, q);
		}
		case "sitecollect":
			user(me).collect.add(station(q).id);
			return ok("").put("message", "收藏成功");
		case "cancelcollect":
			user(me).collect.remove(station(q).id);
			return ok("").put("message", "取消收藏成功");
		case "electricityinfo": {
			Station s = station(q);
			JSONObject d = item(s, me, q);
			JSONArray pl = new JSONArray(), times = new JSONArray(), prices = new JSONArray();
			for (Pile p : s.piles) {
				pl.put(new JSONObject().put("pileid", p.id).put("model", p.model).put("state", pileState(p))
						.put("deviceType", p.type));
			}
			for (int i = 0; i < 4; i++) {
				// each period is listed by the time it ends, the first one ending where the second begins
				times.put(s.times[(i + 1) % 4]);
				prices.put(money(s.prices[i]));
			}
			return ok(d.put("stress", s.address).put("mobile", s.phone).put("resAppPileList", pl).put("servicetime", times)
					.put("price", prices).put("servicemoney", money(s.serviceMoney)).put("bookingFee", money(s.bookingFee)));
		}
		case "getcommentreply": {
			JSONArray list = new JSONArray();
			for (int i = comments.size() - 1; i >= 0; i--) {
				if (comments.get(i).getString("siteid").equals(q.optString("siteid"))) {
					list.put(comments.get(i));
				}
			}
			return ok(list);
		}
		case "pileinfo": {
			Pile p = pile(q);
			Station s = p.station;
			JSONArray guns = new JSONArray(), rule = new JSONArray();
			for (int g = 1; g <= p.busy.length; g++) {
				Reservation r = holder(p, g);
				guns.put(new JSONObject().put("gun_num", g).put("state", gunState(p, g))
						.put("isOrder", r != null && me != null && r.userId.equals(me.id)));
			}
			for (int i = 0; i < 4; i++) {
				rule.put(new JSONObject().put("servicetime", s.times[i]).put("price", money(s.prices[i])));
			}
			return ok(new JSONObject().put("sitename", s.name).put("group_adress", s.address).put("pileid", p.id)
					.put("pile_number", p.number).put("deviceType", String.valueOf(p.type))
					.put("deviceTypeDesc", p.type == 2 ? "快充" : "慢充").put("chargingTypeDesc", p.type == 2 ? "直流" : "交流")
					.put("vo", p.vo).put("cu", p.cu).put("state", pileState(p)).put("chargeGunNumList", guns)
					.put("amountRule", rule).put("servicemoney", money(s.serviceMoney)));
		}
		case "reservation": {
			User u = user(me);
			Pile p = pile(q);
			long until;
			try {
				until = format.parse(q.optString("time")).getTime();
			} catch (ParseException e) {
				throw new Refused("预约时间有误");
			}
			if (until <= now) {
				throw new Refused("预约时间已过");
			}
			int gun = 0;
			for (int g = 1; g <= p.busy.length && gun == 0; g++) {
				if (gunState(p, g) == 0) {
					gun = g;
				}
			}
			if (gun == 0) {
				throw new Refused("该电桩暂无空闲的充电枪");
			}
			Reservation r = new Reservation();
			r.id = nextId();
			r.clearId = nextId();
			r.userId = u.id;
			r.pile = p;
			r.gun = gun;
			r.until = until;
			r.time = format.format(until);
			reservations.add(r);
			return ok(record(r, q));
		}
		case "reservationcance": {
			User u = user(me);
			for (Reservation r : reservations) {
				if (r.id.equals(q.optString("record_id")) && r.userId.equals(u.id) && state(r) == 1) {
					r.state = 4;
					return ok("").put("message", "取消预约成功");
				}
			}
			throw new Refused("该预约已失效");
		}
		case "reservationrecord": {
			User u = user(me);
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (int i = reservations.size() - 1; i >= 0; i--) {
				Reservation r = reservations.get(i);
				String state = q.optString("state", "0");
				if (r.userId.equals(u.id) && (state.equals("0") || state.equals("" + state(r)))
						&& onDay(r.time, q.optString("time"))) {
					list.add(record(r, q));
				}
			}
			return page(list, q);
		}
		case "startchanging": {
			User u = user(me);
			Pile p = pile(q);
			int gun = q.optInt("gun_num");
			if (gun < 1 || gun > p.busy.length) {
				throw new Refused("充电枪不存在");
			}
			if (running(u) != null) {
				throw new Refused("您有正在进行的充电");
			}
			int state = gunState(p, gun);
			if (state >= 2) {
				throw new Refused(state == 2 ? "该充电枪正在使用中" : "电桩故障或离线");
			}
			Reservation r = holder(p, gun);
			if (r != null && !r.userId.equals(u.id)) {
				throw new Refused("该充电枪已被他人预约");
			}
			if (r != null) {
				r.state = 2;
			}
			Charge c = new Charge();
			c.id = nextId();
			c.userId = u.id;
			c.pile = p;
			c.gun = gun;
			c.start = now;
			charges.add(c);
			return ok(c.id);
		}
		case "changingcheck": {
			Charge c = charge(q, me);
			double[] b = bill(c);
			long end = c.end == 0 ? now : c.end;
			return ok(new JSONObject().put("state", c.end == 0 ? 1 : 0).put("sitename", c.pile.station.name)
					.put("pileName", c.pile.number).put("energy", money(b[0])).put("pay", money(b[1] + b[2]))
					.put("soc", (int) Math.min(100, START_SOC + b[0] * 100 / BATTERY_KWH)).put("time", (end - c.start) / 1000));
		}
		case "stopchanging": {
			Charge c = charge(q, me);
			if (c.end != 0) {
				throw new Refused("充电已结束");
			}
			settle(c, now, "用户主动停止");
			return ok("").put("message", "充电已停止");
		}
		case "returnconsumer": {
			Charge c = charge(q, me);
			if (c.end == 0) {
				return ok(new JSONObject().put("sitename", ""));
			}
			return ok(new JSONObject().put("sitename", c.pile.station.name).put("siteid", c.pile.station.id)
					.put("pile_number", c.pile.number).put("chargingEndReason", c.reason).put("time", duration(c))
					.put("totalelectricity", round(c.kwh)).put("pay", money(c.elec + c.service))
					.put("balance", money(users.get(c.userId).balance)));
		}
		case "chargerecord": {
			User u = user(me);
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (int i = charges.size() - 1; i >= 0; i--) {
				Charge c = charges.get(i);
				Pile p = c.pile;
				if (c.userId.equals(u.id) && c.end != 0) {
					list.add(new JSONObject().put("sitename", p.station.name).put("pileid", p.id).put("pile_number", p.number)
							.put("gun_num", c.gun).put("deviceName", p.model).put("deviceType", p.type)
							.put("deviceTypeDesc", p.type == 2 ? "快充" : "慢充").put("chargingTypeDesc", p.type == 2 ? "直流" : "交流")
							.put("vo", p.vo).put("cu", p.cu).put("startChargingTime", format.format(c.start))
							.put("endChargingTime", format.format(c.end)).put("time", duration(c))
							.put("totalelectricity", round(c.kwh)).put("serviceMoney", money(c.service))
							.put("totalAmount", money(c.elec + c.service)).put("pay", money(c.elec + c.service)));
				}
			}
			return page(list, q);
		}
		case "weChatPay":
		case "wapAliPay": {
			User u = user(me);
			double fee;
			try {
				fee = Double.parseDouble(q.optString("totalFee"));
			} catch (NumberFormatException e) {
				fee = 0;
			}
			if (!(fee > 0)) {
				throw new Refused("充值金额有误");
			}
			// The recharge order is only recorded and no payment notice ever comes back, so
			// nothing in this server credits the balance; settle only ever debits it.
			String no = nextId();
			boolean weChat = name.equals("weChatPay");
			orders.add(new JSONObject().put("userid", u.id).put("orderid", no).put("type", weChat ? 3 : 2)
					.put("money", money(fee)).put("time", format.format(now)));
			if (!weChat) {
				// This is a bare query string, whereas the order string the Alipay SDK takes also
				// carries app_id, method, biz_content and a sign.
				return ok(new JSONObject().put("sdkParam",
						"out_trade_no=" + no + "&total_amount=" + money(fee) + "&subject=账户充值"));
			}
			// The prepay id and merchant are made up locally and the sign is an MD5 of the fields
			// with no merchant key appended. WeChat Pay app payments instead use a prepay id from
			// WeChat's unified order and sign with the merchant's API key.
			String nonce = UUID.randomUUID().toString().replace("-", ""), stamp = String.valueOf(now / 1000);
			String prepay = "wx" + no, merchant = "stand-in";
			String sign = MD5.encryption("appid=" + Config.APP_ID + "&noncestr=" + nonce + "&package=Sign=WXPay&partnerid="
					+ merchant + "&prepayid=" + prepay + "&timestamp=" + stamp).toUpperCase();
			return ok(new JSONObject().put("appId", Config.APP_ID).put("mchId", merchant).put("pre_pay_id", prepay)
					.put("nonceStr", nonce).put("timestamp", stamp).put("sign", sign));
		}
		case "prepayRecords": {
			User u = user(me);
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (int i = orders.size() - 1; i >= 0; i--) {
				JSONObject o = orders.get(i);
				if (o.getString("userid").equals(u.id) && onDay(o.getString("time"), q.optString("time"))) {
					list.add(o);
				}
			}
			return page(list, q);
		}
		default:
			return null;
		}
	}

	JSONObject ok(Object data) throws JSONException {
		return new JSONObject().put("errcode", 200).put("message", "成功").put("data", data);
	}

	JSONObject error(int code, String message) throws JSONException {
		return new JSONObject().put("errcode", code).put("message", message);
	}

	JSONObject page(List<JSONObject> all, JSONObject q) throws JSONException {
		int size = q.optInt("pagesize", 10), from = Math.min(all.size(), q.optInt("pageindex") * size);
		return ok(new JSONArray(all.subList(from, Math.min(all.size(), from + size)))).put("total", all.size());
	}

	User user(User me) throws Refused {
		if (me == null) {
			throw new Refused("请先登录");
		}
		return me;
	}

	User byPhone(String phone) {
		for (User u : users.values()) {
			if (u.phone.equals(phone)) {
				return u;
			}
		}
		return null;
	}

	Station station(JSONObject q) throws Refused {
		Station s = stations.get(q.optString("siteid"));
		if (s == null) {
			throw new Refused("电站不存在");
		}
		return s;
	}

	Pile pile(JSONObject q) throws Refused {
		Pile p = piles.get(q.optString("pileid"));
		if (p == null) {
			throw new Refused("电桩不存在");
		}
		return p;
	}

	/** a charge is found by its clearid; the pileid the app sends may be stale */
	Charge charge(JSONObject q, User me) throws Refused {
		for (Charge c : charges) {
			if (c.id.equals(q.optString("clearid")) && c.userId.equals(user(me).id)) {
				return c;
			}
		}
		throw new Refused("未找到该充电记录");
	}

	void checkCode(String phone, JSONObject q) throws Refused {
		if (!q.optString("code").equals(codes.get(phone))) {
			throw new Refused("验证码错误");
		}
		codes.remove(phone);
	}

	String nextId() {
		return String.valueOf(++nextId);
	}

	Charge running(User u) {
		for (Charge c : charges) {
			if (c.end == 0 && c.userId.equals(u.id)) {
				return c;
			}
		}
		return null;
	}

	/** the waiting reservation that holds this gun */
	Reservation holder(Pile p, int gun) {
		for (Reservation r : reservations) {
			if (r.pile == p && r.gun == gun && state(r) == 1) {
				return r;
			}
		}
		return null;
	}

	/* 1 waiting, 2 charged, 3 expired, 4 cancelled */
	int state(Reservation r) {
		return r.state == 1 && r.until <= now ? 3 : r.state;
	}

	int gunState(Pile p, int gun) {
		if (p.state != 0) {
			return 3;
		}
		for (Charge c : charges) {
			if (c.end == 0 && c.pile == p && c.gun == gun) {
				return 2;
			}
		}
		return p.busy[gun - 1] ? 2 : holder(p, gun) != null ? 1 : 0;
	}

	int pileState(Pile p) {
		for (int g = 1; g <= p.busy.length && p.state == 0; g++) {
			if (gunState(p, g) == 0) {
				return 0;
			}
		}
		return p.state != 0 ? p.state : 1;
	}

	JSONObject item(Station s, User me, JSONObject q) throws JSONException {
		int[] n = new int[4];
		for (Pile p : s.piles) {
			int k = p.type == 2 ? 0 : 2;
			n[k]++;
			n[k + 1] += pileState(p) == 0 ? 1 : 0;
		}
		return new JSONObject().put("siteid", s.id).put("sitename", s.name).put("address", s.address).put("phone", s.phone)
				.put("lat", s.lat).put("lng", s.lng).put("distance", round(km(s, q))).put("free", n[1] + n[3])
				.put("kPileNum", n[0]).put("kFreeNum", n[1]).put("mPileNum", n[2]).put("mFreeNum", n[3])
				.put("isstore", me != null && me.collect.contains(s.id));
	}

	JSONObject record(Reservation r, JSONObject q) throws JSONException {
		Station s = r.pile.station;
		return new JSONObject().put("recordid", r.id).put("clearId", r.clearId).put("pileid", r.pile.id)
				.put("pile_number", r.pile.number).put("gun_num", r.gun).put("sitename", s.name).put("address", s.address)
				.put("lat", s.lat).put("lng", s.lng).put("distance", round(km(s, q))).put("time", r.time)
				.put("state", state(r)).put("orderAmount", money(s.bookingFee));
	}

	/** great-circle distance from the request's lat/lng */
	double km(Station s, JSONObject q) {
		double la1 = Math.toRadians(q.optDouble("lat", 0)), la2 = Math.toRadians(s.lat);
		double dla = la2 - la1, dlo = Math.toRadians(s.lng - q.optDouble("lng", 0));
		double a = Math.pow(Math.sin(dla / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dlo / 2), 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	boolean onDay(String time, String day) {
		return time.replace("-", "").startsWith(day.replace("-", ""));
	}

	/** the moment the car's battery is full at the pile's power */
	long fullAt(Charge c) {
		double kw = c.pile.vo * c.pile.cu / 1000.0;
		return c.start + (long) (BATTERY_KWH * (100 - START_SOC) / 100 / kw * 3600000);
	}

	/** energy, electricity money and service money of a charge: settled, or up to now while it runs */
	double[] bill(Charge c) {
		if (c.end != 0) {
			return new double[] { c.kwh, c.elec, c.service };
		}
		return bill(c, now);
	}

	/**
	 * Energy is the pile's rated power vo×cu/1000 kW held for the whole time, with no metered
	 * reading. For example, 380 V × 100 A gives 38 kW, so 30 minutes give 19 kWh, priced by
	 * whichever of the four periods each stretch of time falls in.
	 */
	double[] bill(Charge c, long end) {
		Station s = c.pile.station;
		double kw = c.pile.vo * c.pile.cu / 1000.0, kwh = 0, elec = 0;
		Calendar cal = Calendar.getInstance();
		for (long t = c.start; t < end;) {
			cal.setTimeInMillis(t);
			int minute = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE), i = 3;
			while (i > 0 && minutes(s.times[i]) > minute) {
				i--;
			}
			int next = i == 3 ? 24 * 60 : minutes(s.times[i + 1]);
			long boundary = t + (next - minute) * 60000L - cal.get(Calendar.SECOND) * 1000L - cal.get(Calendar.MILLISECOND);
			long segment = Math.min(boundary, end) - t;
			double e = kw * segment / 3600000.0;
			kwh += e;
			elec += e * s.prices[i];
			t += segment;
		}
		return new double[] { round(kwh), round(elec), round(kwh * s.serviceMoney) };
	}

	int minutes(String hhmm) {
		return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3, 5));
	}

	/** ends the charge: the record is kept, the balance debited and the gun freed */
	void settle(Charge c, long end, String reason) {
		double[] b = bill(c, end);
		c.kwh = b[0];
		c.elec = b[1];
		c.service = b[2];
		c.end = end;
		c.reason = reason;
		User u = users.get(c.userId);
		u.balance = round(u.balance - b[1] - b[2]);
	}

	String duration(Charge c) {
		long s = (c.end - c.start) / 1000;
		return String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
	}

	static double round(double x) {
		return BigDecimal.valueOf(x).setScale(2, RoundingMode.HALF_UP).doubleValue();
	}

	static String money(double x) {
		return BigDecimal.valueOf(x).setScale(2, RoundingMode.HALF_UP).toPlainString();
	}
}
