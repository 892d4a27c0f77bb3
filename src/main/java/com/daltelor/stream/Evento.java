/*
 * Shows one Facebook event in four tabs (info, wall, photos, invitees) and lets the user post to
 * its wall, post a photo and send an RSVP. onCreate reads the event's ids and basic fields from
 * intent extras, wires the views and builds one adapter per tab, then fetches the full event from
 * the Graph API. The reply is stored in obj_ev, and setEv parses it off the UI thread, also asking
 * FQL for the user's rsvp_status, before filling the info views. Wall, photo and invitee lists
 * load on their tab's first visit and reload from the options menu. Loaders report through
 * setProgress objects that share the Progress counter driving the action-bar spinner.
 */
package com.daltelor.stream;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.commonsware.cwac.merge.MergeAdapter;
import com.daltelor.stream.adapters.fotoadapter;
import com.daltelor.stream.adapters.postadapter;
import com.daltelor.stream.adapters.simpleadapter;
import com.daltelor.stream.utili.AdsActivity;
import com.daltelor.stream.utili.Costanti;
import com.daltelor.stream.utili.FbError;
import com.daltelor.stream.utili.MyListViewFix;
import com.daltelor.stream.utili.ParallelAsyncTask;
import com.daltelor.stream.utili.Qapi;
import com.daltelor.stream.utili.fbApi;
import com.daltelor.stream.utili.setProgressBar;
import com.markupartist.android.widget.ActionBar;

import java.util.HashMap;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for tab changes, view clicks and the refresh menu item, so each handler
 * dispatches on the tab tag or the view id.
 */
public class Evento extends AdsActivity implements TabHost.OnTabChangeListener, View.OnClickListener, MenuItem.OnMenuItemClickListener
{
	/**
	 * EventName is set only from the downloaded event in setEv, and is handed to the publish
	 * dialogs.
	 */
	private String EventName,EventID,UserID;
	private Views vh;
	private ActionBar aBar;
	private postadapter postAd;
	private fotoadapter fotoAd;
	/**
	 * One endless list per invitee group: siAd attending, noAd declined, foAd maybe, resAd
	 * noreply, as wired in onCreate.
	 */
	private simpleadapter siAd,noAd,foAd,resAd;
	private TabHost th;
	/**
	 * Maps Graph rsvp codes to localized labels; the same labels fill the spinner, so a code
	 * becomes a spinner index by looking up its label's position.
	 */
	private HashMap<String, String> hms;
	private View header;
	/**
	 * Number of loads started through setProgress.onStart and not yet completed.
	 */
	private int Progress=0;
	
	@Override
	protected void onDestroy() 
	{
		// Cleared before teardown so a setEv task finishing after destroy leaves the views alone.
		this.isrunning=false;
		postAd.exit();
		fotoAd.exit();
		siAd.exit();
		noAd.exit();
		foAd.exit();
		resAd.exit();
		((ViewGroup)this.header).removeAllViews();
		super.onDestroy();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState);
		setContentView(R.layout.evento);
		setupActionBar();
		// Must follow setContentView, because every final field in Views is resolved by
		// findViewById when Views is constructed.
		this.vh=new Views();
		Bundle bd=this.getIntent().getExtras();
		String pkg=this.getPackageName();
		// Extras are keyed by the package name plus a suffix, such as the package name followed by
		// "eventid".
		EventID=bd.getString(pkg+"eventid");
		UserID=bd.getString(pkg+"userid");
		Utili.setImageToView(new AQuery(this), this.vh.imgView, EventID, this.vh.imgView.getLayoutParams().width);
		this.vh.nameView.setText(bd.getString(pkg+"name"));
		this.vh.startView.setText(bd.getString(pkg+"start"));
		this.vh.endView.setText(bd.getString(pkg+"end"));
		String status=bd.getString(pkg+"status");
		// A missing status falls back to not_replied so the hms lookup below still finds a label.
		if (status==null) status="not_replied";
		this.header= ((LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.fb_home_pubb_lay, null);
		// The header must be added before the list's adapter is set further down, as ListView on
		// older platforms accepts headers only before setAdapter.
		this.vh.Lvfeed.addHeaderView(this.header);
		this.vh.editPubb= (EditText) this.findViewById(R.id.fb_home_pubb_edit);
		// Cleared only on a fresh start, so text restored after recreation survives.
		if  (savedInstanceState==null) this.vh.editPubb.setText("");
		this.vh.btnPubb= (ImageButton) this.findViewById(R.id.fb_home_btnpubb);
		this.vh.btnFoto= (ImageButton) this.findViewById(R.id.fb_home_pubb_Foto);
		this.vh.btnPubb.setOnClickListener(this);
		this.vh.btnFoto.setOnClickListener(this);
		
		this.vh.ownView.setOnClickListener(this);
		this.vh.indView.setOnClickListener(this);
		this.vh.btnInv.setOnClickListener(this);
		Resources res=this.getResources();
		this.th=(TabHost) this.findViewById(android.R.id.tabhost);
		// setup() is required before adding tabs to a TabHost found with findViewById.
		this.th.setup();
		this.th.getTabWidget().setDividerDrawable(R.drawable.tab_divider);
		// The tags info, feed, foto and inv are the strings onTabChanged and onMenuItemClick
		// compare against.
		Utili.setupTab(this.th,R.id.fb_evento_scrollinfo,"info",res.getString(R.string.fb_info));
		Utili.setupTab(this.th,R.id.fb_evento_listfeed,"feed",res.getString(R.string.fb_bacheca));
		Utili.setupTab(this.th,R.id.fb_evento_GVfoto,"foto",res.getString(R.string.fb_foto));
		Utili.setupTab(this.th,R.id.fb_evento_LLinv,"inv",res.getString(R.string.fb_invitati));
		this.th.setOnTabChangedListener(this);
		this.hms=new HashMap<String, String>();
		this.hms.put("attending", res.getString(R.string.fb_eventi_attending));
		this.hms.put("unsure", res.getString(R.string.fb_eventi_maybe));
		this.hms.put("declined", res.getString(R.string.fb_eventi_declined));
		this.hms.put("not_replied", res.getString(R.string.fb_eventi_notreplied));
		// Create an ArrayAdapter using the string array and a default spinner layout
		String[] data= {new String(this.hms.get("attending")), new String(this.hms.get("unsure")), new String(this.hms.get("declined")), new String(this.hms.get("not_replied"))};
		ArrayAdapter<String> arrayAd = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,data);
		// Specify the layout to use when the list of choices appears
		arrayAd.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		this.vh.respView.setAdapter(arrayAd);
		// For example status "unsure" maps to the maybe label, which sits at position 1.
		this.vh.respView.setSelection(arrayAd.getPosition(this.hms.get(status)));
		vh.respView.setPromptId(R.string.fb_evento_prompt);
		// On another user's event the RSVP spinner is locked and the send button hidden.
		if (!this.UserID.equals(Utili.getMyID())) 
		{	//evento di un altro utente
			this.vh.respView.setEnabled(false);
		    this.vh.btnInv.setVisibility(View.GONE);
		}
		// Each adapter gets its own setProgress, but all of them move the same Progress counter.
		this.postAd=new postadapter(this, EventID,"feed",new setProgress(),new Bundle());
		this.vh.Lvfeed.setAdapter(postAd.endLess);
		this.fotoAd=new fotoadapter(this, EventID,new setProgress());
		this.vh.Gvfoto.setAdapter(fotoAd.fotoArrayAdapter);
		this.siAd=new simpleadapter(this, new setProgress(), false, EventID+"/attending", new Bundle(),true);
		this.noAd=new simpleadapter(this, new setProgress(), false, EventID+"/declined", new Bundle(),true);
		this.foAd=new simpleadapter(this, new setProgress(), false, EventID+"/maybe", new Bundle(),true);
		this.resAd=new simpleadapter(this, new setProgress(), false, EventID+"/noreply", new Bundle(),true);
		// Stacks a caption row and an endless list for each of the four invitee groups into one
		// list.
		MergeAdapter adapter = new MergeAdapter();
		adapter.addView(addSection(res.getString(R.string.fb_evento_partec)));
		adapter.addAdapter(this.siAd.endLess);
		adapter.addView(addSection(res.getString(R.string.fb_evento_nonpartec)));
		adapter.addAdapter(this.noAd.endLess);
		adapter.addView(addSection(res.getString(R.string.fb_evento_forpartec)));
		adapter.addAdapter(this.foAd.endLess);
		adapter.addView(addSection(res.getString(R.string.fb_eventi_notreplied)));
		adapter.addAdapter(this.resAd.endLess);
		vh.LVinv.setAdapter(adapter);
		vh.LVinv.setFastScrollEnabled(true);
		// Separate progress reporter used by scaricaEvento.
		this.PB=new setProgress();
		// Only the info tab loads eagerly; the other tabs load in onTabChanged.
		this.scaricaEvento();
		this.loadAds();
	}
	private JSONObject obj_ev;
	/**
	 * Plain holder filled in doInBackground and read in onPostExecute.
	 */
	private class EventoD
	{
		private String id,ownerId,OwnerName,name,descr,start,end,loc,street,city,state,zip,country,latit,longit;
		private Boolean hasVenue=false;
		private String rsvp_status;
	}
	private boolean isrunning=true;
	/**
	 * Turns obj_ev into an EventoD off the UI thread, then copies it into the views.
	 */
	private class setEv extends ParallelAsyncTask<Void, Void, Void>
	{
		private final EventoD ev=new EventoD();
		@Override
		protected Void doInBackground(Void... params)
		{
			// Reads obj_ev, which the scaricaEvento callback sets before starting this task.
			JSONObject JO=obj_ev;
			if (JO!=null)
			{
				// optString returns an empty string for absent keys, so missing fields show as
				// empty text.
				ev.id=JO.optString("id");
				JSONObject JS=JO.optJSONObject("owner");
				if (JS!=null)
				{
					ev.ownerId=JS.optString("id");
					ev.OwnerName=JS.optString("name");
				}
				ev.name=JO.optString("name");
				ev.descr=JO.optString("description");
				ev.start=JO.optString("start_time");
				ev.end=JO.optString("end_time");
				ev.loc=JO.optString("location");
				JS=JO.optJSONObject("venue");
				if (JS!=null)
				{
					ev.hasVenue=true;
					// Every part but longitude gets a trailing comma so the concatenation in
					// onPostExecute reads as a list, e.g. street "Main St", city "Springfield",
					// state "", zip "12345", country "USA" gives "Main
					// St,Springfield,,12345,USA,".
					ev.street=JS.optString("street")+",";
					ev.city=JS.optString("city")+",";
					ev.state=JS.optString("state")+",";
					ev.zip=JS.optString("zip")+",";
					ev.country=JS.optString("country")+",";
					ev.latit=JS.optString("latitude")+",";
					ev.longit=JS.optString("longitude");
				}
				// stato della risposta dell'utente all'evento, via FQL
				Bundle bd=new Bundle();
				bd.putString("access_token", Utili.getAccessToken(null));
				// FQL lookup of this user's membership row for the event.
				String resp="SELECT rsvp_status FROM event_member WHERE uid='"+UserID+"' AND eid='"+ev.id+"'";
				bd.putString("q", resp);
				// Reset so a failed request leaves resp null and the parsing below is skipped.
				resp=null;
				try {
					resp=Qapi.openUrl(Evento.this, "https://graph.facebook.com/fql", "GET", bd);
					
					} catch (Qapi.QapiError e1) {e1.printStackTrace();}
				if (resp!=null)
				{
					JSONArray jsonArray;
					try
					{
						jsonArray = Qapi.parseJson(resp,Evento.this).getJSONArray("data");
					}
					catch (JSONException e) {e.printStackTrace();	return null;	} 
					catch (FbError e) {e.printStackTrace();	return null;	}
					// Takes the first row; with no row resp becomes empty and the status falls
					// back to not_replied.
					JO=jsonArray.optJSONObject(0);
					if (JO!=null) resp=JO.optString("rsvp_status"); else resp="";
					if (!resp.equals("")) ev.rsvp_status=resp;else	ev.rsvp_status="not_replied";
				}
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Skips view updates once onDestroy has run.
			if (isrunning)
			{
				EventName=ev.name;
				vh.nameView.setText(ev.name);
				vh.startView.setText(Utili.renderTimeStampLocale(ev.start));
				vh.endView.setText(Utili.renderTimeStampLocale(ev.end));
				vh.ownView.setText(ev.OwnerName);	
				vh.ownView.setTag(ev.ownerId);
				vh.locView.setText(ev.loc);
				if (ev.hasVenue)
					vh.indView.setText(ev.street+ev.city+ev.state+ev.zip+ev.country);
				vh.descView.setText(ev.descr);
				// Converts the rsvp code to a spinner index through its hms label.
				vh.respView.setSelection(((ArrayAdapter)vh.respView.getAdapter()).getPosition(hms.get(ev.rsvp_status)));
			}
		}
	}
	/**
	 * Bridges adapter progress events onto the activity's shared counter.
	 */
	private class  setProgress implements setProgressBar 
	{
		public void onStart() {
			incProgress();
		}
		public void onComplete() {
			decProgress();
		}
	}
	private setProgressBar PB;
	private void scaricaEvento()
	{
		// Matched by exactly one onComplete on every callback path: the early return on a failed
		// parse calls it, and all other paths fall through to the final call.
		this.PB.onStart();
		Bundle bu=new Bundle();
		bu.putString("migrations_override", "{events_timezone:true}");
		bu.putString("access_token", Utili.getAccessToken(EventID));
		new AQuery(this).ajax("https://graph.facebook.com/"+this.EventID+"?"+Qapi.encodeUrl(bu),String.class, new AjaxCallback<String>()
		{
			public void callback(String url, String response, AjaxStatus status) {
				if (response!=null)
				{
					// Reset so an event from an earlier load is never re-parsed when this reply
					// fails to parse.
					obj_ev=null;
					try {
						obj_ev=Qapi.parseJson(response,Evento.this);
					} catch (JSONException e1) {e1.printStackTrace();}
					catch (FbError e1) {e1.printStackTrace();}
					if (obj_ev==null) {
						Evento.this.PB.onComplete();
						return;
					}
					//scrivi nomi....
					try {
						// If the task is rejected, the info views are simply not refreshed while
						// progress still completes.
						new setEv().executeOnThreadPool();
					} catch (RejectedExecutionException e) {	e.printStackTrace();}
				}
				Evento.this.PB.onComplete();
				
			}
		});
		
		
	}
	
	/**
	 * Fields are resolved once, when the instance is created in onCreate.
	 */
	private class Views
	{
		private final ImageView imgView=(ImageView) findViewById(R.id.fb_evento_img);

		private final TextView nameView=(TextView) findViewById(R.id.fb_evento_name);
		private final TextView startView=(TextView) findViewById(R.id.fb_evento_start);
		private final TextView endView=(TextView) findViewById(R.id.fb_evento_end);
		private final MyListViewFix Lvfeed=(MyListViewFix) findViewById(R.id.fb_evento_listfeed);
		private final GridView Gvfoto=(GridView) findViewById(R.id.fb_evento_GVfoto);
		private final MyListViewFix LVinv=(MyListViewFix) findViewById(R.id.fb_evento_listinv);
		private final Spinner respView=(Spinner) findViewById(R.id.fb_evento_resp);
		//altro
		private final TextView ownView=(TextView) findViewById(R.id.fb_evento_org);
		private final TextView locView=(TextView) findViewById(R.id.fb_evento_loc);
		private final TextView indView=(TextView) findViewById(R.id.fb_evento_ind);
		private final TextView descView=(TextView) findViewById(R.id.fb_evento_desc);
		private final Button btnInv=(Button) findViewById(R.id.fb_evento_btninv);
		/**
		 * Assigned in onCreate from the header layout rather than at construction.
		 */
		private EditText editPubb;
		private ImageButton btnPubb,btnFoto;
	}
	
	//action bar
	private void setupActionBar()
	{
		this.aBar = (ActionBar) findViewById(R.id.actionBar_ref);
		// The home action closes the screen; the extra action opens the wall-post dialog for this
		// event.
		this.aBar.setHomeAction(new Utili.setAction(R.drawable.ab_back)
		{
			public void performAction(View view) {Evento.this.finish(); }
		});
		this.aBar.addAction(new Utili.setAction(R.drawable.ab_pubblica) 
		{
			public void performAction(View view) 
			{
				fbApi.mostraPubblicaMessaggio(Evento.this,EventID,EventName,"post",Costanti.PROFILE_TYPE_EVENT); 
			}
		});
	}
	//tabs 
	public void onTabChanged(String tabId) 
	{
		if (tabId.equals("inv"))
		{
			// Each list loads only while its first flag is set, so revisiting a tab leaves it
			// unchanged.
			if (this.siAd.first) this.siAd.aggiornaGraph(new Bundle(),25);
			if (this.noAd.first) this.noAd.aggiornaGraph(new Bundle(),25);
			if (this.foAd.first) this.foAd.aggiornaGraph(new Bundle(),25);
			if (this.resAd.first) this.resAd.aggiornaGraph(new Bundle(),25);
		} else if (tabId.equals("feed"))
		{
			Bundle bd=new Bundle();
			if (this.postAd.first) 	this.postAd.aggiornaPosts(bd,25);
		} else if (tabId.equals("foto"))
		{
			if (this.fotoAd.first) 	this.fotoAd.scaricaFotos();
		}
	}
	//onclick
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
		case R.id.fb_evento_btninv:
				// Position 3 (not_replied) is never sent; positions 0 to 2 are passed to
				// inviaRispostaEvento.
				int n=this.vh.respView.getSelectedItemPosition();
				//@params 3=no reply
				if (n!=3) fbApi.inviaRispostaEvento(this.EventID, n, new onSendGraphEnd());
			break;
		case R.id.fb_evento_org:
			// The tag holds the owner id set in setEv; before the event loads it is null and
			// nothing opens.
			String id=(String) v.getTag();
			if (id!=null) fbApi.mostraProfilo(this, id, "");
			break;
		case R.id.fb_evento_ind:
			String ind=this.vh.indView.getText().toString();
			// The address text stays empty without a venue, so no map opens; otherwise it is
			// URL-encoded into a maps query.
			if (!ind.equals("")) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://maps.google.com/maps?q="+Uri.encode(ind)));
				startActivity(intent);
			}
			break;
		case R.id.fb_home_pubb_Foto: fbApi.mostraPubblicaMessaggio(this,EventID,EventName,"foto",Costanti.PROFILE_TYPE_EVENT);break;			
		// The spinner shown here is hidden in sendMessageCallback, which inviaFeed receives by
		// name as a string, so renaming that method breaks the link.
		case R.id.fb_home_btnpubb: this.aBar.setProgressBarVisibility(View.VISIBLE);
			Qapi.inviaFeed(this,EventID, this.vh.editPubb.getText().toString(),"sendMessageCallback");
			break;
		default:break;
		}
	}
	/**
	 * Results may come in off the UI thread, so each handler posts its view and toast work through
	 * runOnUiThread.
	 */
	private class onSendGraphEnd implements Utili.SendGraphListener {
		public void onComplete(final String response) {
			Evento.this.runOnUiThread(new Runnable() {
				public void run() {
					vh.editPubb.setText("");
					Toast.makeText(Evento.this, Evento.this.getResources().getString(R.string.fb_send_rispev_OK), Toast.LENGTH_SHORT).show();
					postAd.aggiornaPosts(new Bundle(), 25);
				}});
		}
		public void onError(final String error) {
			final String err=error;
			Evento.this.runOnUiThread(new Runnable() {
				public void run() {
					String text = String.format(Evento.this.getResources().getString(R.string.fb_send_rispev_err),err);
					Toast.makeText(Evento.this, text, Toast.LENGTH_SHORT).show();
				}});
		}
	}
	// callback delle foto, girato all'adapter delle foto
	public void fotoCallback(String url, String response, AjaxStatus status) 
	{
		// Forwards photo replies to the photo adapter, which owns the photo list.
		this.fotoAd.fotoCallback(url, response, status);
	}
	//eseguito dal callback del graph per l'invio di un messaggio al wall
	public void sendMessageCallback(String url, String response, AjaxStatus status) 
	{
		// Hides the spinner shown in onClick whatever the outcome.
		this.aBar.setProgressBarVisibility(View.INVISIBLE);
		if (response!=null)
		{
			JSONObject ob=null;
			try 
			{
				ob=Qapi.parseJson(response,this);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (FbError e) {
				e.printStackTrace();
			}
			if (ob!=null)
			{
				this.vh.editPubb.setText("");
				Toast.makeText(this, this.getResources().getString(R.string.fb_send_post_OK), Toast.LENGTH_SHORT).show();
				this.postAd.aggiornaPosts(new Bundle(),25);
			}
			else
			{
				// The reply arrived but failed to parse, so the status message goes into the error
				// text.
				String text = String.format(this.getResources().getString(R.string.fb_send_post_err), status.getMessage());
				Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
			} 
		}else Qapi.mostraToastErrorePost(this,R.string.fb_send_post_err, status);
			
	}
	
	private void incProgress()
	{
		this.Progress++;
		this.aBar.setProgressBarVisibility(View.VISIBLE);
	}
	private void decProgress()
	{
		this.Progress--;
		// Comparing with <=0 rather than ==0 still hides the spinner if completions ever outnumber
		// starts.
		if (this.Progress<=0 ) this.aBar.setProgressBarVisibility(View.INVISIBLE);
	}
	
	//menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		super.onCreateOptionsMenu(menu);
		// Single refresh item whose click goes to onMenuItemClick.
		menu.add(R.string.fb_aggiorna).setOnMenuItemClickListener(this).setIcon(R.drawable.ic_menu_refresh);
		return true;
	}

	public boolean onMenuItemClick(MenuItem item) 
	{
		// Refreshes only the visible tab and, unlike onTabChanged, ignores the first flags.
		String tab=this.th.getCurrentTabTag();
		if (tab.equals("info")) this.scaricaEvento();
		else if (tab.equals("feed")) 
		{	Bundle bd=new Bundle();
			this.postAd.aggiornaPosts(bd,25);
		} else if (tab.equals("inv"))
		{
			this.siAd.aggiornaGraph(new Bundle(),25);
			this.noAd.aggiornaGraph(new Bundle(),25);
			this.foAd.aggiornaGraph(new Bundle(),25);
			this.resAd.aggiornaGraph(new Bundle(),25);
		}else if (tab.equals("foto"))
		{
			// Reset first because the tab-change path calls scaricaFotos only while first is set.
			this.fotoAd.first=true;
			this.fotoAd.scaricaFotos();
		}
		// Returning false lets normal menu handling continue after the refresh.
		return false;
	}
	//header lista invitati
	private View addSection(String name) 
	{
		LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The caption layout's root is a TextView, so the inflated row is cast and labelled
		// directly.
		View row=vi.inflate(R.layout.invitati_caption, null);
		TextView caption=(TextView)row;
		caption.setText(name);
		return(row);
	}
}
