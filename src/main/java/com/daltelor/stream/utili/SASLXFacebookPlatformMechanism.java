package com.daltelor.stream.utili;

import android.os.Bundle;

import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.sasl.SASLMechanism;
import org.jivesoftware.smack.util.StringUtils;

import java.io.IOException;
import java.net.URLEncoder;

/**
 * The chat server's X-FACEBOOK-PLATFORM SASL mechanism: the user name is the application id, the
 * password the access token. The server's challenge carries method and nonce, which the response
 * returns with the token.
 */
public class SASLXFacebookPlatformMechanism extends SASLMechanism {
	private String apiKey;
	private String accessToken;

	public SASLXFacebookPlatformMechanism(SASLAuthentication saslAuthentication) {
		super(saslAuthentication);
	}

	@Override
	protected String getName() {
		return "X-FACEBOOK-PLATFORM";
	}

	@Override
	public void authenticate(String apiKey, String host, String accessToken) throws IOException, XMPPException {
		this.apiKey = apiKey;
		// hostname belongs to SASLMechanism and is set here for it.
		this.hostname = host;
		this.accessToken = accessToken;
		// The empty initial response makes the server answer with the challenge handled below.
		getSASLAuthentication().send(new AuthMechanism(getName(), ""));
	}

	@Override
	public void challengeReceived(String challenge) throws IOException {
		// The challenge is base64 of a urlencoded query string. A missing method or nonce becomes
		// "".
		Bundle c = Qapi.decodeUrl(new String(StringUtils.decodeBase64(challenge), "UTF-8"));
		// Every value is urlencoded. call_id is the current time in ms.
		String response = "api_key=" + URLEncoder.encode(apiKey, "UTF-8") + "&call_id=" + System.currentTimeMillis()
				+ "&method=" + URLEncoder.encode(c.getString("method", ""), "UTF-8") + "&nonce="
				+ URLEncoder.encode(c.getString("nonce", ""), "UTF-8") + "&access_token="
				+ URLEncoder.encode(accessToken, "UTF-8") + "&v=1.0";
		// false asks for base64 without line breaks.
		getSASLAuthentication().send(new Response(StringUtils.encodeBase64(response.getBytes("UTF-8"), false)));
	}
}
