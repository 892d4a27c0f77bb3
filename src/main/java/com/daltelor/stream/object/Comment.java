/*
 * Reads one comment from JSON into public fields. Missing flags default to false and a missing
 * "like_count" defaults to 0, and created_time goes through Utili.renderTimeStampLocale only when
 * it is non-empty.
 */
package com.daltelor.stream.object;

import com.daltelor.stream.Utili;

import org.json.JSONObject;

public class Comment {
	public boolean can_remove;
	public id_name from;
	public String message;
	public int likes_count;
	public String created_time;
	public String id;
	public JSONObject likes_obj;
	public boolean user_likes;

	public Comment(JSONObject obj) {
		super();
		this.id = obj.optString("id");
		this.message = obj.optString("message");
		String time = obj.optString("created_time");
		if (!time.equals(""))
			this.created_time = Utili.renderTimeStampLocale(time);
		this.likes_count = obj.optInt("like_count");
		this.likes_obj=obj.optJSONObject("likes");

		this.user_likes=obj.optBoolean("user_likes",false);
		this.can_remove = obj.optBoolean("can_remove", false);
		// Unlike the other fields, from stays null when the sender object is absent.
		JSONObject JS=obj.optJSONObject("from");
		if(JS!=null)
			this.from=new id_name(JS);
	}

}
