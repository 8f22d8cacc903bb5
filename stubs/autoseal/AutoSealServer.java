/*
 * Stand-in for the PKI auto-seal server, not that server: a small in-memory
 * server on 127.0.0.1 that does the server's side of the protocol that
 * JHAutoSealClient speaks, for the tests and the example.
 */
package autoseal;

import cn.com.galmevia.sdk.client.JHAutoSealClient;
import cn.com.galmevia.sdk.util.crypt.JHEncryptTool;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Scanner;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

public class AutoSealServer {

	private static final String PREFIX = "/PKIAutoSeal/api/";
	private static final String SUFFIX = ".api";

	private final String appId;
	private final String appSecret;
	private final String defaultKey;
	private final Map<String, JSONObject> users = new HashMap<String, JSONObject>();
	private final Set<String> unsynced = new LinkedHashSet<String>();
	private final Set<String> softCerts = new HashSet<String>();

	private AutoSealServer(String appId, String appSecret) throws Exception {
		this.appId = appId;
		this.appSecret = appSecret;
		Field field = JHAutoSealClient.class.getDeclaredField("DEFAULT_KEY");
		field.setAccessible(true);
		this.defaultKey = (String) field.get(new JHAutoSealClient(appId, appSecret, ""));
	}

	/**
	 * Starts the stand-in on 127.0.0.1.
	 * 
	 * @param port
	 *            the port, 0 for any free one
	 * @param appId
	 *            the one appId it knows
	 * @param appSecret
	 *            that appId's secret
	 * @return the started server
	 * @throws Exception
	 */
	public static HttpServer start(int port, String appId, String appSecret) throws Exception {
		final AutoSealServer seal = new AutoSealServer(appId, appSecret);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(PREFIX, exchange -> seal.handle(exchange));
		server.start();
		return server;
	}

	/**
	 * Starts the stand-in and prints its URL: arguments port, appId, appSecret.
	 */
	public static void main(String[] args) throws Exception {
		HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("http://127.0.0.1:" + server.getAddress().getPort());
	}

	private void handle(HttpExchange exchange) throws java.io.IOException {
		String reply;
		try {
			reply = answer(exchange);
		} catch (Exception e) {
			JSONObject refusal = new JSONObject();
			refusal.put("code", "1");
			refusal.put("msg", e.getMessage());
			reply = JHEncryptTool.encryptAes128(refusal.toJSONString(), defaultKey);
		}
		byte[] body = reply.getBytes("UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private String answer(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath();
		if (!"POST".equals(exchange.getRequestMethod()) || !path.endsWith(SUFFIX)) {
			throw new IllegalArgumentException("not an api call");
		}
		Map<String, String> form = readForm(exchange.getRequestBody());
		if (!appId.equals(form.get("appId"))) {
			throw new IllegalArgumentException("unknown appId");
		}
		String busData = form.get("busData");
		String digest = Base64.encodeBase64URLSafeString(DigestUtils.sha512(appSecret + busData + appId + form.get("timestamp")));
		if (!digest.equals(form.get("msgDigest"))) {
			throw new IllegalArgumentException("invalid msgDigest");
		}
		String json = JHEncryptTool.decryptAes128(busData, appSecret.substring(0, 12) + appId);
		if (json == null || "".equals(json)) {
			throw new IllegalArgumentException("invalid busData");
		}
		JSONObject request = JSON.parseObject(json);
		String nonce = (String) request.remove("nonce");
		if (nonce == null) {
			throw new IllegalArgumentException("no nonce");
		}
		String method = path.substring(PREFIX.length(), path.length() - SUFFIX.length());
		JSONObject result = new JSONObject();
		result.put("code", "0");
		result.put("data", work(method, request));
		return JHEncryptTool.encryptAes128(result.toJSONString(), nonce);
	}

	private Object work(String method, JSONObject request) {
		String idCardNo = request.getString("idCardNo");
		JSONObject user = users.get(idCardNo);
		switch (method) {
		case "uploadUserInfo":
		case "uploadAndEnroll":
		case "enrollForWx":
			if (idCardNo == null) {
				throw new IllegalArgumentException("idCardNo is required");
			}
			if (user == null) {
				user = new JSONObject();
				users.put(idCardNo, user);
			}
			user.putAll(request);
			unsynced.add(idCardNo);
			if (!"uploadUserInfo".equals(method)) {
				softCerts.add(idCardNo);
			}
			return user;
		case "loadUserInfo":
		case "loadUserInfoForWx":
			if (user == null || !Objects.equals(request.get("userName"), user.get("userName"))
					|| !Objects.equals(request.get("jobNo"), user.get("jobNo"))) {
				throw new IllegalArgumentException("user not found");
			}
			return user;
		case "loadUserByIdCardNo":
		case "loadSyncData":
			return known(user);
		case "uploadByIdCardNo":
			known(user).putAll(request);
			unsynced.add(idCardNo);
			return user;
		case "loadImgByIdCardNo":
			if (user == null || !user.containsKey("imgData")) {
				throw new IllegalArgumentException("no signature image");
			}
			JSONObject img = new JSONObject();
			for (String key : new String[] { "imgData", "imgFormat", "imgDataB" }) {
				img.put(key, user.get(key));
			}
			return img;
		case "querySyncData":
			List<String> ids = new ArrayList<String>();
			for (String id : unsynced) {
				if (Objects.equals(request.get("hospital"), users.get(id).get("hospital"))) {
					ids.add(id);
				}
			}
			return ids;
		case "uploadFeedback":
			known(user);
			unsynced.remove(idCardNo);
			return idCardNo;
		case "hasSoftCert":
			return softCerts.contains(idCardNo);
		default:
			throw new IllegalArgumentException("unknown method " + method);
		}
	}

	private static JSONObject known(JSONObject user) {
		if (user == null) {
			throw new IllegalArgumentException("user not found");
		}
		return user;
	}

	private static Map<String, String> readForm(InputStream in) throws Exception {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new Scanner(in, "UTF-8").useDelimiter("\\A").next().split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

}
