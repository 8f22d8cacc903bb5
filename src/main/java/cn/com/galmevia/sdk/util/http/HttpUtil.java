/*
 * Sends a map as a UTF-8 form-encoded POST over HttpURLConnection and returns the whole response
 * body as a string.
 */
package cn.com.galmevia.sdk.util.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpUtil {

	/**
	 * 以application/x-www-form-urlencoded（UTF-8）表单方式发送POST请求
	 * 
	 * @param url
	 *            请求地址
	 * @param params
	 *            表单参数
	 * @return 响应内容
	 * @throws Exception
	 *             连接失败或响应状态不是2xx时
	 */
	public static String doCaPost(String url, Map<String, String> params) throws Exception {
		StringBuilder form = new StringBuilder();
		// Pairs follow the map's iteration order. A null key or value makes URLEncoder.encode
		// throw NullPointerException before any connection is opened, and a space is encoded as
		// '+'; for example {a: "x y"} gives "a=x+y".
		for (Map.Entry<String, String> entry : params.entrySet()) {
			// '&' goes only between pairs, so an empty map sends an empty body.
			if (form.length() > 0) {
				form.append('&');
			}
			form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			// The body must be fully written and closed before getResponseCode, which completes
			// the request and reads the status.
			out.close();
			int status = conn.getResponseCode();
			// A non-2xx status throws with the status and URL, and the error body is never read.
			if (status < 200 || status >= 300) {
				throw new IOException("HTTP status " + status + " from " + url);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1;) {
				body.write(buf, 0, n);
			}
			in.close();
			// Decoding the collected bytes all at once keeps a multi-byte UTF-8 character whole
			// even if it was split across two 4096-byte reads.
			return new String(body.toByteArray(), "UTF-8");
		} finally {
			// Runs on the error path as well.
			conn.disconnect();
		}
	}

}
