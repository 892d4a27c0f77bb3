/*
 * Fetches all videos of a Graph object in a single request of up to 10000 entries and shows them
 * in a list, newest first. scaricaVideos starts the request through Qapi, passing videoCallback by
 * name. The callback parses the reply and hands it to a background Runnable. That Runnable builds
 * and sorts Video objects and then posts the adds back to the UI thread. `first` makes the first
 * successful reply replace the list's current rows.
 */
package com.daltelor.stream.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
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
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class videoadapter {
	private Activity act;
	private setProgressBar PB;
	public Boolean first = true;
	public ArrayAdapter<Video> videoArrayAdapter;
	public videoadapter(Activity activity,setProgressBar progressBar) {
		this.act=activity;
		this.PB=progressBar;
		videoArrayAdapter = new VideoAdapter(act,R.layout.video_list,new ArrayList<Video>());
	}
	/**
	 * Builds the path from the ID. For example, ID "123" with uploaded set gives
	 * "123/videos/uploaded", and without it gives "123/videos". Only one request is made, with no
	 * paging.
	 */
	public void scaricaVideos(String ID,Boolean uploaded){
		Bundle params = new Bundle();
		params.putString("limit", "10000");
		String graph="/videos";
		if (uploaded){
			graph+="/uploaded";
		}
		log.LogI("Start request "+ID+graph);
		PB.onStart();
		Qapi.getVideos(act, ID+graph,params, "videoCallback");
	}
	/**
	 * The progress bar is completed before anything else, whether the reply succeeded or not. A
	 * null response shows an error toast. A parse failure returns quietly and leaves the current
	 * rows as they are.
	 */
	public void videoCallback(String url, String response, AjaxStatus status) {
		this.PB.onComplete();
		if(response!=null){
			log.LogD("Durata video: "+String.valueOf(status.getDuration()));
			JSONObject obj_videos = null;
			try {
				obj_videos = Qapi.parseJson(response,act);
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			} catch (FbError e) {
				e.printStackTrace();
				return;
			}
			if (first){
				videoArrayAdapter.clear();
			}
			first=false;
			// Parsing and sorting run on a new thread; only the adapter adds go back to the UI
			// thread.
			new Thread(new setVideos(obj_videos)).start();
		}
		else{
			Qapi.mostraToastErrorePost(act, status);
		}
	}
	/**
	 * Classe che mette i video nella lista utilizzando un Thread in parallelo
	 */
	private class setVideos implements Runnable{
		private JSONObject obj_videos=null;
		private Video[] ListaVideos=null;
		public setVideos(JSONObject jobj){
			obj_videos=jobj;
		}
		@Override
		public void run() {
			try {
				ListaVideos=getVideos(obj_videos);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			obj_videos=null;
			if (ListaVideos!=null){
				int n=ListaVideos.length;
				Arrays.sort(ListaVideos, 0,n, new compByUpdate());
			}
			act.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (ListaVideos!=null){
						int n=ListaVideos.length;
						for (int i=0;i<n;i++){
							videoArrayAdapter.add(ListaVideos[i]);
						}
					}	
				}
			});
		}
	}
	public void exit(){
		videoArrayAdapter.clear();
	}
	private class VideoAdapter extends ArrayAdapter<Video> implements OnClickListener{
		private Context context;
		private int resource;
		private LayoutInflater inflater;
		private AQuery listAq;
		private int ImgWidth;

		
		public VideoAdapter(Activity context, int resourceId, List<Video> objects) {
			super(context, resourceId, objects);
			resource = resourceId;
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.context=context;
			listAq = new AQuery(context);
		}
		/**
		 * The row position is stored as the row's content description and parsed back in onClick.
		 * The thumbnail is requested with the video id. The description view is hidden when the
		 * description is an empty string.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			VideoView viewHolder;
			if (convertView == null) {
				convertView = inflater.inflate(resource, parent, false);
				viewHolder = new VideoView();
				viewHolder.ImgView=(ImageView)convertView.findViewById(R.id.fb_video_pict);
				ImgWidth=viewHolder.ImgView.getLayoutParams().width;
				viewHolder.NameView=(TextView)convertView.findViewById(R.id.fb_video_name);
				viewHolder.DescrView=(TextView)convertView.findViewById(R.id.fb_video_descr);
				viewHolder.TimeView=(TextView)convertView.findViewById(R.id.fb_video_time);
				
				convertView.setOnClickListener(this);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (VideoView) convertView.getTag();
			}
			convertView.setContentDescription(String.valueOf(position));
			Video item = getItem(position);
			AQuery aq = listAq.recycle(convertView);
			Utili.setImageToView(aq, viewHolder.ImgView, item.id, ImgWidth);
			viewHolder.NameView.setText(item.name);
			if (!item.description.equals("")){
				viewHolder.DescrView.setText(item.description);
				viewHolder.DescrView.setVisibility(View.VISIBLE);
			}
			else{
				viewHolder.DescrView.setVisibility(View.GONE);
			}
			viewHolder.TimeView.setText(context.getString(R.string.fb_album_created)+" "+Utili.renderDateStampLocale(item.cr_time,null));
			return convertView;
		}
		@Override
		public void onClick(View v) {
			// The click listener sits on each row's root view, and only a view whose id is
			// fb_video_RLay opens the video.
			Video pi=getItem(Integer.parseInt(v.getContentDescription().toString()));
			switch (v.getId()) {
			case R.id.fb_video_RLay:
				fbApi.mostraVideo(context, pi.id, pi.picture);
				break;
			}
		}

		private class VideoView{
			private ImageView ImgView;
			private TextView NameView;
			private TextView DescrView;
			private TextView TimeView;
		}
	
	}
	private class Video{
		private String id;
		private String fromid;
		private String fromName;
		private String name;
		private String description;
		private String picture;
		private String source;
		private String cr_time;
	}
	/**
	 * The arguments are compared in reverse, which gives descending order by created_time string,
	 * for example "b" before "a".
	 */
	private class compByUpdate implements Comparator<Video> { 
		@Override
		public int compare(Video object1, Video object2) { 
			return object2.cr_time.compareToIgnoreCase(object1.cr_time);
		} 
	}
	/**
	 * A missing "data" array gives an empty result. getJSONObject throws on an element that is not
	 * an object, which ends the parse for the whole list. The other fields are read with
	 * optString, so missing values become empty strings.
	 */
	private Video[] getVideos(JSONObject jobj) throws JSONException{
		JSONArray ListaVideos=null;
		Video[] risposta;
		try {
			ListaVideos=jobj.getJSONArray("data");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		int lung = ListaVideos!=null?ListaVideos.length():0;
		risposta=new Video[lung];
		for (int i=0;i<lung;i++){
			JSONObject JO=ListaVideos.getJSONObject(i);
			risposta[i]=new Video();
			risposta[i].id=JO.optString("id");
			// Like id and name, a missing "from" object or field is left empty, so the rest of
			// the list is kept.
			JSONObject from=JO.optJSONObject("from");
			if(from==null) from=new JSONObject();
			risposta[i].fromName=from.optString("name");
			risposta[i].fromid=from.optString("id");
			risposta[i].name=JO.optString("name");
			risposta[i].description=JO.optString("description");
			risposta[i].picture=JO.optString("picture");
			risposta[i].source=JO.optString("source");
			risposta[i].cr_time=JO.optString("created_time");
		}
		return risposta;
	}
}
