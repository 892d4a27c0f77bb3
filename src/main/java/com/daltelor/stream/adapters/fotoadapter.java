/*
 * Fetches the photos of an item, either a regular one or a group, and shows them as thumbnails
 * that open the photo when tapped. scaricaFotos starts the request and records which of the two
 * kinds it is. fotoCallback parses the reply and passes it to setFotos, which builds photo items
 * on a worker thread with getFotos and adds them on the UI thread. getFotos reads different JSON
 * keys depending on isGroup, so it relies on scaricaFotos having set that flag for the same
 * request.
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

public class fotoadapter {
	
	private setProgressBar PB;
	private Activity act;
	public ArrayAdapter<photo> fotoArrayAdapter;
	/**
	 * True until the first successfully parsed reply; that reply clears the adapter before its
	 * items are added.
	 */
	public Boolean first = true;
	private String ItemID;
	/**
	 * Set per request in scaricaFotos and read later by getFotos on the worker thread to choose
	 * the field names.
	 */
	private boolean isGroup = false;
	
	public fotoadapter(Activity activity, String itemID, setProgressBar progressBar) {
		act = activity;
		PB = progressBar;
		ItemID = itemID;
		fotoArrayAdapter = new FotoAdapter(act, R.layout.foto_list, new ArrayList<photo>(), ItemID);
	}
	
	public void scaricaFotos(){
		scaricaFotos(false);
	}

	public void scaricaFotos(boolean group){
    	PB.onStart();
    	log.LogI("Start request " + ItemID + "/photos");
    	isGroup = group;
    	final Bundle bu = new Bundle();
    	// Regular items ask for at most 1000 photos with only id and picture; group requests send
    	// an empty bundle.
    	if (!group) {
    		bu.putString("limit", "1000");
    		bu.putString("fields", "id,picture");
    		// The string names fotoCallback below and must match it.
    		Qapi.getPhotos(act, ItemID, bu, "fotoCallback");
    	} else {
    		Qapi.getGroupPhotos(act, ItemID, bu, "fotoCallback");
    	}
	}
	
	public void fotoCallback(String url, String response, AjaxStatus status) {
		PB.onComplete();
		if(response != null) {
			log.LogD("Durata foto: " + String.valueOf(status.getDuration()));
	    	JSONObject obj_fotos;
	    	// On a parse error or FbError the callback returns before touching the list or first,
	    	// so the old rows stay.
	    	try {
				obj_fotos = Qapi.parseJson(response, act);
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			} catch (FbError e) {
				e.printStackTrace();
				return;
			}
	    	if(first) 
	    		fotoArrayAdapter.clear();
	    	first = false;
	    	new Thread(new setFotos(obj_fotos)).start();	    	
		} else Qapi.mostraToastErrorePost(act, status);
	}
	
	public void exit() {
		fotoArrayAdapter.clear();
	}
	
	private photo[] getFotos(JSONObject obj) throws JSONException {
        JSONArray fotos = null;
        try {
			fotos = obj.getJSONArray("data");
		} catch (JSONException e) {
			e.printStackTrace();
		}

        // When there is no "data" array the result has zero length, so nothing is added.
        photo[] items = new photo[(fotos != null ? fotos.length() : 0)];
        for (int i=0; i < items.length; i++) {
            JSONObject JO = fotos.getJSONObject( i );
            items[i] = new photo();
            if (!isGroup) {
            	items[i].id = JO.optString("id");
            	items[i].picture = JO.optString("picture");
            	items[i].position = JO.optInt("position");
            	items[i].link = JO.optString("link");
            } else {
            	items[i].id = JO.optString("object_id");
            	items[i].picture = JO.optString("src");
            	items[i].position = JO.optInt("position");
            	items[i].link = JO.optString("link");
            }
        }
    	return items;
	} // getFotos
	
	private class photo {
    	private String name;
    	private String id;
    	private String picture;
    	private int position;
    	private String createdTime, updatedTime;
    	private String source;
    	private String link;
    	private String fromName, fromId;
    } // photo
    
    private class FotoView {
    	private ImageView ImgView;
    }
    
    private class setFotos implements Runnable {
    	private photo[] ListaFotos = null;
    	
		private JSONObject obj_fotos;
    	public setFotos(JSONObject jo) {
    		obj_fotos = jo;
    	}
    	
		@Override
		public void run() {
	    	try {
	    		ListaFotos = getFotos(obj_fotos);
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    	// Dropped once parsed so the JSON is not held by the queued UI task.
	    	obj_fotos = null;
			act.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					int n;
					if(ListaFotos != null) {
						n = ListaFotos.length;
						for(int i = 0; i < n; ++i) {
							// Only non-null entries are added, and a failed parse leaves
							// ListaFotos null so nothing is added.
							if(ListaFotos[i] != null)
								fotoArrayAdapter.add( ListaFotos[i] ); 
						}
					} 
				}
			});
		}
    } // setFotos

	private class FotoAdapter extends ArrayAdapter<photo> implements View.OnClickListener {
    	
        private LayoutInflater inflater;
        private int resource;
        private Context context;
        private String AlbID;
        private AQuery listAq;
        private int imgWidth;
        
        public FotoAdapter(Activity context, int resourceId, List<photo> objects, String AlbumID) {
            super(context, resourceId, objects);
            resource = resourceId;
            inflater = (LayoutInflater)context.getSystemService( Activity.LAYOUT_INFLATER_SERVICE );    
            this.context = context;
            AlbID = AlbumID;
            listAq = new AQuery(context);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	FotoView viewHolder;
            if(convertView == null) {
                convertView = inflater.inflate(resource, parent, false);
                viewHolder = new FotoView();
                viewHolder.ImgView = (ImageView)convertView.findViewById(R.id.fb_foto_img);
                // Thumbnail width comes from the inflated layout and is passed to Utili for
                // sizing.
                imgWidth = viewHolder.ImgView.getLayoutParams().width;
                viewHolder.ImgView.setOnClickListener(this);
                convertView.setTag(viewHolder);
            }
            else {
                viewHolder = (FotoView) convertView.getTag();
            }

            // Refreshed on every bind so a recycled view reports its current position to onClick.
            viewHolder.ImgView.setTag(position);
            photo item = getItem(position);
   
            final AQuery aq = listAq.recycle(convertView);
            Utili.setImageToView(aq, viewHolder.ImgView, item.picture, imgWidth, null, 1.0F);
            return convertView;
        }

		@Override
		public void onClick(View v) {
			// Positions at or beyond the current count are ignored, so a tap on a row whose item
			// was cleared does nothing.
			final int n = (Integer)v.getTag();
           	if(n < getCount()) {
           		final photo ft = getItem(n);
           		switch(v.getId()) {
           		
           		case R.id.fb_foto_img:
           			// AlbID is the item id this adapter was built with.
           			fbApi.mostraFoto(context, ft.id, ft.picture, AlbID, "", "");
           		break;
           		} // switch
           	}
		}
    }
}
