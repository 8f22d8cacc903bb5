/*
 * Checks that JHEncryptTool's AES-128 helpers round-trip JSON containing Chinese text, and that
 * decrypting with a different key gives null instead of throwing.
 */
package cn.com.galmevia.sdk.util.crypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class JHEncryptToolTest {

	@Test
	public void chineseTextRoundTripsAndWrongKeyGivesNull() {
		String enc = JHEncryptTool.encryptAes128("{\"userName\":\"张三\"}", "0123456789abapp01");
		assertEquals("{\"userName\":\"张三\"}", JHEncryptTool.decryptAes128(enc, "0123456789abapp01"));
		assertNull(JHEncryptTool.decryptAes128(enc, "0123456789abapp02"));
	}

}
