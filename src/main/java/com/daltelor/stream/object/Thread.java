/*
 * Parses a message thread from JSON into public fields, keeping the source object in jsobj. Scalar
 * fields use opt getters with defaults. tags, participants, former_participants and senders are
 * parsed only when their key is present and not JSON null, and the three user lists come from each
 * member's "data" array through getUsers. A JSONException in any of those four blocks is printed,
 * and that field is left null or partly filled, so the constructor never throws JSONException.
 */
package com.daltelor.stream.object;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Thread {
    public String id;
    public String snippet;
    public String updated_time;
    public boolean can_reply;
    public int message_count;
    public int unread_count;
    public boolean is_subscribed;
    public String[] tags;
    public Users[] senders;
    public Users[] participants;
    public Users[] former_participants;
    public String link;

    public JSONObject jsobj;

    public Thread(JSONObject jo)
    {
        jsobj=jo;
        id=jo.optString("id");
        snippet=jo.optString("snippet");
        updated_time=jo.optString("updated_time");
        message_count=jo.optInt("message_count");
        unread_count=jo.optInt("unread_count");
        can_reply=jo.optBoolean("can_reply");
        is_subscribed=jo.optBoolean("is_subscribed");
        link=jo.optString("link");

        // The tags array is allocated before the loop, so an entry without a "name" ends the loop
        // and leaves the later slots null.
        if(!jo.isNull("tags"))
            try {
                JSONArray ja=jo.getJSONObject("tags").getJSONArray("data");
                int n=ja.length();
                this.tags=new String[n];
                for(int i=0;i<n;i++)
                    this.tags[i]=new String(ja.getJSONObject(i).getString("name"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        if(!jo.isNull("participants"))
            try {
                this.participants=getUsers(jo.getJSONObject("participants"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        if(!jo.isNull("former_participants"))
            try {
                this.former_participants=getUsers(jo.getJSONObject("former_participants"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        if(!jo.isNull("senders"))
            try {
                this.senders=getUsers(jo.getJSONObject("senders"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

    }

    /**
     * Returns null, not an empty array, when the object has no "data" array; an element that is
     * not an object throws.
     */
    private Users[] getUsers(JSONObject jo) throws JSONException {
        Users[] users_ar=null;
        JSONArray ja=jo.optJSONArray("data");
        if(ja!=null){
            int n=ja.length();
            users_ar=new Users[n];
            for(int i=0;i<n;i++)
                users_ar[i]=new Users(ja.getJSONObject(i));
        }
        return users_ar;
    }
    /**
     * Users is an inner class, so its instances are created through a Thread; email is "" when
     * absent.
     */
    public class Users extends id_name{
        public String email;
        public Users(JSONObject jo)
        {
            super(jo);
            email = jo.optString("email");
        }
    }
    public class Tags{
        public String tags;

        public Tags(JSONObject jo)
        {
            tags=jo.optString("name");
        }
    }
}
