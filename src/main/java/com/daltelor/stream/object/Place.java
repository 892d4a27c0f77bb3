/*
 * Models a place as an id_name plus a nested Location read from the object's "location" member.
 */
package com.daltelor.stream.object;

import org.json.JSONObject;

public class Place extends id_name{
	public Location location;

	public Place(JSONObject obj) {
		super(obj);
		this.location = new Location(obj);
	}

	public class Location {
		public String street = "";
		public String city = "";
		public String country = "";
		public String zip = "";
		public String latitude = "";
		public String longitude = "";

		/**
		 * Both a null place object and a missing "location" member leave every field at its ""
		 * default, so callers can read the fields without null checks.
		 */
		public Location(JSONObject obj) {
			if(obj!=null){
				 obj = obj.optJSONObject("location");
				if(obj!=null){
					this.street = obj.optString("street");
					this.city = obj.optString("city");
					this.country = obj.optString("country");
					this.zip = obj.optString("zip");
					this.latitude = obj.optString("latitude");
					this.longitude = obj.optString("longitude");
				}
			}
		}
	}

}
