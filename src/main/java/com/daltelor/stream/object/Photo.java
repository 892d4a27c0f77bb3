/*
 * Reads a photo from JSON: id and picture always, and the remaining fields only when full is true,
 * through getFullPhoto.
 */
package com.daltelor.stream.object;

import org.json.JSONException;
import org.json.JSONObject;

public class Photo {
	public String id;
	public String picture;

	public String name;
	public String source;
	public int height;
	public int width;
	public String link;
	public String created_time;
	public String updated_time;
	public int position;
	public id_name from;

	public Photo(JSONObject obj, Boolean full) throws JSONException {
		super();
		this.id = obj.optString("id");
		this.picture = obj.optString("picture");
		if (full)
			getFullPhoto(obj);
	}

	private void getFullPhoto(JSONObject obj) throws JSONException {
		this.name = obj.optString("name");
		this.source = obj.optString("source");
		this.height = obj.optInt("height");
		this.width = obj.optInt("width");
		this.link = obj.optString("link");
		// Times are kept as the raw strings, not passed through Utili as in the check-in and
		// comment classes.
		this.created_time = obj.optString("created_time");
		this.updated_time = obj.optString("updated_time");
		this.position = obj.optInt("position");
		// getJSONObject throws JSONException when "from" is missing, so full mode needs a sender
		// object.
		this.from=new id_name(obj.getJSONObject("from"));
	}
}
