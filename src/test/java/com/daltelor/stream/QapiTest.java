/*
 * Tests Qapi under Robolectric, which supplies Bundle: parseJson must turn both error formats of a
 * reply body, and a bare false, into FbError, and encodeUrl and decodeUrl must round-trip
 * parameters.
 */
package com.daltelor.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Bundle;

import com.daltelor.stream.utili.FbError;
import com.daltelor.stream.utili.Qapi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QapiTest {
	/**
	 * Gives the code of the FbError that parsing the body throws, and fails the test when nothing
	 * is thrown; the return after fail is only there because the compiler does not know that fail
	 * always throws.
	 */
	private static int errorCode(String body) throws Exception {
		try {
			Qapi.parseJson(body, null);
		} catch (FbError e) {
			return e.getErrorCode();
		}
		fail("no FbError for " + body);
		return 0;
	}

	@Test
	public void parseJsonTurnsErrorsIntoFbError() throws Exception {
		// A bare JSON value such as true comes back wrapped in an object under the key value.
		assertTrue(Qapi.parseJson("true", null).getBoolean("value"));
		assertEquals("1", Qapi.parseJson("{\"id\":\"1\"}", null).getString("id"));
		assertEquals(190, errorCode("{\"error\":{\"message\":\"expired\",\"type\":\"OAuthException\",\"code\":190}}"));
		// The older error_code and error_msg form must give the same kind of FbError as the error
		// object above.
		assertEquals(102, errorCode("{\"error_code\":102,\"error_msg\":\"Session key invalid\"}"));
		assertEquals(0, errorCode("false"));
	}

	@Test
	public void urlParametersRoundTrip() {
		Bundle b = new Bundle();
		b.putString("q", "SELECT uid FROM user WHERE uid=me()");
		// The & and = in this value must be escaped by encodeUrl, or decoding would split it into
		// a second parameter.
		b.putString("access_token", "a&b=c");
		Bundle back = Qapi.decodeUrl(Qapi.encodeUrl(b));
		assertEquals(b.getString("q"), back.getString("q"));
		assertEquals("a&b=c", back.getString("access_token"));
		// Only the query after ? is read, and each value is percent-decoded, so the escaped url
		// parameter comes back as a plain address.
		assertEquals("https://x/y.png", Qapi.decodeUrl("https://h/safe_image.php?d=1&url=https%3A%2F%2Fx%2Fy.png").getString("url"));
		assertTrue(Qapi.decodeUrl(null).isEmpty());
		assertEquals("", Qapi.encodeUrl(null));
	}
}
