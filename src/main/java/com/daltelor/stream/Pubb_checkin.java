/*
 * Lets the user publish a check-in at a nearby place from the device's current position. onCreate
 * either restores saved coordinates or asks MyLocation for a fix, and shows a dialog offering the
 * location settings when that request cannot start. The fix goes into the shared location object
 * and triggers fetchPlaces, which queries Qapi with a growing radius. publCheckCallback preselects
 * the first returned place and enables the place and send buttons. The place dialog picks another
 * entry from the same jsonArray, and the send button passes place, message and optional tagged
 * friend ids to fbApi.creaCheckin, whose listener reports back through toasts.
 */
package com.daltelor.stream;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.androidquery.callback.AjaxStatus;
import com.daltelor.stream.utili.FbError;
import com.daltelor.stream.utili.MyLocation;
import com.daltelor.stream.utili.Qapi;
import com.daltelor.stream.utili.actions;
import com.daltelor.stream.utili.fbApi;
import com.daltelor.stream.utili.log;
import com.markupartist.android.widget.ActionBar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**<p>Class with activity to create a check-in on places with current position<p>
 */
public class Pubb_checkin extends Activity implements DialogInterface.OnClickListener, View.OnClickListener {

	/**
	 * Created in onCreate; showToast posts through it so toasts can be requested from callbacks
	 * that may not run on the thread that created it.
	 */
	private Handler 	mHandler;             		//gestore variabili thread e altro
	/**
	 * Passed to every getLocation call, both at start and after returning from the location
	 * settings.
	 */
	private static final int TIMEOUT = 20000;		//timeout della richiesta di coordinate
	/**
	 * Static, so it is shared by all instances; null until the first places response, then read by
	 * the place dialog and PlacesListAdapter by row index.
	 */
	private static JSONArray 	jsonArray;			//array con la lista dei luoghi
	private ActionBar 	aBar;
	
	private ViewHolder vh;
	/**
	 * Search radius, doubled after each empty response: 3000, 6000, 12000, 24000 and 48000 are
	 * searched, and the next value, 96000, is not below 50000, so searching stops after five empty
	 * results.
	 */
	private int distance = 3000;
	
	/**
	 * Strings copied from the chosen place's JSON; set by the first result or by the dialog
	 * selection and sent with the check-in.
	 */
	private String PlaceID,
				   PlaceLat,
				   PlaceLon;
	
	private MyLocation 	myLocation;
	/**
	 * Holds "latitude" and "longitude" of the device fix and is saved across recreation; the send
	 * button overwrites both with the chosen place's coordinates.
	 */
	private JSONObject 	location;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(preferences.THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pubb_checkin);
		
		vh = new ViewHolder();
        // Place and send stay disabled until a places response with at least one entry arrives.
        vh.ed_place.setEnabled(false);
        vh.btn_place.setEnabled(false);
        vh.btn_send.setEnabled(false);
        vh.btn_send.setOnClickListener(this);
        vh.btn_tags.setOnClickListener(this);
        
        mHandler = new Handler();
        setupActionBar();
        
        // A restored position skips the location request and goes straight to the place search; if
        // the saved string cannot be parsed, or no fix had come yet, a new location request is
        // made.
        if (savedInstanceState != null){
			try {
				location = new JSONObject(savedInstanceState.getString("location"));
			} catch (JSONException e) {e.printStackTrace();}        	
        }
               
		myLocation = new MyLocation();
		
		if (location != null && location.has("latitude")){
			fetchPlaces(distance);
		} else {		
			// A fresh empty object is needed because gotLocation puts the coordinates into it;
			// when getLocation returns false no callback is awaited and the settings dialog is
			// shown instead.
			location = new JSONObject();			
			if (!myLocation.getLocation(this, locationResult, TIMEOUT)){
				enableGpsDialog();
			}
		}           
	}
	
	/**
	 * The positive button opens the system location settings with request code 0, which
	 * onActivityResult answers by requesting a fix again; the negative button closes the activity.
	 */
	private void enableGpsDialog(){
		new AlertDialog.Builder(this)
		.setTitle(getString(R.string.fb_enable_gps_title))
		.setMessage(getString(R.string.fb_enable_gps_mess))
		.setPositiveButton(getString(R.string.fb_gps_settings),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface paramDialogInterface, int paramInt) {
					startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
				}
			}
		)
		.setNegativeButton(getString(R.string.fb_annulla),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface paramDialogInterface, int paramInt) {
					paramDialogInterface.dismiss();
					Pubb_checkin.this.finish();
				}
			}
		)
		.show();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only the coordinates are kept; a recreated activity searches places again, with its
		// radius back at 3000.
		if (location != null) outState.putString("location", location.toString());
		super.onSaveInstanceState(outState);
	}
    
    /**
     * A null loc only hides the progress bar, leaving place and send disabled with no new request
     * made.
     */
    public MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
        public void gotLocation(Location loc){
        	setProgressBar(false);
       		if (loc != null){
       			try {
					location.put("latitude", loc.getLatitude());
					location.put("longitude", loc.getLongitude());
				} catch (JSONException e) {e.printStackTrace();}
       			log.LogI("Location acquired: " + String.valueOf(loc.getLatitude()) + " " + String.valueOf(loc.getLongitude()));
       			fetchPlaces(distance);
       		}        	
        }        
    };
    
    @Override
    protected void onDestroy() {
    	// Releases MyLocation's listeners when the activity goes away.
    	if (myLocation != null) myLocation.removeListeners();
    	super.onDestroy();
    }
    
    private void setupActionBar(){
		aBar = (ActionBar)findViewById(R.id.actionBar_ref);
		aBar.setHomeAction(new Utili.setAction(R.drawable.ab_back) {
			@Override
			public void performAction(View view) {
				Pubb_checkin.this.finish();
			}
		});
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Code 0 comes from enableGpsDialog, code 1 from the tags button's friend picker.
    	switch (requestCode){
    	case 0:
    		setProgressBar(false);
    		// If location is still unavailable the dialog appears again, so the user loops between
    		// settings and dialog until a request starts or they cancel.
    		if (!myLocation.getLocation(this, locationResult, TIMEOUT)){
				enableGpsDialog();
			}
    		break;
    	case 1:
    		if (resultCode == RESULT_OK){
    			// The picked ids string is kept as the button tag and read at send time as
    			// tagsIds.
    			vh.btn_tags.setTag(data.getExtras().getString(getPackageName() + "id"));
    			log.LogI("Lista amici taggati: " + vh.btn_tags.getTag());
    		} else {
    			// Cancelling the picker clears any tags and unchecks the toggle.
    			vh.btn_tags.setTag(null);
    			vh.btn_tags.setChecked(false);
    		}
    		break;
    	}
    }
    
    /**<p>Get an list of location near the user<p>*/
    private void fetchPlaces(int distance){
    	// isFinishing avoids showing the bar when a callback arrives while the activity is
    	// closing.
    	if (!isFinishing()) setProgressBar(true);
    	Bundle params = new Bundle();
    	params.putString("type", "place");
    	try {
			// getString turns the stored doubles into text, e.g. "45.1,9.2"; a missing key ends
			// the search with a toast.
			params.putString("center", location.getString("latitude") + "," + location.getString("longitude"));
		} catch (JSONException e) {
			showToast(getString(R.string.fb_checkins_no_position_fetched));
			return;
		}
    	params.putString("distance", String.valueOf(distance));
    	// The callback is given by its method name, so publCheckCallback must keep that name and
    	// its public signature.
    	Qapi.search(this, params, "publCheckCallback");
    }
    
    public void publCheckCallback(String url, String response, AjaxStatus status){    	
    	log.LogI("Got places response: " + response);    	
    	setProgressBar(false);    	
    	try {
			JSONObject jo = new JSONObject(response);
			// A missing or non-array "data" field throws and is reported by the catch with the
			// exception message.
			jsonArray = jo.getJSONArray("data");
			if (jsonArray == null){
				showToast("Error: nearby places could not be fetched");
				return;
			}
    	} catch (JSONException e) {
			showToast("Error: " + e.getMessage());
			return;
		}    	
    	
    	if (jsonArray.length() > 0){
    		
    		// Views are touched via runOnUiThread whichever thread delivers the response.
    		runOnUiThread(new Runnable() {
				@Override
				public void run() {					
					try {
						PlaceID = jsonArray.getJSONObject(0).getString("id");
						PlaceLat = jsonArray.getJSONObject(0).getJSONObject("location").getString("latitude");
						PlaceLon = jsonArray.getJSONObject(0).getJSONObject("location").getString("longitude");
						vh.ed_place.setText(jsonArray.getJSONObject(0).getString("name"));
					} catch (JSONException e) {e.printStackTrace();}
            		vh.btn_place.setOnClickListener(Pubb_checkin.this);
            		vh.btn_place.setEnabled(true);
            		vh.btn_send.setEnabled(true);
				}
			});    		
    	} else {
    		// Empty result: widen the radius and search again, as traced at the distance field.
    		distance *= 2;
    		if (distance < 50000) fetchPlaces(distance);
    	}
    }
    
    private void showToast(final String msg){
    	mHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast toast = Toast.makeText(Pubb_checkin.this, msg, Toast.LENGTH_LONG);
				toast.show();
			}
		});
    }
    
    private void setProgressBar(final boolean show){
    	runOnUiThread(new Runnable() {
			@Override
			public void run() {
		    	aBar.setProgressBarVisibility(show ? View.VISIBLE : View.INVISIBLE);
			}
		});
    }

	@Override
	public void onClick(DialogInterface dialog, int which) {
		try {
			// which is the clicked row, and PlacesListAdapter maps rows to jsonArray indexes one
			// to one.
			PlaceID 		 = jsonArray.getJSONObject(which).getString("id");
			vh.ed_place.setText(jsonArray.getJSONObject(which).getString("name"));
			PlaceLat = jsonArray.getJSONObject(which).getJSONObject("location").getString("latitude");
			PlaceLon = jsonArray.getJSONObject(which).getJSONObject("location").getString("longitude");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private class sendCeckin implements Utili.SendGraphListener{
		@Override
		public void onComplete(String response) {
			try {
				// Both a parse failure and an FbError go to onError, so the user sees the failure
				// toast instead of the success one.
				JSONObject jo = Qapi.parseJson(response, null);
				log.LogI("Checkin creato: " + jo.optString("id"));
				showToast(getString(R.string.fb_checkins_send_ok));
			} catch (JSONException e) {
				e.printStackTrace();
				onError(e.getMessage());
			} catch (FbError e) {
				e.printStackTrace();
				onError(e.getMessage());
			}
			setProgressBar(false);
		}		
		@Override
		public void onError(String error) {
			setProgressBar(false);
			log.LogE("Checkin non creato: " + error);
			// The error text fills the format placeholder in the failure string.
			showToast(String.format(getString(R.string.fb_checkins_send_notok), error));
		}		
	}
	
	/**
	 * Rows are drawn straight from jsonArray; getItem and getItemId return placeholders because
	 * the click handler reads jsonArray by position itself.
	 */
	private class PlacesListAdapter extends BaseAdapter {
		
		private LayoutInflater mInflater;
		
		public PlacesListAdapter(Context context) {
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return jsonArray.length();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			JSONObject jsonObject = null;
			try {
				jsonObject = jsonArray.getJSONObject(position);
			} catch (JSONException e) {e.printStackTrace();}
		
			View hView = convertView;
			// A holder is made only when a row is inflated; recycled rows reuse the one stored in
			// their tag.
			if (convertView == null){
				hView = mInflater.inflate(android.R.layout.two_line_list_item, null);
				ItemHolder holder = new ItemHolder();
				
				holder.name 	 = (TextView)hView.findViewById(android.R.id.text1);
				holder.location  = (TextView)hView.findViewById(android.R.id.text2);
					
				hView.setTag(holder);
			}
			
			ItemHolder holder = (ItemHolder)hView.getTag();
			
			try {		
				holder.name.setText(jsonObject.getString("name"));
			} catch (JSONException e) {
				holder.name.setText("");
			}
			
			try {
				// optString yields "" for absent fields, so a place with only a city reads ",
				// Milano, "; a missing location object leaves the line empty.
				String location = jsonObject.getJSONObject("location").optString("street") + ", "
							    + jsonObject.getJSONObject("location").optString("city")   + ", "
							    + jsonObject.getJSONObject("location").optString("state");
				holder.location.setText(location);
			} catch (JSONException e) {
				holder.location.setText("");
			}
			
			return hView;
		}
	}
	
	private class ItemHolder{
		private TextView 	name,
						 	location;
	}
	
	@Override
	public void onClick(View v){
		switch (v.getId()){
			case R.id.fb_pub_check_btnplace:
				AlertDialog.Builder builder = new AlertDialog.Builder(Pubb_checkin.this);
				builder.setTitle(getString(R.string.fb_checkins_sel_place));
				builder.setCancelable(true);
				builder.setAdapter(new PlacesListAdapter(Utili.cont), Pubb_checkin.this);
				builder.show();
				break;
			case R.id.fb_pub_check_btnsend:
				String message = vh.ed_messaggio.getText().toString();
				String placeID = PlaceID;
				// Null when no friends are tagged.
				String tagsIds = (String)vh.btn_tags.getTag();
				setProgressBar(true);		
				try {
					// The place's coordinates replace the device fix before sending, so the
					// check-in carries the place's position.
					location.put("latitude", PlaceLat);
					location.put("longitude", PlaceLon);					
				} catch (JSONException e) {e.printStackTrace();}
				fbApi.creaCheckin(placeID, tagsIds, message, location, new sendCeckin());				
				break;
			case R.id.fb_pub_check_btntags:
				// Pressing the toggle while tags exist clears them; otherwise the friend picker
				// opens with "me" under the id extra and answers on request code 1.
				if (vh.btn_tags.getTag() != null){
					vh.btn_tags.setTag(null);
				} else {
					Intent intent = new Intent();			
					intent.setAction(actions.PICK_FRIENDS);
					intent.putExtra(getPackageName() + "id", "me");
					startActivityForResult(intent, 1);	
				}
				break;
		}		
	}	
	/**<p>Attraverso questa classe ottengo i riferimenti alle view
	 * relative alla creazione del post</p>
	 */
	private class ViewHolder{
		/**
		 * Fields are looked up when the holder is built, so it must be created after
		 * setContentView.
		 */
		private EditText ed_place       = (EditText) 	findViewById(R.id.fb_pub_check_place);
		private ImageButton btn_place   = (ImageButton) findViewById(R.id.fb_pub_check_btnplace);
		private EditText ed_messaggio   = (EditText) 	findViewById(R.id.fb_pub_check_mess);
		private ToggleButton btn_tags  = (ToggleButton) 	findViewById(R.id.fb_pub_check_btntags);
		private Button btn_send         = (Button) 		findViewById(R.id.fb_pub_check_btnsend);
	}
	//end class ViewHolder
}
