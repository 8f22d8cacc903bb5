/*
 * Checks that JHClient builds identical endpoint URLs whether or not the base URL ends in a slash,
 * so a trailing slash never doubles up before "PKIAuth".
 */
package cn.com.galmevia.sdk.client.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JHClientTest {

	@Test
	public void urlsWithAndWithoutTrailingSlash() {
		JHClient plain = new JHClient("app01", "0123456789abcdef", "http://127.0.0.1:8080");
		JHClient slash = new JHClient("app01", "0123456789abcdef", "http://127.0.0.1:8080/");
		assertEquals("http://127.0.0.1:8080/PKIAuth/api/getRandomByLen.api", plain.getURLOfGetRandomByLen());
		assertEquals("http://127.0.0.1:8080/PKIAuth/api/getRandomByLen.api", slash.getURLOfGetRandomByLen());
		assertEquals("http://127.0.0.1:8080/PKIAuth/api/loginAuthentication.api", plain.getURLOfLoginAuthentication());
		assertEquals("http://127.0.0.1:8080/PKIAuth/api/loginAuthentication.api", slash.getURLOfLoginAuthentication());
	}

}
