/*
 * Builds Facebook mobile-site URLs for feed posts, friend pages, messages, login or any web page,
 * and shows them in a WebDialog. The public show methods fill a parameter Bundle or set mFriendID,
 * then showDialog picks the URL by type, creates the dialog with an FbWebClient, shows it and
 * starts loading. The client checks each navigation for the fbconnect redirect; when it sees it,
 * it parses the returned values, shows a toast for a successful feed post and dismisses the
 * dialog. A load error or a cancel also dismisses it. mType and dialog hold the state of the
 * latest call and are shared with the client.
 */
package com.daltelor.stream.utili;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.WebDialog;
import com.androidquery.util.AQUtility;
import com.daltelor.stream.R;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Classe per la visualizzazione e gestione del dialogo di facebook
 */

public class FbDialog {

	private static final String APP_ID = "YOUR_FACEBOOK_APP_ID";

	private static final String BASE_URL = "https://m.facebook.com/";

	// Stringhe per il redirect e gli endpoint dei dialoghi di Facebook
	private static final String REDIRECT_URI = "fbconnect://success";
	private static final String OAUTH_ENDPOINT = BASE_URL
			+ "dialog/oauth?";

	private static final String FEED_ENDPOINT = BASE_URL
			+ "dialog/feed?";

	private static final String MESS_ENDPOINT = BASE_URL
			+ "chat/messages.php?";

	private static final int TYPE_OAUTH = 0;
	public static final int TYPE_FRIENDS = 1;
	public static final int TYPE_FEED = 2;
	public static final int TYPE_MESS = 3;
	public static final int TYPE_PAGE = 4;
	/**
	 * Not final: the login case sets it to null, and every later dialog from this process then
	 * gets a null user agent.
	 */
	private static String USER_AGENT = "Mozilla/5.0 (X11; U; Linux i686; en-GB) AppleWebKit/533.3 (KHTML, like Gecko) rekonq Safari/533.3";

	private Context mAct;

	private int mType;

	private String mFriendID;
	private WebDialog dialog;

	/**
	 * Empty fields are left out of the request, except "to", which is always sent even when empty.
	 */
	public static class feedDialog {

		public String redirect_uri = REDIRECT_URI;
		public String display = "touch";
		public String from = "";
		public String to = "";
		public String link = "";
		public String picture = "";
		public String name = "";
		public String caption = "";
		public String description = "";
	}
	public FbDialog(Context act) {
		mAct = act;
	}
	public void showFeedDialog(feedDialog fD) {

		Bundle bd = new Bundle();

		bd.putString("app_id", APP_ID);
		bd.putString("redirect_uri", fD.redirect_uri);
		bd.putString("display", fD.display);

		if(!"".equals(fD.from))
			bd.putString("from", fD.from);

		bd.putString("to", fD.to);

		if(!"".equals(fD.link))
			bd.putString("link", fD.link);

		if(!"".equals(fD.picture))
			bd.putString("picture", fD.picture);

		if(!"".equals(fD.name))
			bd.putString("name", fD.name);

		if(!"".equals(fD.description))
			bd.putString("description", fD.description);

		if(!"".equals(fD.caption))
			bd.putString("caption", fD.caption);

		showDialog(TYPE_FEED, bd);
	}

	/**
	 * The target id goes into a field because showDialog reads it from there rather than from a
	 * parameter.
	 */
	public void showFriendReqDialog(String toUserID) {
		mFriendID = toUserID;
		showDialog(TYPE_FRIENDS, null);
	}


	public void showSendMessage(String toUserID) {
		mFriendID = toUserID;
		showDialog(TYPE_MESS, null);

	}
	public void showWebSiteUrl(String url) {
		Bundle  bd = new Bundle();
		bd.putString("url", url);
		showDialog(TYPE_PAGE, bd);
	}
	private void showDialog(int type, Bundle params) {

		mType = type;
		log.LogI("load dialogo id " + mType);
		
		Bundle parameters = new Bundle();
		String wurl = "";
		switch (mType) {
		case TYPE_OAUTH:
			parameters.putString("client_id", APP_ID);
			parameters.putString("type", "user_agent");
			parameters.putString("redirect_uri", REDIRECT_URI);
			parameters.putString("display", "touch");
			wurl = OAUTH_ENDPOINT + encodeUrl(parameters);
			USER_AGENT = null;
			break;
		case TYPE_FRIENDS:
			wurl = BASE_URL + mFriendID;
			break;
		case TYPE_FEED:
			wurl = FEED_ENDPOINT+ encodeUrl(params);
			break;
		case TYPE_MESS:
			if (null != mFriendID) {
				if ("".equals(mFriendID))
					wurl = BASE_URL + "messages/compose";
				else {
					parameters.putString("id", mFriendID);
					wurl = MESS_ENDPOINT + encodeUrl(parameters);
				}

			} else
				wurl = BASE_URL + "messages/";

			break;
		case TYPE_PAGE:
			// Reads params without a null check; showWebSiteUrl is the only caller that uses this
			// type, and it always passes a Bundle.
			wurl = params.getString("url");
			break;
		default:
			break;
		}

		FbWebClient client = new FbWebClient();
		dialog = new WebDialog(mAct, wurl, client, USER_AGENT);
		dialog.setOnCancelListener(client);
		// The dialog is shown before loading starts, and shown again from onPageFinished.
		this.show();
		dialog.load();
	}

	private void show() {
		if (dialog != null)
			new AQuery(mAct).show(dialog);
	}

	private void dismiss() {
		if (dialog != null) {
			new AQuery(mAct).dismiss(dialog);
			dialog = null;
		}
	}

	private void failure() {
		dismiss();

	}
	/**
	 * Joins the pairs as URL-encoded key=value with "&" in between, in keySet order, e.g.
	 * {display=touch, to=42} gives display=touch&to=42. A key with a null value writes no pair but
	 * still adds its separator.
	 */
	static String encodeUrl(Bundle parameters) {

		if (parameters == null) {
			return "";
		}

		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (String key : parameters.keySet()) {
			if (first)
				first = false;
			else
				sb.append("&");
			try {
				if (null != parameters.getString(key))
					sb.append(URLEncoder.encode(key, "UTF-8") + "="
							+ URLEncoder.encode(parameters.getString(key), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		return sb.toString();
	}

	/**
	 * Values from the fragment are merged after the query, so a fragment key replaces a query key
	 * with the same name. A URL that cannot be parsed gives an empty Bundle.
	 */
	private static Bundle parseUrl(String url) {
		try {
			URL u = new URL(url);
			Bundle b = Qapi.decodeUrl(u.getQuery());
			b.putAll(Qapi.decodeUrl(u.getRef()));
			return b;
		} catch (MalformedURLException e) {
			return new Bundle();
		}
	}

	private class FbWebClient extends WebViewClient implements DialogInterface.OnCancelListener {

		private boolean checkDone(String url) {


			// Called from both shouldOverrideUrlLoading and onPageStarted, so the redirect is
			// caught by whichever callback sees it. Returning true stops the WebView from loading
			// the fbconnect URL.
			if(url.startsWith(REDIRECT_URI)){

				CookieSyncManager.getInstance().sync();
				// java.net.URL has no handler for the fbconnect scheme, so the prefix is swapped
				// for an https URL before parsing.
				Bundle values = parseUrl(url.replace(REDIRECT_URI, "https://www.example.com"));

				switch (mType) {
				case TYPE_FEED:
					if (null != values.getString("post_id"))
						Toast.makeText(mAct, mAct.getResources().getString(R.string.fb_pubblica_ok), Toast.LENGTH_LONG).show();
				}

				// dismiss also clears dialog, so any later show or dismiss does nothing.
				dismiss();
				return true;
			}
			return false;
		}
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
				AQUtility.debug("return url: " + url);
			return checkDone(url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon){

			AQUtility.debug("started",url);

			
			if(!checkDone(url))
				super.onPageStarted(view, url, favicon);

		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			show();
			AQUtility.debug("finished",url);

		}


		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Any load error closes the dialog without telling the caller.
			failure();
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			failure();
		}



	}


}
