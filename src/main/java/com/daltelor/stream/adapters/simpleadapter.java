/*
 * Loads a paged list of people from a Graph API connection into a list that can show checkboxes,
 * sorting each page by name. The constructor builds the row adapter and wraps it in an endless
 * adapter whose background fetch uses the shared params bundle. It parses the reply into ListaAm
 * and then swaps params for the query string of the reply's next-page link. The append step copies
 * ListaAm into the row adapter and clears the rows first while `first` is set. aggiornaGraph
 * restarts paging with new params, and exit stops it. What a row click does depends on the
 * launching Activity's intent action.
 */
package com.daltelor.stream.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.daltelor.stream.R;
import com.daltelor.stream.Utili;
import com.daltelor.stream.utili.FbError;
import com.daltelor.stream.utili.MyEndlessAdapter;
import com.daltelor.stream.utili.Qapi;
import com.daltelor.stream.utili.actions;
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

public class simpleadapter implements OnClickListener {
	private Activity act;
	private setProgressBar PB;
	public Boolean first = true;
	private Bundle params;
	public ArrayAdapter<Amici> simpleArrayAdapter;
	public MyEndlessAdapter endLess;
	private String graph;
	
	private Amici[] ListaAm;
	private int Limit;

	/**
	 * Limit is set to 25 before setParams so the first request asks for 25 entries. The endless
	 * wrapper is built last because it wraps the finished row adapter; BtnNext is passed to it as
	 * its StartConnecting flag.
	 */
	public simpleadapter(Activity activity,setProgressBar progressBar, boolean MultiSelect, String connectTo, Bundle params, boolean BtnNext) {
		this.act=activity;
		this.PB=progressBar;
		simpleArrayAdapter = new SimpleAdapter(act,R.layout.amici_list,new ArrayList<Amici>(), this, MultiSelect);
		log.LogI("Start request "+connectTo);
		graph = connectTo;
		Limit=25;
		setParams(params);
		endLess = new listAdapter(simpleArrayAdapter,BtnNext); 
	}
	/**
	 * Writes limit, access token and the id,name,picture field list into the caller's bundle
	 * itself and keeps that bundle; cacheInBackground later replaces it with the next page's
	 * decoded query.
	 */
	private void setParams(Bundle params){
		params.putString("limit",String.valueOf(Limit));
		params.putString("access_token",Utili.getAccessToken(null));
		params.putString("fields","id,name,picture");
		this.params = params;
	}
	/**
	 * Sets `first` again so the next append clears whatever rows are left. Paging is restarted
	 * before the rows are cleared and the wrapper is notified, so the list fetches the first page
	 * of the new request.
	 */
	public void aggiornaGraph(Bundle params,int Limit){
		first = true;
		this.Limit=Limit;
		log.LogI("Start request "+graph);
		setParams(params);
		endLess.restartAppending();
		this.simpleArrayAdapter.clear();
		endLess.notifyDataSetChanged();
	}
	public void exit(){
		endLess.stopAppending();
		this.simpleArrayAdapter.clear();
	}
	private class SimpleAdapter extends ArrayAdapter<Amici> implements OnClickListener{
		private Activity context;
		private int resource;
		private LayoutInflater inflater;
		private Boolean Multisel;
		private AQuery listAq;

		
		public SimpleAdapter(Activity context, int resourceId, List<Amici> objects, OnClickListener BtnNextListener, Boolean MultiSel) {
			super(context, resourceId, objects);
			resource = resourceId;
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.context=context;
			this.Multisel=MultiSel;
			listAq = new AQuery(context);
			
		}
		/**
		 * A NullPointerException from the superclass count is printed and reported as zero rows.
		 */
		@Override
		public int getCount() {
			int num=0;
			try{
				num= super.getCount();
			}
			catch(NullPointerException e){
				e.printStackTrace();
			}
			return num;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Uses a view holder stored in the row's tag, so the four child views are looked up
			// only when a row is first inflated. AvatWidth is read from the avatar's layout width
			// and is passed as the image size.
			AmView viewHolder;
			if (convertView == null) {
				convertView = inflater.inflate(resource, parent, false);
				viewHolder = new AmView();
				viewHolder.LayView=(LinearLayout)convertView.findViewById(R.id.fb_amici_lay);
				viewHolder.AvatarView=(ImageView)convertView.findViewById(R.id.fb_amici_img);
				AvatWidth=viewHolder.AvatarView.getLayoutParams().width;
				viewHolder.CheckView=(CheckBox)convertView.findViewById(R.id.fb_amici_cb);
				viewHolder.NameView=(TextView)convertView.findViewById(R.id.fb_amici_name);
				viewHolder.CheckView.setOnClickListener(this);
				viewHolder.AvatarView.setOnClickListener(this);
				viewHolder.NameView.setOnClickListener(this);
				viewHolder.LayView.setOnClickListener(this);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (AmView) convertView.getTag();
			}
			// Tags are written on every bind because a recycled row may now show a different
			// position; the shared onClick reads the position back from the tag.
			viewHolder.CheckView.setTag(position);
			viewHolder.NameView.setTag(position);
			viewHolder.AvatarView.setTag(position);
			viewHolder.LayView.setTag(position);
			Amici item = getItem(position);
			if (!item.isNext){
				if (Multisel){
					viewHolder.CheckView.setChecked(item.check);
				}
				else{
					viewHolder.CheckView.setVisibility(View.GONE);
				}
				// Blanks the avatar before the image load for the recycled row starts, so the
				// previous occupant's picture is not shown in the meantime.
				viewHolder.AvatarView.setImageBitmap(null);
				AQuery aq = listAq.recycle(convertView);
				Utili.setImageToView(aq, viewHolder.AvatarView, item.picture, AvatWidth);
				viewHolder.NameView.setText(item.name);
				
				if (item.vis){
					viewHolder.LayView.setVisibility(View.VISIBLE);
				}
				else{
					viewHolder.LayView.setVisibility(View.GONE);
				}
				viewHolder.LayView.setVisibility(View.VISIBLE);
			}
			else {
				viewHolder.LayView.setVisibility(View.GONE);
			}
			return convertView;
		}
		private class AmView{
			private CheckBox CheckView;
			private ImageView AvatarView;
			private TextView NameView;
			private LinearLayout LayView;
		}
		private int AvatWidth;
		@Override
		public void onClick(View v) {
			// The position check skips clicks whose tag points past the current row count, for
			// example after the list has been cleared.
			int n=(Integer)v.getTag();
			if(n<getCount()){
				Amici am=getItem(n);
				// The Activity's launch action picks the behaviour: single pick returns id and
				// name and finishes, multi pick toggles the checkbox state, anything else opens
				// the profile, also for a launch intent with no action.
				if (actions.PICK_FRIEND.equals(context.getIntent().getAction())){
					Intent intent=new Intent();
					intent.putExtra(context.getPackageName()+"id", am.id);
					intent.putExtra(context.getPackageName()+"name", am.name);
					context.setResult(Activity.RESULT_OK,intent);
					context.finish();
				}
				else if(actions.PICK_FRIENDS.equals(context.getIntent().getAction())){
					// In multi-pick mode only a click on the checkbox itself flips the item's
					// check flag; clicks on the name, avatar or row do nothing.
					if (v.getId()==R.id.fb_amici_cb){
						am.check=!am.check;
					}
				}
				else{
					fbApi.mostraProfilo(context, am.id, am.name);
				}
			}
		}
	}
	/**
	 * Oggetto amico
	 */
	public class Amici{
		public Boolean check=false;
		public String id="";
		public String name="";
		public String picture="";
		/**
		 * isNext rows are drawn with their layout hidden.
		 */
		public Boolean isNext=false;
		public Boolean vis=true;
		public Bundle NextStr;
		@Override
		public String toString(){
			return name;
		}
	}
	/**
	 * Endless adapter for the people list. The progress bar is started in the before-fetch hook
	 * and completed in the after-append hook.
	 */
	private class listAdapter extends MyEndlessAdapter {
		public listAdapter(ArrayAdapter<Amici> wrapped, boolean StartConnecting) {
			super(wrapped,StartConnecting);
		}
		@Override
		protected View getPendingView(ViewGroup parent) {
			View row =act.getLayoutInflater().inflate(R.layout.endrow, parent, false);

			return (row);
		}

		@Override
		protected boolean cacheInBackground() throws Exception{
			Boolean ris=false;
			JSONObject jobj=null;
			try {
				String response = Qapi.openUrl(act,"https://graph.facebook.com/"+graph, "GET",params);
				jobj = Qapi.parseJson(response,act);
			} catch (Qapi.QapiError e) {
				e.printStackTrace();
				final Qapi.QapiError err=e;
				act.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Qapi.mostraToastErrorePost(act, err.getStatus());
					}
				});
			} catch (FbError e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (jobj!=null){
				ListaAm=getAmici(jobj);
				if (ListaAm!=null){
					int n=ListaAm.length;
					if (n>0){
						Arrays.sort(ListaAm, 0,n, new compByName());
					}
				}
				jobj=jobj.optJSONObject("paging");
				if (jobj!=null){
					String st=jobj.optString("next");
					int a=st.indexOf("?");
					if (a!=-1){
						params= Qapi.decodeUrl(st.substring(a+1, st.length()));
						ris=true;
					}
				}
			}
			return (ris);
		}
		@Override
		protected void appendCachedData() {
			if (first){
				simpleArrayAdapter.clear();
			}
			first=false;
			int n=-1;
			if(ListaAm!=null){
				n=ListaAm.length;
			}
			for(int i=0;i<n;i++){
				simpleArrayAdapter.add(ListaAm[i]);
			}
		}
		@Override
		protected void beforeCacheInBackground() {
			PB.onStart();
		}
		@Override
		protected void afterAppendChachedData() {
			PB.onComplete();
		}
	}
	/**
	 * A missing "data" array gives an empty result. An element that is not an object becomes an
	 * Amici with empty strings. When picture.data is missing, the picture field falls back to the
	 * id.
	 */
	private Amici[] getAmici(JSONObject jobj) throws JSONException{
		JSONArray ListaAmici=null;
		Amici[] risposta;
		try {
			ListaAmici=jobj.getJSONArray("data");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		int lung = ListaAmici!=null?ListaAmici.length():0;
		risposta=new Amici[lung];
		for (int i=0;i<lung;i++){
			JSONObject JO=ListaAmici.optJSONObject(i);
			risposta[i]=new Amici();
			if(JO!=null){
				risposta[i].id=JO.optString("id");
				risposta[i].name=JO.optString("name");
				try{
					risposta[i].picture=JO.getJSONObject("picture").getJSONObject("data").optString("url");
				}
				catch(JSONException e){
					e.printStackTrace();
					risposta[i].picture=risposta[i].id;
				}
			}
		}
		return risposta;
	}
	/**
	 * Case-insensitive ascending order by name, so "bob" and "Alice" sort as Alice, bob.
	 */
	public static class compByName implements Comparator<Amici> { 
		@Override
		public int compare(Amici c1, Amici c2) { 
			return c1.name.compareToIgnoreCase(c2.name);
		} 
	}
	@Override
	public void onClick(View v) {
	}
}
