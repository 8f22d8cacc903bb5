package cn.com.galmevia.sdk.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import autoseal.AutoSealServer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

public class JHAutoSealClientTest {

	/**
	 * The server is started with these same values, so the request digests the client sends match
	 * on the server side.
	 */
	private static final String APP_ID = "app01";
	private static final String APP_SECRET = "0123456789abcdef";
	private static HttpServer server;
	private static String url;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system pick a free port, and the URL is built from the port actually
		// bound.
		server = AutoSealServer.start(0, APP_ID, APP_SECRET);
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	private static JHAutoSealClient client() {
		return new JHAutoSealClient(APP_ID, APP_SECRET, url);
	}

	/**
	 * jobNo is derived from the ID, for example "u1" gives "Ju1"; the later loadUserInfo calls
	 * must pass that exact value.
	 */
	private static Map<String, String> user(String idCardNo, String hospital) {
		Map<String, String> user = new HashMap<String, String>();
		user.put("idCardNo", idCardNo);
		user.put("userName", "张三");
		user.put("jobNo", "J" + idCardNo);
		user.put("hospital", hospital);
		return user;
	}

	private static JSONObject ok(String answer) {
		JSONObject json = JSON.parseObject(answer);
		// The full reply is the assertion message, so a failure shows what the server said.
		assertEquals(answer, "0", json.getString("code"));
		return json;
	}

	private static void assertRefused(String message, Callable<String> call) {
		try {
			call.call();
			// fail() throws AssertionError, which is not an Exception, so a call that returns
			// normally escapes the catch and fails the test.
			fail();
		} catch (Exception e) {
			Throwable t = e;
			// Walking to the root cause lets a refusal wrapped in other exceptions still be
			// matched by its original message.
			while (t.getCause() != null) {
				t = t.getCause();
			}
			assertEquals(message, t.getMessage());
		}
	}

	@Test
	public void uploadUserInfoThenLoadUserInfo() throws Exception {
		JHAutoSealClient client = client();
		// The client is given a map it cannot modify, and the upload must still succeed.
		ok(client.uploadUserInfo(Collections.unmodifiableMap(user("u1", "H1"))));
		JSONObject data = ok(client.loadUserInfo("u1", "张三", "Ju1")).getJSONObject("data");
		assertEquals("H1", data.getString("hospital"));
		assertEquals("张三", data.getString("userName"));
	}

	@Test
	public void uploadByIdCardNoThenLoadImgByIdCardNo() throws Exception {
		JHAutoSealClient client = client();
		ok(client.uploadUserInfo(user("u2", "H2")));
		ok(client.uploadByIdCardNo("u2", "aW1nQQ", "jpg"));
		JSONObject img = ok(client.loadImgByIdCardNo("u2")).getJSONObject("data");
		assertEquals("aW1nQQ", img.getString("imgData"));
		assertEquals("jpg", img.getString("imgFormat"));
		// The four-argument form sends a second image; the new format replaces "jpg" and imgDataB
		// is added.
		ok(client.uploadByIdCardNo("u2", "aW1nQQ", "png", "aW1nQg"));
		img = ok(client.loadImgByIdCardNo("u2")).getJSONObject("data");
		assertEquals("png", img.getString("imgFormat"));
		assertEquals("aW1nQg", img.getString("imgDataB"));
	}

	@Test
	public void querySyncDataLoadSyncDataAndUploadFeedback() throws Exception {
		JHAutoSealClient client = client();
		ok(client.uploadUserInfo(user("u3", "H3")));
		// Only IDs not yet acknowledged for hospital H3 are listed, and "data" is compared as its
		// JSON text.
		assertEquals("[\"u3\"]", ok(client.querySyncData("H3")).getString("data"));
		assertEquals("Ju3", ok(client.loadSyncData("u3")).getJSONObject("data").getString("jobNo"));
		ok(client.uploadFeedback("u3"));
		// After uploadFeedback the acknowledged ID drops out of the list.
		assertEquals("[]", ok(client.querySyncData("H3")).getString("data"));
	}

	@Test
	public void uploadAndEnrollGivesSoftCert() throws Exception {
		JHAutoSealClient client = client();
		// No soft certificate exists before uploadAndEnroll, and one exists after it.
		assertFalse(ok(client.hasSoftCert("u4")).getBoolean("data"));
		ok(client.uploadAndEnroll(user("u4", "H4")));
		assertTrue(ok(client.hasSoftCert("u4")).getBoolean("data"));
		assertEquals("张三", ok(client.loadUserByIdCardNo("u4")).getJSONObject("data").getString("userName"));
	}

	@Test
	public void enrollForWxThenLoadUserInfoForWx() throws Exception {
		JHAutoSealClient client = client();
		ok(client.enrollForWx(user("u5", "H5")));
		assertEquals("H5", ok(client.loadUserInfoForWx("u5", "张三", "Ju5")).getJSONObject("data").getString("hospital"));
	}

	@Test
	public void invalidArgumentsAreRefusedBeforeSending() {
		final JHAutoSealClient client = client();
		// None of the server's refusal messages is "Invalid argument", so these refusals come from
		// the client side.
		assertRefused("Invalid argument", () -> client.uploadUserInfo(new HashMap<String, String>()));
		assertRefused("Invalid argument", () -> client.uploadAndEnroll(null));
		assertRefused("Invalid argument", () -> client.enrollForWx(new HashMap<String, String>()));
		assertRefused("Invalid argument", () -> client.hasSoftCert(null));
	}

	@Test
	public void appSecretShorterThan12IsRefused() {
		// A 5-character secret is refused with this message on the first call.
		assertRefused("invalid appId or appSecret.", () -> new JHAutoSealClient(APP_ID, "short", url).loadSyncData("u1"));
	}

	@Test
	public void wrongAppSecretGetsRefusalUnderDefaultKey() throws Exception {
		// Same length as the server's secret but different, so the server's digest check fails and
		// it answers code "1" encrypted under the client's default key instead of the request's
		// nonce.
		JHAutoSealClient client = new JHAutoSealClient(APP_ID, "fedcba9876543210", url);
		// about 1 time in 256 the nonce "decrypts" the default-key answer to garbage: send once more
		String reply = client.loadSyncData("u1");
		if (!reply.startsWith("{")) {
			reply = client.loadSyncData("u1");
		}
		JSONObject answer = JSON.parseObject(reply);
		assertEquals("1", answer.getString("code"));
		assertEquals("invalid msgDigest", answer.getString("msg"));
	}

}
