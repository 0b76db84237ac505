/*
 * Stand-in for the shop's web server: answers the JSON calls the app makes; keeps everything in
 * memory; sends no SMS, logs each code.
 * It also answers WeChat's token address (/sns/oauth2/access_token), as a stand-in for that sign-in
 * service; the test playing the WeChat app gets its auth codes from wxCode.
 * Data files (addresses.txt, img.png) are read from the folder named by the system property
 * shopserver.dir, default stubs/shopserver (the project root is the working folder).
 */
package shopserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Answers the app's HTTP calls on the loopback address from in-memory maps: handle merges query
 * and form-body parameters, logs them with password-, code-, token- and secret-like values masked,
 * then routes /img/, the /admin/ paths and WeChat's token path itself, and leaves the c and act
 * pairs on /index.php and /app.php to api. The /admin/ paths let a test change the start-up
 * config, the newest version and a session's cart count. Each sign-in goes through loggedIn, which
 * keeps one uid per account and maps a fresh logintoken cookie to it in sessions. The constructor
 * reads both data files, so it throws when either one is missing.
 */
public class ShopServer {

	private static final String WX_APPID = "wx_stub_appid";
	private static final String WX_SECRET = "wx_stub_secret";

	public final Map<String, String> startConfig = new ConcurrentHashMap<>();
	public final Map<String, String> codes = new ConcurrentHashMap<>();     // 手机号 -> 最近的验证码
	public final Map<String, String> passwords = new ConcurrentHashMap<>(); // 账号(手机号) -> 密码
	public final Map<String, String> pushIds = new ConcurrentHashMap<>();   // uid -> 个推ID
	public final Map<String, Integer> carts = new ConcurrentHashMap<>();    // logintoken（未登录为空） -> 购物车商品数
	public volatile int newestVersion = 1;
	public volatile String downloadUrl;

	private final Map<String, String> uids = new ConcurrentHashMap<>();     // 账号 -> uid
	private final Map<String, String> sessions = new ConcurrentHashMap<>(); // logintoken -> uid
	private final Map<String, String> wxCodes = new ConcurrentHashMap<>();   // 微信授权码 -> 微信用户
	private final Map<String, String> wxOpenids = new ConcurrentHashMap<>(); // 微信用户 -> openid
	private final AtomicInteger nextUid = new AtomicInteger(10001);
	private final SecureRandom random = new SecureRandom();
	private final HttpServer server;
	private final List<String[]> addresses = new ArrayList<>();
	private final byte[] png;

	public ShopServer(int port) throws IOException {
		Path dir = Path.of(System.getProperty("shopserver.dir", "stubs/shopserver"));
		for (String line : Files.readAllLines(dir.resolve("addresses.txt"), StandardCharsets.UTF_8)) {
			String[] f = line.split("\\|");
			if (f.length == 4) {
				addresses.add(f);
			}
		}
		png = Files.readAllBytes(dir.resolve("img.png"));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		downloadUrl = baseUrl() + "/download/ntmgy.apk";
		startConfig.put("img_prefix", baseUrl() + "/img/");
		startConfig.put("android_openpage", "start.png");
		startConfig.put("app_animation", "slide1.png,slide2.png,slide3.png");
		startConfig.put("android_advert", "advert.png");
		startConfig.put("open_appadvert", "1");
		startConfig.put("open_animation", "0");
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** 微信客户端为用户发的授权码：只能换一次 access_token */
	public String wxCode(String user) {
		String code = token();
		wxCodes.put(code, user);
		return code;
	}

	public static void main(String[] args) throws IOException {
		ShopServer s = new ShopServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		s.start();
		System.out.println(s.baseUrl());
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> p = new LinkedHashMap<>();
			parse(ex.getRequestURI().getRawQuery(), p);
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			parse(body, p);
			StringBuilder log = new StringBuilder(ex.getRequestMethod() + " " + path);
			String sep = "?";
			for (Map.Entry<String, String> e : p.entrySet()) {
				boolean secret = e.getKey().matches("(?i).*(password|pwd|code|token|secret).*");
				log.append(sep).append(e.getKey()).append('=').append(secret ? "******" : e.getValue());
				sep = "&";
			}
			System.out.println(log);

			if (path.startsWith("/img/")) {
				send(ex, "image/png", png);
			} else if (path.equals("/admin/startconfig")) {
				startConfig.putAll(p);
				json(ex, new TreeMap<>(startConfig), null);
			} else if (path.equals("/admin/version")) {
				if (p.containsKey("version")) {
					newestVersion = Integer.parseInt(p.get("version"));
				}
				if (p.containsKey("downurl")) {
					downloadUrl = p.get("downurl");
				}
				json(ex, ok(map("version", newestVersion, "downurl", downloadUrl)), null);
			} else if (path.equals("/admin/cart")) {
				carts.put(p.getOrDefault("logintoken", ""), Integer.parseInt(p.getOrDefault("goods", "0")));
				json(ex, new TreeMap<>(carts), null);
			} else if (path.equals("/sns/oauth2/access_token")) {
				wxToken(ex, p);
			} else {
				api(ex, path, p);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, "text/plain; charset=utf-8", 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private void api(HttpExchange ex, String path, Map<String, String> p) throws IOException {
		String phone = p.getOrDefault("phone", "");
		String act = (path.equals("/index.php") || path.equals("/app.php")) ? p.get("c") + "&" + p.get("act") : "";
		switch (act) {
		case "appclient&apprelevantimg": {
			List<Object> slides = new ArrayList<>();
			for (String name : startConfig.getOrDefault("app_animation", "").split(",")) {
				if (!name.isEmpty()) {
					slides.add(map("animation", name));
				}
			}
			String advert = startConfig.getOrDefault("android_advert", "");
			json(ex, ok(map("img_prefix", startConfig.get("img_prefix"),
					"android_openpage", startConfig.get("android_openpage"),
					"app_animation", slides,
					"android_advert", advert.isEmpty() ? null : advert,
					"open_appadvert", startConfig.get("open_appadvert"),
					"open_animation", startConfig.get("open_animation"))), null);
			return;
		}
		case "appclient&getdataCfg":
			json(ex, ok(map("defaultcity", "云溪市", "logo", baseUrl() + "/img/logo.png")), null);
			return;
		case "appclient&appupdate":
			json(ex, ok(map("version", newestVersion, "downurl", downloadUrl)), null);
			return;
		case "site&apploginlist":
			json(ex, ok(map("login", map(
					"wxdata", map("apiid", WX_APPID, "app_secret", WX_SECRET),
					"qqdata", map("apiid", "qq_stub_appid", "app_secret", "qq_stub_secret")))), null);
			return;
		case "login&ajaxuser":
			if ("1".equals(p.get("logintype"))) {
				if (!codeMatches(phone, p.get("randompwd"))) {
					json(ex, fail("验证码错误"), null);
					return;
				}
				codes.remove(phone);
				loggedIn(ex, "member_login", phone);
			} else {
				String name = p.getOrDefault("username", "");
				String pwd = passwords.get(name);
				if (pwd == null || !pwd.equals(p.get("password"))) {
					json(ex, fail("账号或密码错误"), null);
					return;
				}
				loggedIn(ex, "member_login", name);
			}
			return;
		case "site&applogin": {
			String openid = p.getOrDefault("openid", "");
			if (openid.isEmpty() || openid.equals("null")) {
				json(ex, fail("登录失败"), null);
				return;
			}
			loggedIn(ex, "member_login", p.get("logintype") + ":" + openid);
			return;
		}
		case "login&sendfastlogin":
			sendCode(ex, phone, null);
			return;
		case "login&regsend":
			sendCode(ex, phone, passwords.containsKey(phone) ? "该手机号已注册" : null);
			return;
		case "login&forgetpwdsend":
			sendCode(ex, phone, passwords.containsKey(phone) ? null : "该手机号未注册");
			return;
		case "login&ajaxreg":
		case "login&forgetpwd": {
			boolean reg = act.equals("login&ajaxreg");
			String pwd = p.getOrDefault("password", "");
			String error = reg && passwords.containsKey(phone) ? "该手机号已注册"
					: !reg && !passwords.containsKey(phone) ? "该手机号未注册"
					: !codeMatches(phone, p.get("phonecode")) ? "验证码错误"
					: pwd.isEmpty() ? "请输入密码"
					: !pwd.equals(p.get("repassword")) ? "两次输入的密码不一致" : null;
			if (error != null) {
				json(ex, fail(error), null);
				return;
			}
			codes.remove(phone);
			passwords.put(phone, pwd);
			if (reg) {
				loggedIn(ex, "member_reg", phone);
			} else {
				json(ex, ok("修改成功"), null);
			}
			return;
		}
		case "login&reggtui": {
			String uid = p.getOrDefault("uid", "");
			String pushId = p.getOrDefault("userid", "");
			if (uid.isEmpty() || pushId.isEmpty()) {
				json(ex, fail("参数错误"), null);
				return;
			}
			pushIds.put(uid, pushId);
			json(ex, ok("ok"), null);
			return;
		}
		case "waimai&getbdaddlist": {
			String key = p.getOrDefault("searchval", "");
			List<Object> list = new ArrayList<>();
			for (String[] a : addresses) {
				if (a[0].contains(key) || a[1].contains(key)) {
					list.add(map("datacontent", a[0], "dataaddress", a[1], "lat", a[2], "lng", a[3], "shopnums", "0"));
				}
			}
			json(ex, ok(map("waimai_addlist", list)), null);
			return;
		}
		case "market&ajaxshowmarketcart":
			// 调用方在 "1" 时显示“编辑”按钮，"0" 时隐藏：本会话的购物车有商品时回 "1"
			json(ex, ok(map("is_cart_empty", carts.getOrDefault(cookie(ex, "logintoken"), 0) > 0 ? "1" : "0")), null);
			return;
		default:
			String uid = sessions.get(cookie(ex, "logintoken"));
			String page = "<html><body>页面: c=" + p.get("c") + "&act=" + p.get("act")
					+ (uid == null ? "" : " 用户: " + uid) + "</body></html>";
			send(ex, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** 微信的换取access_token接口：appid、secret 是 apploginlist 给出的，code 由 wxCode 发出且未换过 */
	private void wxToken(HttpExchange ex, Map<String, String> p) throws IOException {
		// grant_type is never read here, while WeChat's own token service also requires
		// grant_type=authorization_code.
		if (!WX_APPID.equals(p.get("appid"))) {
			json(ex, map("errcode", 40013, "errmsg", "invalid appid"), null);
			return;
		}
		if (!WX_SECRET.equals(p.get("secret"))) {
			json(ex, map("errcode", 40125, "errmsg", "invalid appsecret"), null);
			return;
		}
		String user = wxCodes.remove(p.getOrDefault("code", ""));
		if (user == null) {
			json(ex, map("errcode", 40029, "errmsg", "invalid code"), null);
			return;
		}
		json(ex, map("access_token", token(), "expires_in", 7200, "refresh_token", token(),
				"openid", wxOpenids.computeIfAbsent(user, u -> "o" + token()), "scope", "snsapi_userinfo"), null);
	}

	private String token() {
		return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
	}

	private boolean codeMatches(String phone, String code) {
		String made = codes.get(phone);
		return made != null && made.equals(code);
	}

	private void sendCode(HttpExchange ex, String phone, String error) throws IOException {
		if (phone.isEmpty()) {
			error = "手机号码为空";
		}
		if (error != null) {
			json(ex, fail(error), null);
			return;
		}
		String code = String.format("%06d", random.nextInt(1000000));
		codes.put(phone, code);
		System.out.println("短信验证码 " + phone + ": " + code);
		json(ex, ok("验证码已发送"), null);
	}

	/** 登录成功：发会话cookie，回 {"error":false,"msg":{<key>:{"uid":..,"username":..}}} */
	private void loggedIn(HttpExchange ex, String key, String account) throws IOException {
		String uid = uids.computeIfAbsent(account, a -> String.valueOf(nextUid.getAndIncrement()));
		String token = token();
		sessions.put(token, uid);
		json(ex, ok(map(key, map("uid", uid, "username", account))), "logintoken=" + token + "; Path=/");
	}

	private static String cookie(HttpExchange ex, String name) {
		for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			for (String c : header.split(";")) {
				String[] kv = c.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals(name)) {
					return kv[1];
				}
			}
		}
		return "";
	}

	private static void parse(String query, Map<String, String> into) {
		if (query == null || query.isEmpty()) {
			return;
		}
		for (String pair : query.split("&")) {
			String[] kv = pair.split("=", 2);
			into.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	private static Map<String, Object> ok(Object msg) {
		return map("error", false, "msg", msg);
	}

	private static Map<String, Object> fail(String msg) {
		return map("error", true, "msg", msg);
	}

	private void json(HttpExchange ex, Object value, String setCookie) throws IOException {
		if (setCookie != null) {
			ex.getResponseHeaders().add("Set-Cookie", setCookie);
		}
		StringBuilder sb = new StringBuilder();
		write(sb, value);
		send(ex, "application/json; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void write(StringBuilder sb, Object v) {
		if (v instanceof Map) {
			String sep = "{";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				sb.append(sep);
				write(sb, e.getKey());
				sb.append(':');
				write(sb, e.getValue());
				sep = ",";
			}
			sb.append(sep.equals("{") ? "{}" : "}");
		} else if (v instanceof List) {
			String sep = "[";
			for (Object o : (List<?>) v) {
				sb.append(sep);
				write(sb, o);
				sep = ",";
			}
			sb.append(sep.equals("[") ? "[]" : "]");
		} else if (v instanceof String) {
			sb.append('"');
			for (char c : ((String) v).toCharArray()) {
				switch (c) {
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default:
					if (c < 0x20 || c == 0x2028 || c == 0x2029) {
						sb.append(String.format("\\u%04x", (int) c));
					} else {
						sb.append(c);
					}
				}
			}
			sb.append('"');
		} else {
			sb.append(v); // 数字、布尔、null
		}
	}

	private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
		send(ex, type, 200, body);
	}

	private static void send(HttpExchange ex, String type, int status, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
