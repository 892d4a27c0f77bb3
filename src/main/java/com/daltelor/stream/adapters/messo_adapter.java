/*
 * Loads one message thread from a remote API and shows it as a list of rows. scaricaMessaggi
 * records the thread id and starts the request. messCallback parses the reply on the UI thread and
 * hands the parsed object to a background task. That task turns it into Messaggio items, posts
 * them one at a time back to the UI thread into the ArrayAdapter, and then scrolls to the last
 * row. Parsing also fills the shared ids bundle of participants, which profileViewDialog uses and
 * which sets MultiRecipients; exit stops any further rows from being added.
 */
package com.daltelor.stream.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.daltelor.stream.R;
import com.daltelor.stream.Utili;
import com.daltelor.stream.utili.FbError;
import com.daltelor.stream.utili.MyListViewFix;
import com.daltelor.stream.utili.ParallelAsyncTask;
import com.daltelor.stream.utili.Qapi;
import com.daltelor.stream.utili.fbApi;
import com.daltelor.stream.utili.log;
import com.daltelor.stream.utili.setProgressBar;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class messo_adapter implements View.OnClickListener {

	/**
	 * Backing list of rows. The constructor creates it with this object as the listener for each
	 * row's next button, so taps on that button reach the outer onClick.
	 */
	public ArrayAdapter<Messaggio> messoArrayAdapter;
	private Activity act;

	private JSONObject obj_messo;
	/**
	 * When true, the next successful reply clears the list before adding rows; messCallback then
	 * resets it to false, so later replies append.
	 */
	public Boolean first = false;
	private String ID;
	private int Limit;
	/**
	 * Maps participant id to name, taken from the last reply's "ids" result set; null until such a
	 * reply arrives, and profileViewDialog shows nothing while it is null or empty.
	 */
	private Bundle ids = null;
	/**
	 * Set true once a reply lists more than two participants; nothing here sets it back to false.
	 */
	public boolean MultiRecipients = false;
	/**
	 * Cleared by exit; a background task still running after that stops adding rows and stops
	 * scrolling.
	 */
	private boolean isrunning = true;
	private setProgressBar PB;
	private MyListViewFix list;
	
	public messo_adapter(Activity A, setProgressBar progressBar
			,MyListViewFix listView) {
		act = A;
		PB = progressBar;
		list = listView;
		messoArrayAdapter = new MessoAdapter(act, R.layout.messaggio_list,
				new ArrayList<Messaggio>(),this);
	}

	public void scaricaMessaggi(String ThreadId, Bundle bu, int limit) {
		log.LogI("Start request " + ID + "/"
				+ "messages");
		// ID is kept so the next-button handler can request the same thread again.
		ID = ThreadId;
		PB.onStart();
		// The last argument names messCallback below; keep the two in step if either is renamed.
		Qapi.getMessages(act, ThreadId,"messCallback");
	}
	
	public void messCallback(String url, String response, AjaxStatus status) {
		// The progress bar is stopped before any check, so it also ends on a failed request or a
		// parse error.
		PB.onComplete();
		if (response != null) {
			try {
				// On a parse or API error the reply is dropped with no message to the user; only a
				// null response shows a toast.
				obj_messo = Qapi.parseJson(response, act);
			} catch (JSONException e1) {
				e1.printStackTrace();
				return;
			}catch (FbError e1) {
				e1.printStackTrace();
				return;
			}
			if (first) {
				messoArrayAdapter.clear();
			}
			first = false;
			try {
				// The parsed object is passed to the task, so a second response arriving before
				// the task runs cannot overwrite it.
				new setMessaggio().executeOnThreadPool(obj_messo);
			} catch (RejectedExecutionException e) {
				e.printStackTrace();
			}
		} else {
			Qapi.mostraToastErrorePost(act, status);
		}
	}
	
	public void exit() {
		isrunning = false;
		messoArrayAdapter.clear();
	}

	private class setMessaggio extends ParallelAsyncTask<Object, Messaggio, Void> {

		@Override
		protected Void doInBackground(Object... params) {
			Messaggio[] ListaMess = null;
			try {
				// Parsing runs off the UI thread. A JSONException leaves ListaMess null, so n
				// stays -1 and the loop below publishes nothing.
				ListaMess = getMessaggio((JSONObject) params[0]);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			obj_messo = null;
			int n = -1;
			if (ListaMess != null)
				n = ListaMess.length; 
			for (int i = 0; i< n ; i++) {
				// Each item is published on its own, so rows appear one by one as onProgressUpdate
				// adds them on the UI thread.
				publishProgress(ListaMess[i]);
			}
			return null;
		}

		protected void onProgressUpdate(Messaggio... values) {
			if (isrunning)
				messoArrayAdapter.add(values[0]);
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Selects the last row, e.g. position 11 when there are 12 rows; this is skipped after
			// exit or when the list is empty.
			if (isrunning && messoArrayAdapter.getCount() > 0)
				list.setSelection(messoArrayAdapter.getCount() - 1);
		}

	}

	/**
	 * Builds two bundles keyed by participant id from one result set: index 0 maps id to name and
	 * index 1 maps id to the pic_square URL. A row that cannot be read is skipped, and optString
	 * stores missing fields as empty strings.
	 */
	private Bundle[] getIds(JSONArray ja) {
		Bundle ids = new Bundle();
		Bundle pic = new Bundle();
		int n = ja.length();

		for (int i = 0; i < n; i++) {
			try {
				JSONObject jo = ja.getJSONObject(i);
				ids.putString(jo.optString("id"), jo.optString("name"));
				pic.putString(jo.optString("id"), jo.optString("pic_square"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		Bundle[] res = new Bundle[2];
		res[0] = ids;
		res[1] = pic;
		return res;
	}

	/**
	 * The reply's "data" holds named result sets: "ids" supplies the participants and "messages"
	 * one row per message. A missing "data" array or a null obj gives n = 0 and an empty result.
	 */
	private Messaggio[] getMessaggio(JSONObject obj) throws JSONException {
		JSONArray posts = null;
		Bundle pic = null;
		try {
			posts = obj.getJSONArray("data");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		int n = 0;
		if (posts != null)
			n = posts.length();

		/* ricava ids */
		int i;
		for (i = 0; i < n; i++) {
			JSONObject js = posts.getJSONObject(i);
			if (js.optString("name").equals("ids")) {

				Bundle[] bd = getIds(js.getJSONArray("fql_result_set"));
				ids = bd[0];
				pic = bd[1];
				// With three participants the size is 3, so MultiRecipients becomes true; with two
				// it stays unchanged.
				if (ids.size() > 2)
					MultiRecipients = true;
			}
		}

		/* cerca messages */
		for (i = 0; i < n; i++) {
			JSONObject js = posts.getJSONObject(i);
			if (js.optString("name").equals("messages")) {
				// posts is replaced by the message rows, so the count below is taken from them.
				posts = js.getJSONArray("fql_result_set");
				break;
			}
		}

		n = 0;
		if (posts != null)
			n = posts.length();

		Messaggio[] items = new Messaggio[n];

		for (i = 0; i < n; i++) {
			JSONObject JO = posts.getJSONObject(i);
			items[i] = new Messaggio();
			items[i].id = JO.optString("message_id");
			items[i].fromId = JO.optString("author_id");
			// Name and avatar are looked up by author id in the bundles built from the "ids" set;
			// an author missing there gets a null name.
			items[i].fromName = ids.getString(items[i].fromId);
			items[i].fromPict = pic.getString(items[i].fromId);
			// Replaced with the empty string because getView compares fromPict with "" to choose
			// between the picture URL and the author id.
			if (items[i].fromPict == null)
				items[i].fromPict = "";
			items[i].message = JO.optString("body");
			items[i].date = Utili.renderTimeStampLocale(JO
					.optString("created_time"));
		}
		// Only the picture map is cleared; ids is kept for profileViewDialog.
		if (pic != null)
			pic.clear();
		return items;
	}

	/**
	 * One row: either a message, or, when isNext is true, a row that shows only the next button. A
	 * non-empty NextStr makes that button fetch the thread again.
	 */
	private class Messaggio {
		private String id;
		private String fromName;
		private String fromId;
		private String fromPict;
		private String message;
		private String date;
		private Bundle NextStr;
		private Boolean isNext = false;
	}

	private class MessoAdapter extends ArrayAdapter<Messaggio> implements View.OnClickListener {
		private int resource;
		private LayoutInflater inflater;
		private Context context;
		private View.OnClickListener BtnNextListener_;
		private int AvatWidth;
		private AQuery listAq;

		public MessoAdapter(Context _context, int _resource,
				List<Messaggio> _items,View.OnClickListener BtnNextListener) {
			super(_context, _resource, _items);
			resource = _resource;
			inflater = (LayoutInflater) _context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			context = _context;
			BtnNextListener_ = BtnNextListener;
			listAq = new AQuery(context);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			MessoView viewHolder;
			if (convertView == null) {
				convertView = inflater.inflate(resource, parent, false);
				viewHolder = new MessoView();
				viewHolder.AvatarView = (ImageView) convertView
						.findViewById(R.id.fb_messo_Avatar);
				// The avatar width comes from the first inflated row's layout and is passed to the
				// image loader for every row.
				AvatWidth = viewHolder.AvatarView.getLayoutParams().width;
				viewHolder.FromView = (TextView) convertView
						.findViewById(R.id.fb_messo_from);
				viewHolder.MessView = (TextView) convertView
						.findViewById(R.id.fb_messo_mess);
				viewHolder.DateView = (TextView) convertView
						.findViewById(R.id.messo_date);
				viewHolder.TBcomm = (TableRow) convertView
						.findViewById(R.id.fb_tb_messo);
				viewHolder.TBnext = (TableRow) convertView
						.findViewById(R.id.messo_tb_next);
				viewHolder.Btnext = (Button) convertView
						.findViewById(R.id.fb_btn_messo);
				viewHolder.LayView = (RelativeLayout) convertView
						.findViewById(R.id.messo_ll2);
				viewHolder.AvatarView.setOnClickListener(this);
				viewHolder.LayView.setOnClickListener(this);
				viewHolder.Btnext.setOnClickListener(BtnNextListener_);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (MessoView) convertView.getTag();
			}
			// Position tags are set on every bind, not only on inflate, because a recycled row may
			// now show a different position.
			viewHolder.AvatarView.setTag(Integer.valueOf(position));
			viewHolder.LayView.setTag(Integer.valueOf(position));
			viewHolder.Btnext.setTag(Integer.valueOf(position));
	
			Messaggio item = getItem(position);
			if (!(item.isNext)) {
				AQuery aq = listAq.recycle(convertView);
				Utili.setImageToView(aq,viewHolder.AvatarView, 
						!item.fromPict.equals("") ? item.fromPict : item.fromId
						,AvatWidth);

				viewHolder.FromView.setText(item.fromName);
				viewHolder.MessView.setText(item.message);
				viewHolder.DateView.setText(item.date);

				viewHolder.TBnext.setVisibility(View.GONE);
				viewHolder.TBcomm.setVisibility(View.VISIBLE);

			} else {
				viewHolder.TBcomm.setVisibility(View.GONE);
				viewHolder.TBnext.setVisibility(View.VISIBLE);
			}
			return convertView;
		}

		@Override 
		public void onClick(View v) {
			// Reads back the position stored as a tag in getView and ignores it once it is at or
			// past the count. Only the avatar id opens a profile.
			int n = Integer.parseInt(v.getTag().toString());
			if (n < getCount()) {
				Messaggio pi;
				pi = getItem(n);
				switch (v.getId()) {
				case R.id.fb_messo_Avatar:
					fbApi.mostraProfilo(context, pi.fromId, pi.fromName);
					break;
				}
			}

		}

		private class MessoView {
			private ImageView AvatarView;
			private TextView DateView;
			private TextView FromView;
			private TextView MessView;
			private TableRow TBnext;
			private TableRow TBcomm;
			private Button Btnext;
			private RelativeLayout LayView;
		}
	}

	@Override
	public void onClick(View v) {
		// Handles the next button. If the item's NextStr is non-empty, the thread is fetched again
		// with the stored ID; the button row is removed in either case. first is set false so the
		// new rows append instead of clearing the list.
		int n = Integer.parseInt(v.getTag().toString());
		if (n < messoArrayAdapter.getCount()) {
			Messaggio pi;
			pi = messoArrayAdapter.getItem(n);
			switch (v.getId()) {
			case R.id.fb_btn_messo:
				first = false;
				if (pi.NextStr != null && !pi.NextStr.isEmpty())
					scaricaMessaggi(ID, null, Limit);
				messoArrayAdapter.remove(pi);
				break;
			}
		}

	}

	/**
	 * Shows a dialog of participant names from ids, and picking one opens that profile. itemsId
	 * and itemsName share the keySet order, so which selects a matching id and name.
	 */
	public void profileViewDialog(Activity act) {
		if (ids != null && ids.size() != 0){
			final int n = ids.size();
			final String[] itemsId = new String[n];
			final String[] itemsName = new String[n];
			ids.keySet().toArray(itemsId);
			for (int i = 0; i < n; i++) {
				itemsName[i] = new String(ids.getString(itemsId[i]));
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(act);
			builder.setTitle(act.getString(R.string.fb_post_showprof));
			builder.setCancelable(true);
			builder.setItems(itemsName, new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int which) {
		            	   fbApi.mostraProfilo(act,itemsId[which], itemsName[which]);
		           }
		           
		    });
		    AlertDialog alertDialog = builder.create();
		    alertDialog.setOwnerActivity(act);
		    alertDialog.show();
		}
	}
}
