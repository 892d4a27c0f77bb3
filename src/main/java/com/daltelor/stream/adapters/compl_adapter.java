/*
 * Fetches a birthday list through Qapi, parses it on a worker thread and shows upcoming birthdays
 * first. scaricaCompleanni starts the request. complCallback parses the reply and starts setCompl,
 * which calls getAmici and fills complArrayAdapter on the UI thread. ComplAdapter opens a profile
 * when a row's avatar or name is tapped.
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
import android.widget.LinearLayout;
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

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class compl_adapter {
	public ArrayAdapter<Amici> complArrayAdapter;
	private Activity act;
	private setProgressBar PB;
	private int Limit;
	public Boolean first=true;
	
	public compl_adapter(Activity act,setProgressBar PB) {
		this.act=act;
		this.PB=PB;
		complArrayAdapter=new ComplAdapter(act, R.layout.compl_list, new ArrayList<Amici>());
	}

	public void exit(){
		complArrayAdapter.clear();
	}

	/**
	 * A Limit of -1 becomes 10000 and is sent as the "limit" parameter. complCallback is named
	 * only by this string.
	 */
	public void scaricaCompleanni(int i) {
		log.LogI("Start request compleanni");
		PB.onStart();
		Limit=i;
		if(Limit==-1) Limit=10000;
		Bundle bu=new Bundle();
		bu.putString("limit", String.valueOf(Limit));
		Qapi.getCompleanni(act,bu,"complCallback");

	}
	
	/**
	 * A parse failure leaves jo null, so nothing further happens: the list is not cleared and
	 * first stays true.
	 */
	public void complCallback(String url,String response,AjaxStatus status){
		PB.onComplete();
		if(response!=null){
			log.LogD("Durata compleanni: "+String.valueOf(status.getDuration()));
			JSONObject jo=null;
				try {
					jo=Qapi.parseJson(response,act);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (FbError e) {
					e.printStackTrace();
				}
				if (jo!=null){
					if(first) complArrayAdapter.clear();
					first=false;
					new Thread(new setCompl(jo)).start();
				}
		}else{
			Qapi.mostraToastErrorePost(act,status);
		}
	}
	
	/**
	 * Adds rows in two passes, upcoming first and then the rest, each keeping the reply's order.
	 * For [A past, B upcoming, C past] the list becomes B, A, C.
	 */
	private class setCompl implements Runnable {
		private Amici[] ListaAm=null;
		private JSONObject obj_am=null;
		private int n=-1;
		
		public setCompl(JSONObject obj) {
			this.obj_am=obj;
		}
		@Override
		public void run() {
			if(obj_am!=null){
				try {
					ListaAm=getAmici(obj_am);
				} catch (JSONException e) {
					e.printStackTrace();
				} 
			}
			if(ListaAm!=null)
				n=ListaAm.length;
			if(n>0) act.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					//prima i prossimi allora
					for(int i=0;i<n;i++)
						if(ListaAm[i].isNext){
							complArrayAdapter.add(ListaAm[i]);
						}
					//poi le date trascorse
					for(int i=0;i<n;i++)
						if(!ListaAm[i].isNext)
							complArrayAdapter.add(ListaAm[i]);
	
				}
			});
		}
	}
	
	private class Amici{
		private String id;
		private String name;
		private String compl;
		private String pict;
		private Boolean isNext=false;

		@Override
		public String toString(){
			return name;
		}
	}
	
	/**
	 * Both birthdays and the reference date are parsed with "MM/dd" and no year, so
	 * SimpleDateFormat puts them in 1970 and only month and day are compared. For example, on
	 * March 10 the reference is 03/08, so 03/08 and 03/20 count as upcoming while 03/07 and 01/15
	 * count as past. An empty or unparseable birthday keeps its raw text and is not upcoming.
	 */
	private Amici[] getAmici(JSONObject JObj_am) throws JSONException{
		JSONArray posts = null;
		try {
			posts = JObj_am.getJSONArray("data");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		int n=0; if (posts!=null) n=posts.length();
		JSONObject JO;
		
		SimpleDateFormat formatter = new SimpleDateFormat ("MM/dd");
		ParsePosition pos=new ParsePosition(0);
		DateFormat DF=DateFormat.getDateInstance(DateFormat.LONG);
		Calendar Cl=Calendar.getInstance();
		Cl.setTime(new Date());
		Cl.add(Calendar.DATE, -2);
		String oggi=String.valueOf(Cl.get(Calendar.MONTH)+1)+"/"+String.valueOf(Cl.get(Calendar.DATE));
		Date Doggi=formatter.parse(oggi,pos);

		Amici items[]= new Amici[n];
		for (int i = 0; i < n; i++) {
			JO = posts.getJSONObject(i);
			items[i]=new Amici();
			items[i].id=JO.optString("uid");
			items[i].name=JO.optString("name");
			items[i].compl=JO.optString("birthday_date");
			items[i].pict=JO.optString("pic_square");
			// An empty picture falls back to the user id, which is passed to Utili.setImageToView
			// in place of a URL.
			if(("").equals(items[i].pict)) items[i].pict=items[i].id;
			
			if(items[i].compl.length()>0){
				// Each parse advances the shared ParsePosition. Without this reset, the next parse
				// would start where the previous one ended.
				pos.setIndex(0);
				Date dt=formatter.parse(items[i].compl,pos);
				if(dt!=null){
					//Mi confronto se le date sono maggiori / minori o se sono "oggi"
					items[i].isNext=Doggi.before(dt)||Doggi.equals(dt);

					String dt1=DF.format(dt);
					// tolgo l'anno 1970 dalla data formattata
					if(dt1!=null && dt1.contains("1970")){
						// Cuts the long-format text at its last "1970". In US English, "March 8,
						// 1970" becomes "March 8, ".
						items[i].compl=dt1.substring(0, dt1.lastIndexOf("1970"));
						
					}
				}
			}
		}
		return items;
	}

	
	private class ComplAdapter extends ArrayAdapter<Amici> implements OnClickListener{
		private LayoutInflater inflater;
		private Activity context;
		private int resource;
		private AQuery listAq;
		private int AvatWidth;
		
		public ComplAdapter(Activity context, int resourceId, List<Amici> objects) {
			super(context, resourceId, objects);
			this.resource=resourceId;
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.context=context;
			this.listAq = new AQuery(context);
		}

		private class AmView{
			private ImageView AvatarView;
			private TextView NameView;
			private TextView ComplView;
			private LinearLayout LayView;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Holder pattern: vediamo se riusare la view e i conseguenti findViewById
			AmView viewHolder;
			if (convertView == null){
				convertView = inflater.inflate(resource, parent, false);
				viewHolder = new AmView();
				viewHolder.LayView = (LinearLayout) convertView.findViewById(R.id.fb_compl_lay);
				
				viewHolder.AvatarView = (ImageView) convertView.findViewById(R.id.fb_compl_img);
				//Setto dimensioni correette x immagine
				AvatWidth=viewHolder.AvatarView.getLayoutParams().width; //Can also be match_parent or wrap_content
				
				viewHolder.NameView = (TextView) convertView.findViewById(R.id.fb_compl_name);
				viewHolder.ComplView = (TextView) convertView.findViewById(R.id.fb_compl_date);
				
				viewHolder.AvatarView.setOnClickListener(this);
				viewHolder.NameView.setOnClickListener(this);
				
				convertView.setTag(viewHolder);
			}
			else{
				viewHolder = (AmView)convertView.getTag();
			}
			// Re-tagged on every bind because recycled views keep old positions, which onClick
			// reads back.
			viewHolder.NameView.setTag(position);
			//Lo uso x settare l'Id
			viewHolder.AvatarView.setTag(position);

			
			//Recupero l'item
			Amici item = getItem(position);
			AQuery aq = listAq.recycle(convertView);
			Utili.setImageToView(aq, viewHolder.AvatarView, item.pict,AvatWidth);
			viewHolder.NameView.setText(item.name);
			viewHolder.ComplView.setText(item.compl);
			viewHolder.LayView.setVisibility(View.VISIBLE);
	        return convertView;
		}
		
		
		@Override
		public void onClick(View view) {
			int position=(Integer) view.getTag();
	        if(position < getCount()){
	        	Amici am=getItem(position);
				fbApi.mostraProfilo(context, am.id,am.name);
			}
		}

	}

}
