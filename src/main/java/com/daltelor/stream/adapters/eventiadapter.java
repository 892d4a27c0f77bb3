/*
 * Loads a user's events, or a search, as JSON through Qapi, parses them on a worker thread and
 * shows one list row per event. scaricaGraph starts the request and the progress bar. eveCallback
 * stops the bar, parses the reply and hands it to setEv, which builds Eventi items with getEventi
 * and adds them on the UI thread. The flag first decides whether a reply replaces the list or is
 * appended to it. Tapping an event row in the inner EvAdapter opens that event, and onClick on the
 * next-page button fetches the following page with the parameters stored on that item.
 */
package com.daltelor.stream.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.daltelor.stream.R;
import com.daltelor.stream.Utili;
import com.daltelor.stream.utili.FbError;
import com.daltelor.stream.utili.Qapi;
import com.daltelor.stream.utili.fbApi;
import com.daltelor.stream.utili.log;
import com.daltelor.stream.utili.setProgressBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class eventiadapter implements View.OnClickListener {

	private String graph;
	private setProgressBar PB;
	private Activity act;
	public ArrayAdapter<Eventi> evArrayAdapter;
	private String ev_resp = "";
	private String userID;
	/**
	 * True until the first reply is handled; while true, scaricaGraph always sends its request and
	 * the reply clears the list before adding.
	 */
	public Boolean first = true;
	private int Limit = 10000;
	
	public eventiadapter(Activity activity, String UserID, String graph, Bundle params, setProgressBar progressBar) {
		act = activity;
		userID = UserID;
		this.graph = graph;
		// Every graph but "search" is relative to the user, so UserID "42" with graph "events"
		// gives "42/events".
		if(!graph.equals("search"))
			this.graph = userID + "/" + graph;
		PB = progressBar;
		evArrayAdapter = new EvAdapter(act, R.layout.eventi_list, new ArrayList<Eventi>(), this, userID);
	}
	
	public void scaricaGraph(String graph, Bundle bu, int limit) {
		this.graph = graph;
		// A request runs only while no response text is held or the list is still on its first
		// load; onClick empties ev_resp so next-page requests get through.
		if(ev_resp.equals("") || first) {
			log.LogI("Start request " + graph);
        	PB.onStart();
        	// -1 means the caller set no limit and falls back to 10000; any other value, including
        	// 0, is sent unchanged and kept for next-page requests.
        	Limit = limit == -1 ? 10000 : limit;
        	bu.putString("limit", String.valueOf(Limit));
        	// The last argument is the name of eveCallback below, so the two must stay in step.
        	Qapi.getEvents(act, graph, bu, "eveCallback");
		}
	}

	public void eveCallback(String url, String response, AjaxStatus status) {
		PB.onComplete();
		if(response != null) {
			log.LogD("Durata posts: " + String.valueOf(status.getDuration()));
        	JSONObject jo = null;
			try {
				jo = Qapi.parseJson(response, act);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (FbError e) {
				e.printStackTrace();
			}
    		// Both a malformed body and an FbError end here with jo null, so the list is left as
    		// it was.
    		if(jo == null) {
    			log.LogE("Response = null. Return");
    			return;
    		}
			
    		// Only the first page replaces the old rows; later pages are appended.
    		if (first) {
    			evArrayAdapter.clear();
    		}
    		first = false;
    		// Parsing runs off the UI thread, and setEv posts the adds back to it.
    		new Thread(new setEv(jo)).start();
    	}
		else Qapi.mostraToastErrorePost(act, status);
	}
	
	public void exit() {
		evArrayAdapter.clear();
	}

	/**
	 * Builds one Eventi per entry of the "data" array, and a missing "data" gives an empty array.
	 * Each entry must have picture.data, else getJSONObject throws and the whole batch is lost.
	 */
	private Eventi[] getEventi(JSONObject obj) throws JSONException {
		JSONArray posts = null;
        try {
        	posts = obj.getJSONArray("data");
		} catch (JSONException e) {
			e.printStackTrace();
		}

        int n = posts != null ? posts.length() : 0;
        Eventi[] items = new Eventi[n];
        for (int i=0; i < n; i++) {
            JSONObject JO = posts.getJSONObject( i );
            items[i] = new Eventi();
            items[i].id = JO.optString("id");
            items[i].name = JO.optString("name");
            items[i].startdate = Utili.renderTimeStampLocale( JO.optString("start_time") );
            items[i].enddate = Utili.renderTimeStampLocale( JO.optString("end_time") );
            items[i].location = JO.optString("location");
            items[i].status = JO.optString("rsvp_status");
            JSONObject jo;
            jo = JO.getJSONObject("picture").getJSONObject("data");
            items[i].picture = jo.optString("url");
       }
       return items;
	} // getEventi
	
	@Override
	public void onClick(View v) {
		// The tag is the list position set in getView; a position past the current end is skipped
		// by the check below.
		final int n = (Integer)v.getTag();
       	if(n < evArrayAdapter.getCount()) {
       		final Eventi pi = evArrayAdapter.getItem(n);
       		switch(v.getId()) {
    		
       		case R.id.fb_btn_eventi:
	       		// Marking first false makes the next page append to the rows instead of replacing
	       		// them.
	       		first = false;
	       		ev_resp = "";
	       		if(pi.NextStr != null && !pi.NextStr.isEmpty())
	       			scaricaGraph(graph, pi.NextStr, Limit);
	       		evArrayAdapter.remove(pi); // questo va messo per ultimo
       		break;
       		} // switch
       	}
	} 

    private class EvView {
        private TextView NameView, DateView, LocView, StatusView;
        private TableRow TBev, TBnext;
        private ImageView AvatarView;
    }
	
    private class EvAdapter extends ArrayAdapter<Eventi> implements View.OnClickListener {
    	
        private LayoutInflater inflater;
        private int resource;
        private Context context;
        private String UserId;
        private AQuery listAq;
        private int AvatWidth;

        public EvAdapter(Activity context, int resourceId, List<Eventi> objects, View.OnClickListener BtnNextListener, String UserID) {
            super(context, resourceId, objects);
            resource = resourceId;
            inflater = (LayoutInflater)context.getSystemService( Activity.LAYOUT_INFLATER_SERVICE );    
            this.context = context;
            UserId = UserID;
            listAq = new AQuery(context);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	EvView viewHolder;
            if(convertView == null) {
                convertView = inflater.inflate(resource, parent, false);
                viewHolder = new EvView();
                viewHolder.AvatarView = (ImageView)convertView.findViewById(R.id.fb_eventi_img);
                // The avatar width is read from the inflated layout and passed to Utili so the
                // image is sized to its slot.
                AvatWidth = viewHolder.AvatarView.getLayoutParams().width;
                viewHolder.NameView = (TextView)convertView.findViewById(R.id.fb_eventi_name);
                viewHolder.DateView = (TextView)convertView.findViewById(R.id.fb_eventi_start);
                viewHolder.LocView = (TextView)convertView.findViewById(R.id.fb_eventi_loc);
                viewHolder.StatusView = (TextView)convertView.findViewById(R.id.fb_eventi_resp);
                viewHolder.TBev = (TableRow)convertView.findViewById(R.id.fb_tb_eventi);
                viewHolder.TBnext = (TableRow)convertView.findViewById(R.id.eventi_tb_next);
                viewHolder.TBev.setOnClickListener(this);
                convertView.setTag(viewHolder);
            }
            else {
                viewHolder = (EvView) convertView.getTag();
            }

            // Set on every bind, not only on inflate, since a recycled row may now show another
            // position.
            viewHolder.TBev.setTag(position);
            
            Eventi item = getItem(position);
                       
            // A next-page item hides the event row and shows the next row; normal items do the
            // reverse, so a recycled view never keeps the wrong row visible.
            if (!item.isNext) {
	            AQuery aq = listAq.recycle(convertView);
	            Utili.setImageToView(aq, viewHolder.AvatarView, item.picture, AvatWidth);
	            viewHolder.NameView.setText(item.name);
	            viewHolder.LocView.setText(item.location);
	            viewHolder.DateView.setText(item.startdate);
	            viewHolder.StatusView.setText(item.status);
	            viewHolder.TBnext.setVisibility(View.GONE);
	            viewHolder.TBev.setVisibility(View.VISIBLE);
            }
            else {
            	viewHolder.TBev.setVisibility(View.GONE);
            	viewHolder.TBnext.setVisibility(View.VISIBLE);
            }
            return convertView;
        } // getView

		@Override
		public void onClick(View v) {
			final int n = (Integer)v.getTag();
           	if(n < getCount()) {
           		final Eventi pi = getItem(n);
           		switch(v.getId()) {
           		
           		case R.id.fb_tb_eventi:
           			fbApi.mostraEvento(context, UserId, pi.id, pi.name, pi.startdate, pi.enddate, pi.status);
           		break;
           		} // switch
           	}
		} // OnClick
    } // class EvAdapter
	
    /**
     * Worker task that parses the JSON with getEventi, then adds the items on the UI thread, since
     * ArrayAdapter changes belong on that thread.
     */
    private class setEv implements Runnable {
    	private Eventi[] ListaEventi = null;
    	private JSONObject jo = null;
    	
    	public setEv(JSONObject jo) {
    		this.jo = jo;
    	}
    	
    	@Override
		public void run() {
        	try {
    			ListaEventi = getEventi(jo);
    		} catch (JSONException e) {
    			e.printStackTrace();
    		} 
    		
	    	act.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Stays -1 when parsing failed, so the loop adds nothing.
					int n = -1;
					if(ListaEventi != null) 
						n = ListaEventi.length;
					for(int i = 0; i < n; ++i)
						evArrayAdapter.add( ListaEventi[i] );
				}
	    	});
    	}
    } // setEv

    private class Eventi {
    	private String name, id;
    	private String startdate, enddate, location, status, picture;
    	private Boolean isNext = false;
    	/**
    	 * Request parameters of the next page, read by onClick when this item stands for the
    	 * next-page button.
    	 */
    	private Bundle NextStr;
    } // Eventi
} // eventiadapter
