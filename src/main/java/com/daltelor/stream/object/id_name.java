/*
 * Holds an id and a name read from JSON, both "" when the object is null.
 */
package com.daltelor.stream.object;

import org.json.JSONObject;

public class id_name {
	public String id = "";
	public String name = "";

	public id_name(JSONObject obj) {
		if (obj != null) {
			this.id = obj.optString("id");
			this.name = obj.optString("name");
		}
	}
}
