/*
 * Stand-in for the app's backend server (the real one cannot be had), for tests and tries.
 * It serves every endpoint that com.dorvanor.android.service.ServiceProvider calls, with the
 * envelope {"status":{"code":0,"msg":"成功"},"data":...}, from state kept in memory that starts
 * from data.json (system property "apiserver.data", default stubs/api-server/data.json).
 * The SMS gateway is stood in for too: issued codes are printed on the console and kept.
 * Images arrive as Base64 text ("&&"-joined), are kept in memory and served at /images/<n>.jpg|png.
 */
package apiserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.ToNumberPolicy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ApiServer {

	private static final int PAGE_SIZE = 10;
	private static final String NOT_FOUND = "接口不存在";

	private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	private final Gson mapGson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
	private final Random random = new Random();
	private HttpServer server;
	private ExecutorService executor;

	// State. Entities are JSON objects in their stored form; views for the app are built from them.
	private JsonArray cities;
	private final List<JsonObject> communities = new ArrayList<JsonObject>();
	private final List<JsonObject> users = new ArrayList<JsonObject>();
	private final List<JsonObject> offices = new ArrayList<JsonObject>();
	private final List<JsonObject> posts = new ArrayList<JsonObject>();
	private final List<JsonObject> messages = new ArrayList<JsonObject>();
	private final List<JsonObject> demands = new ArrayList<JsonObject>();
	private final List<byte[]> images = new ArrayList<byte[]>();
	private final Map<String, Long> tokens = new HashMap<String, Long>();
	private final Map<String, String> smsCodes = new HashMap<String, String>();
	private long nextUserId, nextOfficeId, nextPostId, nextReplyId = 1, nextMessageId = 1, nextDemandId = 1;

	/** A business failure: answered with HTTP 200, a non-zero code and msg. */
	static class ApiError extends RuntimeException {
		private static final long serialVersionUID = 1L;

		ApiError(String msg) {
			super(msg);
		}
	}

	public static void main(String[] args) throws IOException {
		ApiServer s = start(Integer.parseInt(args[0]));
		System.out.println("ApiServer listening on " + s.baseUrl());
	}

	/** Loads the data file and starts listening on 127.0.0.1:port (0 = a free port). */
	public static ApiServer start(int port) throws IOException {
		ApiServer s = new ApiServer();
		s.load(System.getProperty("apiserver.data", "stubs/api-server/data.json"));
		s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.executor = Executors.newCachedThreadPool();
		s.server.setExecutor(s.executor);
		final ApiServer self = s;
		s.server.createContext("/", ex -> self.handle(ex));
		s.server.start();
		return s;
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	// ---- read access for tests (copies) ----

	public synchronized String lastSmsCode(String phone) {
		return smsCodes.get(phone);
	}

	/** The account registered with this phone (its login name), or null. */
	public synchronized Map<String, Object> userByPhone(String phone) {
		JsonObject u = userByName(phone);
		return u == null ? null : toMap(u);
	}

	public synchronized List<Map<String, Object>> communities() {
		return toMaps(communities);
	}

	public synchronized List<Map<String, Object>> posts() {
		return toMaps(posts);
	}

	public synchronized List<Map<String, Object>> offices() {
		return toMaps(offices);
	}

	/** All messages; "userId" is the receiver. */
	public synchronized List<Map<String, Object>> messages() {
		return toMaps(messages);
	}

	public synchronized List<Map<String, Object>> demands() {
		return toMaps(demands);
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> toMap(JsonObject o) {
		return mapGson.fromJson(o, Map.class);
	}

	private List<Map<String, Object>> toMaps(List<JsonObject> list) {
		List<Map<String, Object>> r = new ArrayList<Map<String, Object>>();
		for (JsonObject o : list) {
			r.add(toMap(o));
		}
		return r;
	}

	// ---- loading ----

	private void load(String path) throws IOException {
		JsonObject root;
		try (Reader r = new InputStreamReader(Files.newInputStream(Paths.get(path)), StandardCharsets.UTF_8)) {
			root = JsonParser.parseReader(r).getAsJsonObject();
		}
		cities = root.getAsJsonArray("cities");
		long now = System.currentTimeMillis();
		for (JsonElement e : arr(root, "communities")) {
			communities.add(e.getAsJsonObject());
		}
		for (JsonElement e : arr(root, "users")) {
			JsonObject u = newUser(s(e.getAsJsonObject(), "username"), "", now);
			for (Map.Entry<String, JsonElement> f : e.getAsJsonObject().entrySet()) {
				u.add(f.getKey(), f.getValue());
			}
			users.add(u);
		}
		for (JsonElement e : arr(root, "offices")) {
			JsonObject o = e.getAsJsonObject();
			preset(o, "applicants", new JsonArray());
			preset(o, "createTime", new JsonPrimitive(now));
			offices.add(o);
		}
		for (JsonElement e : arr(root, "posts")) {
			JsonObject p = e.getAsJsonObject();
			preset(p, "createTime", new JsonPrimitive(now));
			preset(p, "images", new JsonArray());
			preset(p, "praises", new JsonArray());
			preset(p, "replies", new JsonArray());
			posts.add(p);
		}
		nextUserId = maxId(users) + 1;
		nextOfficeId = maxId(offices) + 1;
		nextPostId = maxId(posts) + 1;
	}

	private static void preset(JsonObject o, String k, JsonElement value) {
		if (!o.has(k)) {
			o.add(k, value);
		}
	}

	private static JsonArray arr(JsonObject o, String k) {
		return o.has(k) ? o.getAsJsonArray(k) : new JsonArray();
	}

	private static long maxId(List<JsonObject> list) {
		long m = 0;
		for (JsonObject o : list) {
			m = Math.max(m, n(o, "id"));
		}
		return m;
	}

	private JsonObject newUser(String username, String password, long now) {
		JsonObject u = new JsonObject();
		u.addProperty("id", nextUserId);
		u.addProperty("username", username);
		u.addProperty("password", password);
		for (String k : new String[] {"realName", "email", "qq", "headPicture", "introduction", "company",
				"position", "interestField", "interestCareer", "wechatId"}) {
			u.addProperty(k, "");
		}
		u.addProperty("phone", username);
		u.addProperty("birthday", 0);
		u.addProperty("city", 0);
		u.addProperty("sex", false);
		u.addProperty("communityId", 0);
		u.addProperty("joinTime", 0);
		u.addProperty("createTime", now);
		u.add("careerInfo", new JsonArray());
		u.add("educationInfo", new JsonArray());
		return u;
	}

	// ---- JSON helpers ----

	private static String s(JsonObject o, String k) {
		JsonElement e = o == null ? null : o.get(k);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	private static long n(JsonObject o, String k) {
		JsonElement e = o == null ? null : o.get(k);
		return e == null || e.isJsonNull() || e.getAsString().isEmpty() ? 0 : e.getAsLong();
	}

	private static double d(JsonObject o, String k) {
		JsonElement e = o.get(k);
		return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
	}

	private static boolean has(JsonObject o, String k) {
		return o.has(k) && !o.get(k).isJsonNull();
	}

	private static boolean contains(JsonArray a, long v) {
		for (JsonElement e : a) {
			if (e.getAsLong() == v) {
				return true;
			}
		}
		return false;
	}

	private static void removeValue(JsonArray a, long v) {
		for (int i = a.size() - 1; i >= 0; i--) {
			if (a.get(i).getAsLong() == v) {
				a.remove(i);
			}
		}
	}

	private static JsonObject byId(List<JsonObject> list, long id) {
		for (JsonObject o : list) {
			if (n(o, "id") == id) {
				return o;
			}
		}
		return null;
	}

	private static JsonObject wrapData(JsonElement inner) {
		JsonObject o = new JsonObject();
		o.add("data", inner);
		return o;
	}

	/** Page p (0-based, 10 a page) of the list. */
	private static JsonArray page(List<? extends JsonElement> all, JsonObject p) {
		int from = (int) n(p, "page") * PAGE_SIZE;
		JsonArray r = new JsonArray();
		for (int i = Math.max(from, 0); i < all.size() && i < from + PAGE_SIZE; i++) {
			r.add(all.get(i));
		}
		return r;
	}

	private static List<JsonObject> newestFirst(List<JsonObject> list) {
		List<JsonObject> r = new ArrayList<JsonObject>(list);
		Collections.sort(r, new Comparator<JsonObject>() {
			@Override
			public int compare(JsonObject a, JsonObject b) {
				return Long.compare(n(b, "id"), n(a, "id"));
			}
		});
		return r;
	}

	private static boolean like(String text, String word) {
		return text.toLowerCase().contains(word.toLowerCase());
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		int httpStatus = 200;
		String type = "application/json; charset=UTF-8";
		byte[] out;
		try {
			String path = ex.getRequestURI().getPath();
			if (path.length() > 1 && path.endsWith("/")) {
				path = path.substring(0, path.length() - 1);
			}
			String method = ex.getRequestMethod();
			String token = ex.getRequestHeaders().getFirst("token");
			if (method.equals("GET") && path.startsWith("/images/")) {
				byte[] img = image(path.substring(8));
				if (img == null) {
					httpStatus = 404;
					out = new byte[0];
				} else {
					type = isPng(img) ? "image/png" : "image/jpeg";
					out = img;
				}
			} else if (method.equals("GET") && path.startsWith("/share/dynamic/")) {
				type = "text/html; charset=UTF-8";
				out = sharePage(path.substring(15)).getBytes(StandardCharsets.UTF_8);
			} else {
				JsonObject env = new JsonObject();
				JsonObject status = new JsonObject();
				JsonElement data = null;
				try {
					JsonObject p = params(ex);
					synchronized (this) {
						data = route(method + " " + path, p, token);
						if (data == null) {
							int i = path.lastIndexOf('/');
							p.addProperty("$seg", URLDecoder.decode(path.substring(i + 1), "UTF-8"));
							data = route(method + " " + path.substring(0, i) + "/{}", p, token);
						}
					}
					if (data == null) {
						httpStatus = 404;
						status.addProperty("code", 404);
						status.addProperty("msg", NOT_FOUND);
					} else {
						status.addProperty("code", 0);
						status.addProperty("msg", "成功");
					}
				} catch (ApiError e) {
					status.addProperty("code", 1);
					status.addProperty("msg", e.getMessage());
				} catch (NumberFormatException | IllegalStateException | UnsupportedOperationException e) {
					status.addProperty("code", 2);
					status.addProperty("msg", "参数错误");
				}
				env.add("status", status);
				env.add("data", data);
				out = gson.toJson(env).getBytes(StandardCharsets.UTF_8);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			httpStatus = 500;
			out = "{\"status\":{\"code\":500,\"msg\":\"服务器内部错误\"}}".getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(httpStatus, out.length == 0 ? -1 : out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	/** JSON body fields, overlaid by query parameters (URL-decoded UTF-8). */
	private static JsonObject params(HttpExchange ex) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try (InputStream in = ex.getRequestBody()) {
			byte[] b = new byte[8192];
			int k;
			while ((k = in.read(b)) > 0) {
				buf.write(b, 0, k);
			}
		}
		String body = new String(buf.toByteArray(), StandardCharsets.UTF_8).trim();
		JsonObject p = new JsonObject();
		if (body.startsWith("{")) {
			try {
				p = JsonParser.parseString(body).getAsJsonObject();
			} catch (RuntimeException e) {
				throw new ApiError("请求格式错误");
			}
		}
		String q = ex.getRequestURI().getRawQuery();
		if (q != null) {
			for (String pair : q.split("&")) {
				if (pair.isEmpty()) {
					continue;
				}
				int i = pair.indexOf('=');
				String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8");
				p.addProperty(k, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
			}
		}
		return p;
	}

	/** Answers the endpoint's data, or null when the method and path name no endpoint. */
	private JsonElement route(String key, JsonObject p, String token) {
		switch (key) {
			// accounts
			case "POST /SMS/issued/{}": return issueSms(p.get("$seg").getAsString());
			case "POST /SMS/validateCode": checkCode(s(p, "phone"), s(p, "code")); return new JsonObject();
			case "POST /user/regist": return register(p);
			case "POST /user/login":
			case "POST /user/loginwithregistrationid": return login(p);
			case "POST /SMS/findPassword": return findPassword(p);
			case "GET /user/validatePhone/{}":
				if (userByName(p.get("$seg").getAsString()) != null) throw new ApiError("该手机号已注册");
				return new JsonObject();
			case "GET /user/validateUsername":
				if (userByName(s(p, "username")) == null) throw new ApiError("用户不存在");
				return new JsonObject();
			// profile
			case "GET /user/userInfo": return wrapData(userView(me(token)));
			case "PUT /user/userInfo": updateUser(me(token), p); return new JsonObject();
			case "GET /user/userPage": return userPage(p);
			case "POST /user/job": addEntry(me(token), "careerInfo", p); return new JsonObject();
			case "PUT /user/job": modifyEntry(me(token), "careerInfo", p); return new JsonObject();
			case "DELETE /user/job": deleteEntry(me(token), "careerInfo", s(p, "uuid")); return new JsonObject();
			case "POST /user/education": addEntry(me(token), "educationInfo", p); return new JsonObject();
			case "PUT /user/education": modifyEntry(me(token), "educationInfo", p); return new JsonObject();
			case "DELETE /user/education": deleteEntry(me(token), "educationInfo", s(p, "uuid")); return new JsonObject();
			case "GET /place/cities": {
				JsonObject o = new JsonObject();
				o.add("cities", cities.deepCopy());
				return o;
			}
			// communities
			case "GET /community/join": return joined(me(token));
			case "POST /community/join": join(me(token), n(p, "communityId")); return new JsonObject();
			case "GET /community/all": return wrapData(communityList(communities, p));
			case "GET /community/names": return names(s(p, "name"));
			case "GET /community/recommend": return wrapData(recommend(p));
			case "GET /community/{}": return wrapData(communityDetail(community(Long.parseLong(p.get("$seg").getAsString())), user(token)));
			case "GET /query/community": return wrapData(queryCommunity(p));
			case "GET /query/person": return wrapData(queryPerson(p));
			// posts
			case "POST /community/dynamic": publishPost(me(token), p); return new JsonObject();
			case "GET /community/recommendDynamics":
			case "GET /community/allDynamics": return wrapData(postList(null, p, user(token)));
			case "GET /community/dynamics": return wrapData(postList(n(p, "community"), p, user(token)));
			case "GET /community/myCommunityDynamics": {
				JsonObject u = me(token);
				return wrapData(n(u, "communityId") == 0 ? new JsonArray() : postList(n(u, "communityId"), p, u));
			}
			case "GET /community/dynamic/{}": return wrapData(postView(post(Long.parseLong(p.get("$seg").getAsString())), user(token)));
			case "DELETE /community/dynamic": deletePost(me(token), n(p, "dynamic")); return new JsonObject();
			case "POST /community/dynamics/praise/{}": praise(me(token), Long.parseLong(p.get("$seg").getAsString()), true); return new JsonObject();
			case "DELETE /community/dynamics/praise/{}": praise(me(token), Long.parseLong(p.get("$seg").getAsString()), false); return new JsonObject();
			case "POST /community/dynamic/reply": reply(me(token), p); return new JsonObject();
			case "DELETE /community/dynamic/reply": deleteReply(me(token), n(p, "reply")); return new JsonObject();
			// offices
			case "POST /community/offices": return wrapData(publishOffices(me(token), p));
			case "PUT /community/office": updateOffice(me(token), p); return new JsonObject();
			case "DELETE /community/office": deleteOffice(me(token), n(p, "id")); return new JsonObject();
			case "GET /community/office": return wrapData(officeView(office(n(p, "id")), user(token)));
			case "GET /community/offices/query": return wrapData(queryOffices(p, user(token)));
			case "GET /community/myOffice": return wrapData(myOffices(me(token), p));
			case "POST /community/offices/apply": apply(me(token), n(p, "office"), true); return new JsonObject();
			case "POST /community/offices/deleteApply": apply(me(token), n(p, "office"), false); return new JsonObject();
			case "POST /community/offices/demand": demand(me(token), p); return new JsonObject();
			// messages
			case "GET /message/sysMessage": return wrapData(messageList(me(token), false, p));
			case "GET /message/replyMessage": return wrapData(messageList(me(token), true, p));
			case "GET /message/replyMessage/replySet": return wrapData(replySet(me(token)));
			case "POST /message/hasRead": myMessage(me(token), n(p, "id")).addProperty("hasRead", true); return new JsonObject();
			case "POST /message/sysMessageDelete": messages.remove(myMessage(me(token), n(p, "id"))); return new JsonObject();
			default: return null;
		}
	}

	// ---- users and accounts ----

	private JsonObject userByName(String username) {
		for (JsonObject u : users) {
			if (s(u, "username").equals(username)) {
				return u;
			}
		}
		return null;
	}

	/** The token's user, or null. */
	private JsonObject user(String token) {
		Long id = token == null ? null : tokens.get(token);
		return id == null ? null : byId(users, id);
	}

	private JsonObject me(String token) {
		JsonObject u = user(token);
		if (u == null) {
			throw new ApiError("请先登录");
		}
		return u;
	}

	private JsonElement issueSms(String phone) {
		String code = String.format("%06d", random.nextInt(1000000));
		smsCodes.put(phone, code);
		System.out.println("SMS to " + phone + ": " + code);
		return new JsonObject();
	}

	private void checkCode(String phone, String code) {
		if (code.isEmpty() || !code.equals(smsCodes.get(phone))) {
			throw new ApiError("验证码错误");
		}
	}

	private JsonObject session(JsonObject u) {
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, n(u, "id"));
		JsonObject o = new JsonObject();
		o.addProperty("userId", n(u, "id"));
		o.addProperty("token", token);
		return o;
	}

	private JsonElement register(JsonObject p) {
		String phone = s(p, "phone");
		if (phone.isEmpty() || s(p, "password").isEmpty()) {
			throw new ApiError("请输入手机号和密码");
		}
		if (userByName(phone) != null) {
			throw new ApiError("该手机号已注册");
		}
		checkCode(phone, s(p, "code"));
		smsCodes.remove(phone);
		JsonObject u = newUser(phone, s(p, "password"), System.currentTimeMillis());
		nextUserId++;
		if (has(p, "registratonId")) {
			u.addProperty("registrationId", s(p, "registratonId"));
		}
		users.add(u);
		return session(u);
	}

	private JsonElement login(JsonObject p) {
		JsonObject u = userByName(s(p, "username"));
		if (u == null) {
			throw new ApiError("用户不存在");
		}
		if (!s(u, "password").equals(s(p, "password"))) {
			throw new ApiError("密码错误");
		}
		if (has(p, "registratonId")) {
			u.addProperty("registrationId", s(p, "registratonId"));
		}
		return session(u);
	}

	private JsonElement findPassword(JsonObject p) {
		JsonObject u = userByName(s(p, "phone"));
		if (u == null) {
			throw new ApiError("用户不存在");
		}
		checkCode(s(p, "phone"), s(p, "code"));
		if (s(p, "password").isEmpty()) {
			throw new ApiError("请输入密码");
		}
		smsCodes.remove(s(p, "phone"));
		u.addProperty("password", s(p, "password"));
		return new JsonObject();
	}

	/** The User object the app parses: career/education entries as a string "[[entry,...]]". */
	private JsonObject userView(JsonObject u) {
		JsonObject o = u.deepCopy();
		o.remove("password");
		o.remove("registrationId");
		o.addProperty("careerInfo", "[" + gson.toJson(u.get("careerInfo")) + "]");
		o.addProperty("educationInfo", "[" + gson.toJson(u.get("educationInfo")) + "]");
		JsonObject c = byId(communities, n(u, "communityId"));
		o.addProperty("communityName", c == null ? "" : s(c, "name"));
		return o;
	}

	private JsonElement userPage(JsonObject p) {
		JsonObject u = byId(users, n(p, "userId"));
		if (u == null) {
			throw new ApiError("用户不存在");
		}
		JsonObject view = userView(u);
		JsonObject o = new JsonObject();
		o.add("userInfo", view);
		o.add("communityId", view.get("communityId"));
		o.add("communityName", view.get("communityName"));
		return wrapData(o);
	}

	private void updateUser(JsonObject u, JsonObject p) {
		for (String k : new String[] {"realName", "interestCareer", "phone", "wechatId", "introduction", "company",
				"position"}) {
			if (has(p, k)) {
				u.addProperty(k, s(p, k));
			}
		}
		if (has(p, "city")) {
			u.addProperty("city", n(p, "city"));
		}
		if (has(p, "sex")) {
			u.addProperty("sex", p.get("sex").getAsBoolean());
		}
		if (has(p, "headPicture") && !s(p, "headPicture").isEmpty()) {
			u.addProperty("headPicture", storeImage(s(p, "headPicture")));
		}
		for (String k : new String[] {"careerInfo", "educationInfo"}) {
			if (has(p, k)) {
				JsonElement e = p.get(k);
				JsonArray given = e.isJsonArray() ? e.getAsJsonArray() : JsonParser.parseString(e.getAsString()).getAsJsonArray();
				JsonArray entries = new JsonArray();
				for (JsonElement g : given) {
					JsonObject entry = g.getAsJsonObject().deepCopy();
					entry.addProperty("uuid", UUID.randomUUID().toString());
					entries.add(entry);
				}
				u.add(k, entries);
				// The profile's company/position follow the first career entry unless sent too.
				if (k.equals("careerInfo") && entries.size() > 0 && !has(p, "company")) {
					u.addProperty("company", s(entries.get(0).getAsJsonObject(), "company"));
					u.addProperty("position", s(entries.get(0).getAsJsonObject(), "position"));
				}
			}
		}
	}

	private static final String[] JOB_KEYS = {"company", "position", "startTime", "endTime"};
	private static final String[] EDU_KEYS = {"college", "major", "degree", "startTime", "endTime", "introduction"};

	private static void copyEntry(String list, JsonObject p, JsonObject entry) {
		for (String k : list.equals("careerInfo") ? JOB_KEYS : EDU_KEYS) {
			if (has(p, k)) {
				entry.add(k, p.get(k));
			}
		}
	}

	private void addEntry(JsonObject u, String list, JsonObject p) {
		JsonObject entry = new JsonObject();
		entry.addProperty("uuid", UUID.randomUUID().toString());
		copyEntry(list, p, entry);
		u.getAsJsonArray(list).add(entry);
	}

	private JsonObject entry(JsonObject u, String list, String uuid) {
		for (JsonElement e : u.getAsJsonArray(list)) {
			if (s(e.getAsJsonObject(), "uuid").equals(uuid)) {
				return e.getAsJsonObject();
			}
		}
		throw new ApiError("记录不存在");
	}

	private void modifyEntry(JsonObject u, String list, JsonObject p) {
		copyEntry(list, p, entry(u, list, s(p, "uuid")));
	}

	private void deleteEntry(JsonObject u, String list, String uuid) {
		u.getAsJsonArray(list).remove(entry(u, list, uuid));
	}

	// ---- communities ----

	private JsonObject community(long id) {
		JsonObject c = byId(communities, id);
		if (c == null) {
			throw new ApiError("社区不存在");
		}
		return c;
	}

	private String cityName(long cityId) {
		for (JsonElement e : cities) {
			if (n(e.getAsJsonObject(), "id") == cityId) {
				return s(e.getAsJsonObject(), "name");
			}
		}
		return "";
	}

	private List<JsonObject> members(long communityId) {
		List<JsonObject> r = new ArrayList<JsonObject>();
		for (JsonObject u : users) {
			if (n(u, "communityId") == communityId) {
				r.add(u);
			}
		}
		return r;
	}

	/** The Community object of the lists; city is the city's name, number the member count. */
	private JsonObject communityView(JsonObject c) {
		JsonObject o = new JsonObject();
		o.addProperty("id", n(c, "id"));
		for (String k : new String[] {"name", "tags", "admin", "description", "poster", "address"}) {
			o.addProperty(k, s(c, k));
		}
		o.addProperty("city", cityName(n(c, "city")));
		o.addProperty("number", members(n(c, "id")).size());
		o.addProperty("price", n(c, "price"));
		o.addProperty("priceUnit", n(c, "priceUnit"));
		return o;
	}

	private JsonArray communityList(List<JsonObject> list, JsonObject p) {
		List<JsonObject> views = new ArrayList<JsonObject>();
		for (JsonObject c : list) {
			views.add(communityView(c));
		}
		return page(views, p);
	}

	private JsonObject communityDetail(JsonObject c, JsonObject viewer) {
		JsonObject o = communityView(c);
		o.addProperty("hasConcerned", 0);
		o.addProperty("hasJoined", viewer != null && n(viewer, "communityId") == n(c, "id") ? 1 : 0);
		o.addProperty("benefits", s(c, "benefits"));
		o.addProperty("coordinateH", d(c, "h"));
		o.addProperty("coordinateV", d(c, "v"));
		JsonArray members = new JsonArray();
		for (JsonObject u : members(n(c, "id"))) {
			members.add(personView(u, n(u, "joinTime")));
		}
		o.add("members", members);
		JsonArray list = new JsonArray();
		for (JsonObject office : newestFirst(offices)) {
			if (n(office, "communityId") == n(c, "id")) {
				list.add(officeView(office, viewer));
			}
		}
		o.add("offices", list);
		return o;
	}

	private JsonElement joined(JsonObject u) {
		JsonArray a = new JsonArray();
		JsonObject c = byId(communities, n(u, "communityId"));
		if (c != null) {
			a.add(communityView(c));
		}
		return wrapData(a);
	}

	private void join(JsonObject u, long communityId) {
		community(communityId);
		u.addProperty("communityId", communityId);
		u.addProperty("joinTime", System.currentTimeMillis());
	}

	private JsonElement names(String name) {
		JsonArray a = new JsonArray();
		for (JsonObject c : communities) {
			if (like(s(c, "name"), name)) {
				JsonObject o = new JsonObject();
				o.addProperty("id", n(c, "id"));
				o.addProperty("name", s(c, "name"));
				a.add(o);
			}
		}
		return wrapData(a);
	}

	/** Communities of the city (id in "code"), nearest first when h (lat) and v (lng) are given. */
	private JsonArray recommend(JsonObject p) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject c : communities) {
			if (!has(p, "code") || n(c, "city") == n(p, "code")) {
				list.add(c);
			}
		}
		final double h = d(p, "h"), v = d(p, "v");
		if (h != 0 && v != 0) {
			Collections.sort(list, new Comparator<JsonObject>() {
				@Override
				public int compare(JsonObject a, JsonObject b) {
					return Double.compare(distance(a, h, v), distance(b, h, v));
				}
			});
		}
		return communityList(list, p);
	}

	private static double distance(JsonObject c, double h, double v) {
		if (d(c, "h") == 0 && d(c, "v") == 0) {
			return Double.MAX_VALUE;
		}
		double dx = (d(c, "v") - v) * Math.cos(Math.toRadians(h));
		double dy = d(c, "h") - h;
		return dx * dx + dy * dy;
	}

	private JsonArray queryCommunity(JsonObject p) {
		String word = s(p, "word");
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject c : communities) {
			boolean hit = like(s(c, "name") + " " + s(c, "address") + " " + s(c, "tags") + " " + s(c, "description"), word);
			if (hit && (!has(p, "tags") || like(s(c, "tags"), s(p, "tags")))) {
				list.add(c);
			}
		}
		return communityList(list, p);
	}

	/** Person / Member object. */
	private JsonObject personView(JsonObject u, long time) {
		JsonObject o = new JsonObject();
		o.addProperty("userId", n(u, "id"));
		o.addProperty("userName", s(u, "realName"));
		for (String k : new String[] {"headPicture", "introduction", "company", "position"}) {
			o.addProperty(k, s(u, k));
		}
		o.addProperty("suggest", false);
		o.addProperty("time", time);
		return o;
	}

	private JsonArray queryPerson(JsonObject p) {
		String word = s(p, "word");
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject u : users) {
			if (like(s(u, "realName") + " " + s(u, "company") + " " + s(u, "position") + " " + s(u, "introduction"), word)
					&& (!has(p, "tags") || like(s(u, "interestCareer"), s(p, "tags")))) {
				list.add(personView(u, n(u, "createTime")));
			}
		}
		return page(list, p);
	}

	// ---- posts ----

	private JsonObject post(long id) {
		JsonObject p = byId(posts, id);
		if (p == null) {
			throw new ApiError("动态不存在");
		}
		return p;
	}

	private String userName(long id) {
		JsonObject u = byId(users, id);
		return u == null ? "" : s(u, "realName");
	}

	/** The Dynamic object, with all its replies. */
	private JsonObject postView(JsonObject p, JsonObject viewer) {
		long me = viewer == null ? 0 : n(viewer, "id");
		JsonObject author = byId(users, n(p, "userId"));
		JsonObject c = byId(communities, n(p, "communityId"));
		JsonObject o = new JsonObject();
		o.addProperty("dynamicId", n(p, "id"));
		o.addProperty("userId", n(p, "userId"));
		o.addProperty("name", s(author, "realName"));
		for (String k : new String[] {"headPicture", "company", "position"}) {
			o.addProperty(k, s(author, k));
		}
		o.addProperty("createTime", n(p, "createTime"));
		o.addProperty("communityId", n(p, "communityId"));
		o.addProperty("communityName", c == null ? "" : s(c, "name"));
		o.addProperty("city", c == null ? "" : cityName(n(c, "city")));
		o.addProperty("content", s(p, "content"));
		o.addProperty("mine", n(p, "userId") == me);
		o.addProperty("praiseNumber", p.getAsJsonArray("praises").size());
		o.addProperty("myPraise", contains(p.getAsJsonArray("praises"), me) ? 1 : 0);
		JsonArray replies = new JsonArray();
		for (JsonElement e : p.getAsJsonArray("replies")) {
			JsonObject r = e.getAsJsonObject();
			JsonObject rv = new JsonObject();
			rv.addProperty("id", n(r, "id"));
			rv.addProperty("fromId", n(r, "fromId"));
			rv.addProperty("fromName", userName(n(r, "fromId")));
			rv.addProperty("toId", n(r, "toId"));
			rv.addProperty("toName", n(r, "toId") == 0 ? "" : userName(n(r, "toId")));
			rv.addProperty("content", s(r, "content"));
			rv.addProperty("createTime", n(r, "createTime"));
			rv.addProperty("mine", n(r, "fromId") == me);
			replies.add(rv);
		}
		o.add("reply", replies);
		o.add("imagesUrl", p.getAsJsonArray("images").deepCopy());
		return o;
	}

	/** Posts newest first, of one community or (null) of all. */
	private JsonArray postList(Long communityId, JsonObject p, JsonObject viewer) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject post : newestFirst(posts)) {
			if (communityId == null || n(post, "communityId") == communityId) {
				list.add(postView(post, viewer));
			}
		}
		return page(list, p);
	}

	private void publishPost(JsonObject u, JsonObject p) {
		community(n(p, "community"));
		JsonObject post = new JsonObject();
		post.addProperty("id", nextPostId++);
		post.addProperty("userId", n(u, "id"));
		post.addProperty("communityId", n(p, "community"));
		post.addProperty("content", s(p, "content"));
		post.addProperty("createTime", System.currentTimeMillis());
		JsonArray imgs = new JsonArray();
		if (!s(p, "images").isEmpty()) {
			for (String part : s(p, "images").split("&&")) {
				imgs.add(storeImage(part));
			}
		}
		post.add("images", imgs);
		post.add("praises", new JsonArray());
		post.add("replies", new JsonArray());
		posts.add(post);
	}

	private void deletePost(JsonObject u, long id) {
		JsonObject post = post(id);
		if (n(post, "userId") != n(u, "id")) {
			throw new ApiError("只能删除自己的动态");
		}
		posts.remove(post);
	}

	private void praise(JsonObject u, long id, boolean on) {
		JsonObject post = post(id);
		JsonArray praises = post.getAsJsonArray("praises");
		long me = n(u, "id");
		if (on && !contains(praises, me)) {
			praises.add(me);
			message(n(post, "userId"), 1, me, id, "赞了你的动态");
		} else if (!on) {
			removeValue(praises, me);
		}
	}

	private void reply(JsonObject u, JsonObject p) {
		JsonObject post = post(n(p, "dynamic"));
		long me = n(u, "id"), to = n(p, "to"), owner = n(post, "userId");
		if (to != 0 && byId(users, to) == null) {
			throw new ApiError("用户不存在");
		}
		JsonObject r = new JsonObject();
		r.addProperty("id", nextReplyId++);
		r.addProperty("fromId", me);
		r.addProperty("toId", to);
		r.addProperty("content", s(p, "content"));
		r.addProperty("createTime", System.currentTimeMillis());
		post.getAsJsonArray("replies").add(r);
		message(owner, 2, me, n(post, "id"), s(p, "content"));
		if (to != 0 && to != owner) {
			message(to, 2, me, n(post, "id"), s(p, "content"));
		}
	}

	private void deleteReply(JsonObject u, long replyId) {
		for (JsonObject post : posts) {
			JsonArray replies = post.getAsJsonArray("replies");
			for (int i = 0; i < replies.size(); i++) {
				JsonObject r = replies.get(i).getAsJsonObject();
				if (n(r, "id") == replyId) {
					if (n(r, "fromId") != n(u, "id") && n(post, "userId") != n(u, "id")) {
						throw new ApiError("只能删除自己的回复");
					}
					replies.remove(i);
					return;
				}
			}
		}
		throw new ApiError("回复不存在");
	}

	// ---- offices ----

	private JsonObject office(long id) {
		JsonObject o = byId(offices, id);
		if (o == null) {
			throw new ApiError("房源不存在");
		}
		return o;
	}

	private JsonObject officeView(JsonObject office, JsonObject viewer) {
		JsonObject o = new JsonObject();
		for (String k : new String[] {"id", "type", "price", "priceUnit", "number", "area", "communityId"}) {
			o.addProperty(k, n(office, k));
		}
		o.addProperty("picture", s(office, "picture"));
		o.addProperty("introduction", s(office, "introduction"));
		o.addProperty("hasApplied", viewer != null && contains(office.getAsJsonArray("applicants"), n(viewer, "id")) ? 1 : 0);
		return o;
	}

	/** Building objects (community + its "office" list), in community order, paged by building. */
	private JsonArray buildings(List<JsonObject> list, JsonObject p, JsonObject viewer) {
		List<JsonObject> views = new ArrayList<JsonObject>();
		for (JsonObject c : communities) {
			JsonArray units = new JsonArray();
			for (JsonObject office : newestFirst(list)) {
				if (n(office, "communityId") == n(c, "id")) {
					units.add(officeView(office, viewer));
				}
			}
			if (units.size() > 0) {
				JsonObject b = communityView(c);
				b.add("office", units);
				views.add(b);
			}
		}
		return page(views, p);
	}

	/** Whether the office passes the city/zone/type/price/area filters present in f. */
	private boolean fits(JsonObject office, JsonObject f) {
		JsonObject c = byId(communities, n(office, "communityId"));
		return (!has(f, "city") || n(c, "city") == n(f, "city"))
				&& (!has(f, "zone") || n(c, "zone") == n(f, "zone"))
				&& (!has(f, "type") || n(office, "type") == n(f, "type"))
				&& (!has(f, "priceLower") || n(office, "price") >= n(f, "priceLower"))
				&& (!has(f, "priceUpper") || n(office, "price") <= n(f, "priceUpper"))
				&& (!has(f, "areaLower") || n(office, "area") >= n(f, "areaLower"))
				&& (!has(f, "areaUpper") || n(office, "area") <= n(f, "areaUpper"));
	}

	private JsonArray queryOffices(JsonObject p, JsonObject viewer) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject office : offices) {
			JsonObject c = byId(communities, n(office, "communityId"));
			String text = s(c, "name") + " " + s(c, "address") + " " + s(c, "tags") + " " + s(c, "description") + " "
					+ s(office, "introduction");
			if (fits(office, p) && like(text, s(p, "text"))) {
				list.add(office);
			}
		}
		return buildings(list, p, viewer);
	}

	private JsonArray myOffices(JsonObject u, JsonObject p) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject office : offices) {
			if (n(office, "ownerId") == n(u, "id")
					&& (!has(p, "communityId") || n(office, "communityId") == n(p, "communityId"))) {
				list.add(office);
			}
		}
		return buildings(list, p, u);
	}

	/** Decodes the "&&"-joined picture field; entries that are already http URLs are kept. */
	private String pictures(String field) {
		StringBuilder sb = new StringBuilder();
		for (String part : field.split("&&")) {
			if (part.isEmpty()) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append("&&");
			}
			sb.append(part.startsWith("http") ? part : storeImage(part));
		}
		return sb.toString();
	}

	private static final String[] OFFICE_KEYS = {"price", "priceUnit", "number", "area"};

	private JsonArray publishOffices(JsonObject u, JsonObject p) {
		long communityId = n(p, "id");
		community(communityId);
		JsonElement e = p.get("offices");
		JsonArray given = e.isJsonArray() ? e.getAsJsonArray() : JsonParser.parseString(e.getAsString()).getAsJsonArray();
		JsonArray ids = new JsonArray();
		for (JsonElement g : given) {
			JsonObject f = g.getAsJsonObject();
			JsonObject o = new JsonObject();
			o.addProperty("id", nextOfficeId++);
			o.addProperty("communityId", communityId);
			o.addProperty("ownerId", n(u, "id"));
			o.addProperty("type", n(f, "type"));
			o.addProperty("priceUnit", 2);
			for (String k : OFFICE_KEYS) {
				if (has(f, k)) {
					o.addProperty(k, n(f, k));
				}
			}
			o.addProperty("introduction", s(f, "introduce"));
			o.addProperty("picture", pictures(s(f, "picture")));
			o.addProperty("createTime", System.currentTimeMillis());
			o.add("applicants", new JsonArray());
			offices.add(o);
			ids.add(n(o, "id"));
			for (JsonObject dm : demands) {
				if (n(dm, "userId") != n(u, "id") && fits(o, dm)) {
					recommendOffice(dm, o);
				}
			}
		}
		return ids;
	}

	private JsonObject myOffice(JsonObject u, long id) {
		JsonObject o = office(id);
		if (n(o, "ownerId") != n(u, "id")) {
			throw new ApiError("只能修改自己发布的房源");
		}
		return o;
	}

	private void updateOffice(JsonObject u, JsonObject p) {
		JsonObject o = myOffice(u, n(p, "id"));
		for (String k : OFFICE_KEYS) {
			if (has(p, k)) {
				o.addProperty(k, n(p, k));
			}
		}
		if (has(p, "introduce")) {
			o.addProperty("introduction", s(p, "introduce"));
		}
		if (has(p, "picture")) {
			o.addProperty("picture", pictures(s(p, "picture")));
		}
	}

	private void deleteOffice(JsonObject u, long id) {
		offices.remove(myOffice(u, id));
	}

	private void apply(JsonObject u, long officeId, boolean on) {
		JsonObject o = office(officeId);
		JsonArray applicants = o.getAsJsonArray("applicants");
		long me = n(u, "id");
		if (on) {
			if (n(o, "ownerId") == me) {
				throw new ApiError("不能申请自己发布的房源");
			}
			if (!contains(applicants, me)) {
				applicants.add(me);
				JsonObject c = byId(communities, n(o, "communityId"));
				message(n(o, "ownerId"), 3, me, me, "申请入驻你在" + s(c, "name") + "发布的房源");
			}
		} else {
			removeValue(applicants, me);
		}
	}

	private void demand(JsonObject u, JsonObject p) {
		JsonObject dm = p.deepCopy();
		dm.addProperty("id", nextDemandId++);
		dm.addProperty("userId", n(u, "id"));
		dm.addProperty("createTime", System.currentTimeMillis());
		demands.add(dm);
		int sent = 0;
		for (JsonObject o : newestFirst(offices)) {
			if (sent < 3 && n(o, "ownerId") != n(u, "id") && fits(o, dm)) {
				recommendOffice(dm, o);
				sent++;
			}
		}
	}

	private void recommendOffice(JsonObject dm, JsonObject o) {
		JsonObject c = byId(communities, n(o, "communityId"));
		message(n(dm, "userId"), 4, n(o, "ownerId"), n(o, "id"), "为你推荐房源：" + s(c, "name"));
	}

	// ---- messages ----

	/** Adds a message for the receiver, unless the receiver caused it. */
	private void message(long to, int type, long from, long eventId, String content) {
		if (to == from) {
			return;
		}
		JsonObject m = new JsonObject();
		m.addProperty("id", nextMessageId++);
		m.addProperty("userId", to);
		m.addProperty("type", type);
		m.addProperty("relatedUserId", from);
		m.addProperty("eventId", eventId);
		m.addProperty("content", content);
		m.addProperty("createTime", System.currentTimeMillis());
		m.addProperty("hasRead", false);
		messages.add(m);
	}

	private JsonObject messageView(JsonObject m) {
		JsonObject o = m.deepCopy();
		o.remove("userId");
		JsonObject from = byId(users, n(m, "relatedUserId"));
		o.addProperty("relatedUserName", s(from, "realName"));
		o.addProperty("headPicture", s(from, "headPicture"));
		return o;
	}

	/** Replies (type 2) go to the reply list; the others (0 system, 1 praise, 3 apply, 4 recommend) to the system list. */
	private List<JsonObject> myMessages(JsonObject u, boolean replies) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject m : newestFirst(messages)) {
			if (n(m, "userId") == n(u, "id") && (n(m, "type") == 2) == replies) {
				list.add(m);
			}
		}
		return list;
	}

	private JsonArray messageList(JsonObject u, boolean replies, JsonObject p) {
		List<JsonObject> views = new ArrayList<JsonObject>();
		for (JsonObject m : myMessages(u, replies)) {
			views.add(messageView(m));
		}
		return page(views, p);
	}

	private JsonObject replySet(JsonObject u) {
		List<JsonObject> list = myMessages(u, true);
		int unread = 0;
		for (JsonObject m : list) {
			if (!m.get("hasRead").getAsBoolean()) {
				unread++;
			}
		}
		JsonObject o = new JsonObject();
		o.addProperty("newReplyNumber", unread);
		JsonObject newest = list.isEmpty() ? null : messageView(list.get(0));
		o.addProperty("relatedUserName", newest == null ? "" : s(newest, "relatedUserName"));
		o.addProperty("content", newest == null ? "" : s(newest, "content"));
		o.addProperty("createTime", newest == null ? 0 : n(newest, "createTime"));
		o.addProperty("headPicture", newest == null ? "" : s(newest, "headPicture"));
		return o;
	}

	private JsonObject myMessage(JsonObject u, long id) {
		JsonObject m = byId(messages, id);
		if (m == null || n(m, "userId") != n(u, "id")) {
			throw new ApiError("消息不存在");
		}
		return m;
	}

	// ---- images and the share page ----

	/** Decodes one Base64 image, keeps it and answers its absolute URL. */
	private String storeImage(String base64) {
		byte[] bytes;
		try {
			bytes = Base64.getMimeDecoder().decode(base64);
		} catch (IllegalArgumentException e) {
			throw new ApiError("图片数据错误");
		}
		if (bytes.length == 0) {
			throw new ApiError("图片数据错误");
		}
		images.add(bytes);
		return baseUrl() + "/images/" + images.size() + (isPng(bytes) ? ".png" : ".jpg");
	}

	private static boolean isPng(byte[] b) {
		return b.length > 4 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
	}

	private synchronized byte[] image(String name) {
		int dot = name.indexOf('.');
		try {
			int i = Integer.parseInt(dot < 0 ? name : name.substring(0, dot));
			return i >= 1 && i <= images.size() ? images.get(i - 1) : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private synchronized String sharePage(String id) {
		JsonObject p;
		try {
			p = byId(posts, Long.parseLong(id));
		} catch (NumberFormatException e) {
			p = null;
		}
		StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>");
		if (p == null) {
			return sb.append("动态不存在</title></head><body><p>该动态不存在或已被删除</p></body></html>").toString();
		}
		JsonObject v = postView(p, null);
		sb.append(html(s(v, "name"))).append("的动态</title></head><body><h3>").append(html(s(v, "name")))
				.append(" · ").append(html(s(v, "communityName"))).append("</h3><p>").append(html(s(v, "content")))
				.append("</p>");
		for (JsonElement img : v.getAsJsonArray("imagesUrl")) {
			sb.append("<img src=\"").append(html(img.getAsString())).append("\" width=\"300\"><br>");
		}
		return sb.append("<p>").append(n(v, "praiseNumber"))
				.append(" 赞 · ").append(v.getAsJsonArray("reply").size()).append(" 回复</p></body></html>").toString();
	}
}
