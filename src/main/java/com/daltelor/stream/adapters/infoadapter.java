/*
 * Fetches one Graph object with the given params and fills an ArrayAdapter of label and value
 * pairs with it. scaricaInfo starts the progress bar and the request; infoCallback, reached
 * through the activity, stops it and replaces the rows, and exit empties them.
 */
package com.daltelor.stream.adapters;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.daltelor.stream.R;
import com.daltelor.stream.Utili;
import com.daltelor.stream.utili.FbError;
import com.daltelor.stream.utili.Qapi;
import com.daltelor.stream.utili.fbApi;
import com.daltelor.stream.utili.setProgressBar;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The details of a profile or album as label and value rows, loaded by an AQuery request whose
 * answer comes back through the activity's public infoCallback.
 */
public class infoadapter {
	private Activity act;
	private setProgressBar PB;
	public ArrayAdapter<String[]> infoArrayAdapter;

	public infoadapter(Activity act, setProgressBar pb) {
		this.act = act;
		this.PB = pb;
		// Each item is a two-string array: index 0 the label, 1 the value.
		infoArrayAdapter = new ArrayAdapter<String[]>(act, R.layout.info_sing, new ArrayList<String[]>()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null)
					convertView = infoadapter.this.act.getLayoutInflater().inflate(R.layout.info_sing, parent, false);
				((TextView) convertView.findViewById(R.id.fb_info_name)).setText(getItem(position)[0]);
				((TextView) convertView.findViewById(R.id.fb_info_value)).setText(getItem(position)[1]);
				return convertView;
			}
		};
	}

	public void scaricaInfo(String id, Bundle params) {
		PB.onStart();
		// A copy, so the caller's bundle does not get the access token.
		Bundle p = new Bundle(params);
		p.putString("access_token", Utili.getAccessToken(id));
		new AQuery(act).ajax(fbApi.GRAPH_PATH + id + "?" + Qapi.encodeUrl(p), String.class, act, "infoCallback");
	}

	/**
	 * One row a field, but the id and the picture; a nested object shows its name, a list the
	 * names of its entries.
	 */
	public void infoCallback(String url, String response, AjaxStatus status) {
		PB.onComplete();
		// On a failed request the toast shows the status and the old rows stay.
		if (response == null) {
			Qapi.mostraToastErrorePost(act, status);
			return;
		}
		try {
			JSONObject ob = Qapi.parseJson(response, act);
			// Cleared only once the reply parses, so a bad reply also keeps the old rows.
			infoArrayAdapter.clear();
			for (Iterator<String> it = ob.keys(); it.hasNext();) {
				String key = it.next();
				if (key.equals("id") || key.equals("picture"))
					continue;
				Object v = ob.get(key);
				// A list comes from an object's data array or a bare array:
				// {"data":[{"name":"A"},{"name":"B"}]} shows "A, B", {"name":"Rome"} shows "Rome",
				// other values their text.
				JSONArray list = v instanceof JSONObject ? ((JSONObject) v).optJSONArray("data") : v instanceof JSONArray ? (JSONArray) v : null;
				String value = v instanceof JSONObject ? ((JSONObject) v).optString("name") : v.toString();
				if (list != null) {
					value = "";
					for (int i = 0; i < list.length(); i++)
						value += (i > 0 ? ", " : "") + list.getJSONObject(i).optString("name");
				}
				// Underscores become spaces in the label, so relationship_status reads
				// relationship status.
				infoArrayAdapter.add(new String[] { key.replace('_', ' '), value });
			}
		} catch (JSONException e) {
			// A JSON error midway keeps the rows added before it.
			e.printStackTrace();
		} catch (FbError e) {
			e.printStackTrace();
		}
	}

	public void exit() {
		infoArrayAdapter.clear();
	}
}
