/*
 * Builds a check-in record from a JSON object, keeping the source object in jsobj. The nested
 * sender, place and application go through id_name and Place, which accept null and keep empty
 * strings, so from, place and application are always non-null. tags and likes stay null unless
 * their object holds a "data" array.
 */
package com.daltelor.stream.object;

import com.daltelor.stream.Utili;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckinOb {
	public JSONObject jsobj;
	public String id;
	public id_name from;
	public id_name[] tags;
	public String message;
	public Place place;
	public id_name application;
	public String created_time;
	public id_name[] likes;

	public String type;

	public CheckinOb(JSONObject js_obj) throws JSONException {
		super();
		this.jsobj = js_obj;

		JSONObject JO=js_obj;
		this.id = JO.optString("id");

		JSONObject JS = JO.optJSONObject("from");
		this.from = new id_name(JS);

		JS=JO.optJSONObject("tags");
		if(JS!=null){
			JSONArray JA = JS.optJSONArray("data");
			if (JA != null) {
				int m=JA.length();
				this.tags=new id_name[m];
				for (int j = 0; j < m; j++) {
					JS = JA.getJSONObject(j);
					this.tags[j] = new id_name(JS);
				}
			}
		}

		this.message = JO.optString("message");

		JS = JO.optJSONObject("place");
		this.place = new Place(JS);

		JS = JO.optJSONObject("application");
		this.application = new id_name(JS);

		String time=JO.optString("created_time");
		// optString yields "" for a missing key, so the time is converted only when present and
		// otherwise created_time stays null.
		if(!time.equals(""))
			this.created_time=Utili.renderTimeStampLocale(time);

		JS = JO.optJSONObject("likes");
		if(JS!=null){
			JSONArray JA = JS.optJSONArray("data");
			if (JA != null) {
				int m=JA.length();
				this.likes=new id_name[m];
				for (int j = 0; j < m; j++) {
					JS = JA.getJSONObject(j);
					this.likes[j] = new id_name(JS);
				}
			}
		}

	}
}
