/*
 * Holds the application id, secret and service base url shared by client subclasses, and builds
 * two endpoint URLs under PKIAuth/api/. All three fields can be changed through setters, and
 * subclasses read them through the getters on each request.
 */
package cn.com.galmevia.sdk.client.common;

public class JHClient {
	
	private String appId; //appid
	private String appSecret;
	private String url;
	public static final String API_SUFFIX = ".api";
	public static final String API_PREFIX = "PKIAuth/api/";

	
	public JHClient(String appId, String appSecret, String url) {
		this.appId = appId;
		this.appSecret = appSecret;
		this.url = url;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAppSecret() {
		return appSecret;
	}

	public void setAppSecret(String appSecret) {
		this.appSecret = appSecret;
	}
	
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
	public String getURLOfGetRandomByLen() {
		// The slash check keeps exactly one separator: "svc" and "svc/" both give
		// "svc/PKIAuth/api/getRandomByLen.api"; a null url throws NullPointerException.
		if (url.endsWith("/")) {
			return new StringBuilder(url).append(API_PREFIX).append("getRandomByLen").append(API_SUFFIX).toString();
		} else {
			return new StringBuilder(url).append("/").append(API_PREFIX).append("getRandomByLen").append(API_SUFFIX).toString();
		}
	}
	
	public String getURLOfLoginAuthentication() {
		// Same joining rule as getURLOfGetRandomByLen, applied to loginAuthentication.
		if (url.endsWith("/")) {
			return new StringBuilder(url).append(API_PREFIX).append("loginAuthentication").append(API_SUFFIX).toString();
		} else {
			return new StringBuilder(url).append("/").append(API_PREFIX).append("loginAuthentication").append(API_SUFFIX).toString();
		}
	}
	
}
