/*
 * Command-line demo that runs five JHAutoSealClient operations in a row against a given server and
 * prints each raw reply string, using one ID card number throughout so the later calls refer to
 * the record uploaded first.
 */
import cn.com.galmevia.sdk.client.JHAutoSealClient;

import java.util.HashMap;
import java.util.Map;

/**
 * The library's example: arguments url, appId, appSecret.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		// The constructor takes appId, appSecret and then the base URL, so the command-line order
		// url, appId, appSecret is rearranged here.
		JHAutoSealClient client = new JHAutoSealClient(args[1], args[2], args[0]);
		Map<String, String> user = new HashMap<String, String>();
		user.put("idCardNo", "110101199003070011");
		user.put("userName", "Zhang San");
		user.put("jobNo", "A001");
		user.put("hospital", "H01");
		System.out.println("uploadUserInfo: " + client.uploadUserInfo(user));
		System.out.println("uploadByIdCardNo: " + client.uploadByIdCardNo("110101199003070011", "aW1n", "jpg"));
		System.out.println("loadUserInfo: " + client.loadUserInfo("110101199003070011", "Zhang San", "A001"));
		System.out.println("loadImgByIdCardNo: " + client.loadImgByIdCardNo("110101199003070011"));
		// The hospital code passed here matches the "hospital" entry of the uploaded user map.
		System.out.println("querySyncData: " + client.querySyncData("H01"));
	}

}
