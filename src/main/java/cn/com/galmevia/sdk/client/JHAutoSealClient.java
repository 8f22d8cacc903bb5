/*
 * Signs and encrypts calls to the auto-seal service's endpoints and returns their decrypted
 * replies. Each public method puts its arguments into a string map and passes it to doPost,
 * together with an endpoint URL that getURLOfMethod builds from the inherited base url. doPost
 * adds a fresh nonce and serializes the map to JSON. It then AES-encrypts that JSON with a key
 * derived from appSecret and appId, signs the ciphertext with a SHA-512 digest, posts it, and
 * decrypts the reply with the nonce or, failing that, with DEFAULT_KEY. Credentials and url are
 * read from JHClient on every call, so changes made through its setters apply to the next request.
 */
package cn.com.galmevia.sdk.client;

import cn.com.galmevia.sdk.client.common.JHClient;
import cn.com.galmevia.sdk.util.crypt.JHEncryptTool;
import cn.com.galmevia.sdk.util.http.HttpUtil;

import com.alibaba.fastjson.JSON;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

public class JHAutoSealClient extends JHClient {
	
	/**
	 * Fallback password for responses that cannot be decrypted with the request's nonce;
	 * decryptAes128 hashes it into an AES key and IV just as it does with the nonce.
	 */
	private final String DEFAULT_KEY = "DEFAULT_KEY_PLACEHOLDER"; // 默认加解密key
	/**
	 * These two instance fields hide JHClient's public static constants of the same names, so
	 * getURLOfMethod builds paths under PKIAutoSeal/api/ while the inherited URL helpers keep
	 * JHClient's own prefix.
	 */
	private final String API_SUFFIX = ".api"; //访问的路径以.api结尾
	private final String API_PREFIX = "PKIAutoSeal/api/"; //访问路径以PKIAutoSeal/api/开头
	

	public JHAutoSealClient(String appId, String appSecret, String url) {
		super(appId, appSecret, url);
	}
	
	/**
	 * 返回yyyyMMddHHmmss格式日期
	 * 
	 * @return String
	 */
	private String getTimeStamp() {
		// A new formatter is made per call, so no SimpleDateFormat, which is not thread-safe, is
		// shared between threads; the 14-digit result uses the JVM's default time zone and feeds
		// both the timestamp field and the digest.
		DateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		return sdf.format(new Date());
	}

	/**
	 * get nonce
	 */
	private String getNonce() {
		// A random UUID with its four dashes removed, leaving 32 hex characters; doPost sends it
		// inside the request and also uses it as the password for decrypting that request's
		// response.
		return UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * 计算加密业务数据时的个人秘钥
	 * 密钥的计算方式：appSecret的前12位+appid
	 * @return 个人秘钥
	 */
	private String getEncryptKey() {
		// Both length checks must pass before substring, which would throw on a secret shorter
		// than 12 characters. Example: appSecret "abcdefghijklmnop" and appId "app1" give
		// "abcdefghijklapp1".
		if (super.getAppId() == null || super.getAppId().length() == 0 
				|| super.getAppSecret() == null || super.getAppSecret().length() < 12) {
			throw new RuntimeException("invalid appId or appSecret.");
		}
		return new StringBuilder(super.getAppSecret().substring(0, 12)).append(super.getAppId()).toString();
	}

	/**
	 * 生成消息摘要,Base64( SHA-512(secret + busData + appid + timestamp))
	 * 
	 * @return 消息摘要，失败时返回空字符串
	 */
	private String genMsgDigestForReqBuss(String timestamp, String bussData) {
		// The digest input is appSecret + encrypted busData + appId + timestamp in exactly this
		// order; SHA-512 yields 64 bytes, which URL-safe Base64 without padding turns into 86
		// characters.
		try {
			byte[] hash = DigestUtils.sha512(new StringBuilder(super.getAppSecret()).append(bussData).append(super.getAppId()).append(timestamp).toString());
			return Base64.encodeBase64URLSafeString(hash);
		} catch (Exception e) {
			// Any failure yields an empty digest, and doPost still sends it.
			return "";
		}
	}

	/**
	 * uploadUserInfo<br>
	 * 上传用户信息<br>
	 * 
	 * @param params
	 *            用户信息，不能为空
	 * @return
	 * @throws Exception
	 */
	public String uploadUserInfo(Map<String, String> params) throws Exception {
		try {
			// This exception is caught just below and rethrown wrapped, so callers get a
			// RuntimeException whose cause carries the message; errors from doPost arrive wrapped
			// twice.
			if (params == null || params.isEmpty()) {
				throw new RuntimeException("Invalid argument");
			}
			// The caller's map goes to doPost as is; doPost copies it before adding the nonce, so
			// params itself is not modified.
			return this.doPost(this.getURLOfMethod("uploadUserInfo"), params);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * 按用户的身份证号、用户姓名和工号获取用户信息
	 * 
	 * @param idCardNo
	 *            用户的身份证号
	 * @param userName
	 *            用户姓名
	 * @param jobNo
	 * 			工号
	 * @return
	 * @throws Exception
	 */
	public String loadUserInfo(String idCardNo, String userName, String jobNo) throws Exception {
		try {
			// All three values go into one JSON object; null arguments are not rejected here.
			Map<String, String> busData = new HashMap<String, String>();
			busData.put("idCardNo", idCardNo);
			busData.put("userName", userName);
			busData.put("jobNo", jobNo);
			return this.doPost(
					this.getURLOfMethod("loadUserInfo"),
					busData);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 通过用户的身份证号获取签名图片
	 * 
	 * @param idCardNo
	 *            用户的身份证号
	 * @return
	 * @throws Exception  
	 */
	public String loadImgByIdCardNo(String idCardNo) throws Exception {
		try {
			Map<String, String> busData = new HashMap<String, String>();
			busData.put("idCardNo", idCardNo);
			return this.doPost(
					this.getURLOfMethod("loadImgByIdCardNo"),
					busData);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * 上传签名照片
	 * 
	 * @param idCardNo
	 *            用户的身份证号
	 * @param imgData
	 *            签名照片的base64
	 * @param imgFormat
	 *            图片格式（jpg）
	 * @return
	 * @throws Exception
	 */
	public String uploadByIdCardNo(String idCardNo, String imgData, String imgFormat) throws Exception {
		try {
			// imgData is passed through untouched, so the caller must supply it already
			// Base64-encoded.
			Map<String, String> busData = new HashMap<String, String>();
			busData.put("idCardNo", idCardNo);
			busData.put("imgData", imgData);
			busData.put("imgFormat", imgFormat);
			return this.doPost(
					this.getURLOfMethod("uploadByIdCardNo"),
					busData);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * 上传签名照片
	 * 
	 * @param idCardNo
	 *            用户的身份证号
	 * @param imgData
	 *            签名照片的base64
	 * @param imgFormat
	 *            图片格式（jpg）
	 * @param imgDataB
	 *            另一张签名照片的base64
	 * @return
	 * @throws Exception
	 */
	public String uploadByIdCardNo(String idCardNo, String imgData, String imgFormat, String imgDataB) throws Exception {
		try {
			// Same endpoint as the three-argument overload; the only difference is the extra
			// imgDataB field in the payload.
			Map<String, String> busData = new HashMap<String, String>();
			busData.put("idCardNo", idCardNo);
			busData.put("imgData", imgData);
			busData.put("imgFormat", imgFormat);
			busData.put("imgDataB", imgDataB);
			return this.doPost(
					this.getURLOfMethod("uploadByIdCardNo"),
					busData);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * 查询待同步的用户数据
	 * 
	 * @param hospital
	 *            医院编码
	 * @return
	 * @throws Exception
	 */
	public String querySyncData(String hospital) throws Exception {
		try {
			Map<String, String> busData = new HashMap<String, String>();
			busData.put("hospital", hospital);
			return this.doPost(
					this.getURLOfMethod("querySyncData"),
					busData);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * 获取指定用户的同步数据
	 * 
	 * @param idCardNo
	 *            用户的身份证号
	 * @return
	 * @throws Exception
	 */
	public String loadSyncData(String idCardNo) throws Exception {
		try {
			Map<String, String> busData = new HashMap<String, String>();
			busData.put("idCardNo", idCardNo);
			return this.doPost(
					this.getURLOfMethod("loadSyncData"),
					busData);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * 上传指定用户的同步反馈
	 * 
	 * @param idCardNo
	 *            用户的身份证号
	 * @return
	 * @throws Exception
	 */
	public String uploadFeedback(String idCardNo) throws Exception {
		try {
			Map<String, String> busData = new HashMap<String, String>();
			busData.put("idCardNo", idCardNo);
			return this.doPost(
					this.getURLOfMethod("uploadFeedback"),
					busData);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	

	/**
	 * 上传用户信息并注册
	 * 
	 * @param params
	 *            用户信息，不能为空
	 * @return
	 * @throws Exception
	 */
	public String uploadAndEnroll(Map<String, String> params) throws Exception {
		try {
			// Same non-empty rule as uploadUserInfo: a null or empty map fails before any network
			// call.
			if (params == null || params.isEmpty()) {
				throw new RuntimeException("Invalid argument");
			}
			return this.doPost(
					this.getURLOfMethod("uploadAndEnroll"),
					params);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * 判断是否有软证书
	 * @param idCardNo 用户的身份证号，不能为null
	 * @return
	 * @throws Exception
	 */
	public String hasSoftCert(String idCardNo) throws Exception {
		try {
			// Only null is rejected; an empty id string is still sent to the server.
			if (null == idCardNo) {
				throw new RuntimeException("Invalid argument");
			}
			Map<String, String> busData = new HashMap<String, String>();
			busData.put("idCardNo", idCardNo);
			return this.doPost(
					this.getURLOfMethod("hasSoftCert"),
					busData);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * 通过身份证号获取用户
	 * @param idCardNo 用户的身份证号
	 * @return
	 * @throws Exception
	 */
	public String loadUserByIdCardNo(String idCardNo) throws Exception {
		try {
			Map<String, String> busData = new HashMap<String, String>();
			busData.put("idCardNo", idCardNo);
			return this.doPost(
					this.getURLOfMethod("loadUserByIdCardNo"),
					busData);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * 该接口供微信公众号使用，按用户的身份证号、用户姓名和工号获取用户信息
	 * 
	 * @param idCardNo
	 *            用户的身份证号
	 * @param userName
	 *            用户姓名
	 * @param jobNo
	 *            工号
	 * @return
	 * @throws Exception
	 */
	public String loadUserInfoForWx(String idCardNo, String userName, String jobNo) throws Exception {
		try {
			// Same payload as loadUserInfo, sent to a different endpoint.
			Map<String, String> busData = new HashMap<String, String>();
			busData.put("idCardNo", idCardNo);
			busData.put("userName", userName);
			busData.put("jobNo", jobNo);
			return this.doPost(
					this.getURLOfMethod("loadUserInfoForWx"),
					busData);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 该接口供微信公众号使用，提交注册信息
	 * 
	 * @param params
	 *            注册信息，不能为空
	 * @return
	 * @throws Exception
	 */
	public String enrollForWx(Map<String, String> params) throws Exception {
		try {
			if (null == params || params.isEmpty()) {
				throw new RuntimeException("Invalid argument");
			}
			return this.doPost(
					this.getURLOfMethod("enrollForWx"),
					params);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 
	 * doPost()根据url与业务数据进行访问
	 * 
	 * @param url
	 * @param busData
	 * @return 解密后的响应
	 */
	private String doPost(String url, Map<String, String> busData) {
		try {
			///获取一个新的随机数
			String nonce = this.getNonce();
			///将随机数赋予业务数据中
			busData = new HashMap<String, String>(busData);
			// This runs on the copy made just above, so the caller's map, even an unmodifiable
			// one, stays unchanged; a caller-supplied "nonce" key is overwritten.
			busData.put("nonce", nonce);
			///获取当前时间
			String timestamp = this.getTimeStamp();
			///将业务数据拼接为字符串
			String busDataJson = JSON.toJSONString(busData);
			///个人密钥加密后的字符串
			String busDataEnc = JHEncryptTool.encryptAes128(busDataJson, this.getEncryptKey());
			///获取消息摘要
			String msgDigest = this.genMsgDigestForReqBuss(timestamp, busDataEnc);
			///准备参数
			Map<String, String> params = new HashMap<String, String>();
			// Only these four fields travel in the request: the business fields go encrypted
			// inside busData, while appId and timestamp go in clear and also feed the digest.
			params.put("appId", super.getAppId());
			params.put("timestamp", timestamp);
			params.put("busData", busDataEnc);
			params.put("msgDigest", msgDigest);
			///发送url请求
			String result = HttpUtil.doCaPost(url, params);
			// A null or empty response fails before any decryption is tried.
			if (result == null || "".equals(result)) {
				throw new RuntimeException("HttpResponse is null.");
			}
			/*
			 * 1.先用本次请求的随机数解密
			 * 
			 * 2.解密失败，再用默认秘钥解密
			 */
			///使用随机数解密
			String retDec = JHEncryptTool.decryptAes128(result, nonce);
			///解密失败
			if (retDec == null || "".equals(retDec)) {
				///使用默认秘钥解密
				retDec = JHEncryptTool.decryptAes128(result, DEFAULT_KEY);
			}
			///解密失败抛异常
			if (retDec == null || "".equals(retDec)) {
				// Reached when both attempts fail. decryptAes128 returns null for a wrong key or
				// corrupt data and an empty string for empty input, so both results are checked;
				// the message matches the empty-response case above.
				throw new RuntimeException("HttpResponse is null.");
			}
			///返回解密结果
			return retDec;
		} catch (Exception e) {
			// Every failure, including the RuntimeExceptions thrown above and from getEncryptKey,
			// is rewrapped here, so the original message sits in the cause.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * 拼接接口的访问地址：url + PKIAutoSeal/api/ + method + .api
	 * 
	 * @param method
	 * @return
	 */
	private String getURLOfMethod(String method) {
		// Example: a base of "svc" or "svc/" both give "svc/PKIAutoSeal/api/hasSoftCert.api"; a
		// null base url throws NullPointerException here, which the calling public method wraps.
		if (super.getUrl().endsWith("/")) {
			return new StringBuilder(super.getUrl()).append(API_PREFIX).append(method).append(API_SUFFIX).toString();
		} else {
			return new StringBuilder(super.getUrl()).append("/").append(API_PREFIX).append(method).append(API_SUFFIX).toString();
		}
	}

	

}
