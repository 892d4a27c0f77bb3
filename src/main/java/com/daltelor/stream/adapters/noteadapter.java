/*
 * Fetches a user's notes and lists them, opening a note when its row is tapped. scaricaNote sends
 * the request with a fixed limit and field list. noteCallback parses the reply and starts setNote,
 * which turns the "data" array into Note items off the UI thread and publishes each one to the
 * ArrayAdapter. While first is true a reply clears the list; it is then set false so later replies
 * append.
 */
package com.daltelor.stream.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.androidquery.callback.AjaxStatus;
import com.daltelor.stream.R;
import com.daltelor.stream.Utili;
import com.daltelor.stream.utili.FbError;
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

public class noteadapter {
	/*
	 * ITEM
	 * {"id" : "...",
	 * "from" : {
	 * 		"name" : "...",
	 * 		"id" : "..."},
	 * "subject" : "test",
	 * "created_time" : "2010-03-01T09:39:55+0000"}
	 */

	private class Note {
		private String id;
		// ----- from
		private String fromName;
		private String fromid;
		// -----
		private String subject;
		private String cr_time;
	}

	public ArrayAdapter<Note> noteArrayAdapter;
	private Activity act;
	public Boolean first = true;
	private setProgressBar PB;

	public noteadapter(Activity A,setProgressBar progressBar) {
		this.act = A;
		PB = progressBar;
		noteArrayAdapter = new NoteAdapter(act,
				R.layout.note_list, new ArrayList<Note>());
	}

	public void scaricaNote(String ID) {
		Bundle bu = new Bundle();
		// Asks for up to 10000 notes in one reply, with only the four fields that getNote reads.
		bu.putString("limit","10000");
		bu.putString("fields", "id,from,subject,created_time");
		log.LogI("Start request " + ID + "/" + "notes");
		PB.onStart();
		// The last argument names noteCallback below; keep the two in step if either is renamed.
		Qapi.getNotes(act, ID, bu,"noteCallback"); 
	}
	
	public void noteCallback(String url, String response, AjaxStatus status) {
		// Stopped before any check, so the progress bar also ends on a failed request or a parse
		// error.
		PB.onComplete();
		if (response != null) {
			log.LogD("Durata note: " + String.valueOf(status.getDuration()));
			JSONObject obj_note;
			try {
				// A parse or API error drops the reply silently; only a null response shows a
				// toast.
				obj_note = Qapi.parseJson(response, act);
			} catch (JSONException e1) {
				e1.printStackTrace();
				return;
			} catch (FbError e1) {
				e1.printStackTrace();
				return;
			}
			if (first) {
				noteArrayAdapter.clear();
			}
			first = false;
			try {
				new setNote().executeOnThreadPool(obj_note);
			} catch (RejectedExecutionException e) {
				// If the pool refuses the task, the reply's notes are never shown.
				e.printStackTrace();
			}
		} else {
			Qapi.mostraToastErrorePost(act,status);
		}
	}

	/**
	 * Whole-row clicks go to this adapter, which finds the note through the position kept in the
	 * row's content description.
	 */
	private class NoteAdapter extends ArrayAdapter<Note> implements
			View.OnClickListener {
		private int resource;
		private LayoutInflater inflater;
		private Context context;

		public NoteAdapter(Context _context, int _resource, List<Note> _items) {
			super(_context, _resource, _items);
			resource = _resource;
			inflater = (LayoutInflater) _context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			context = _context;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			NoteView viewHolder;
			if (convertView == null) {
				convertView = inflater.inflate(resource, parent, false);
				viewHolder = new NoteView();

				viewHolder.fromView = (TextView) convertView
						.findViewById(R.id.fb_notes_from);
				viewHolder.subView = (TextView) convertView
						.findViewById(R.id.fb_notes_ogg);
				viewHolder.dateView = (TextView) convertView
						.findViewById(R.id.fb_notes_date);
				// The listener is attached only when the row is inflated; the position it reads is
				// refreshed on every bind below.
				convertView.setOnClickListener(this);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (NoteView) convertView.getTag();
			}

			Note item = getItem(position);

			viewHolder.fromView.setText(item.fromName);
			viewHolder.subView.setText(item.subject);

			viewHolder.dateView.setText(Utili.renderDateStampLocale(
					item.cr_time, null));
			// Recycled rows get their new position here, and onClick parses it back.
			convertView.setContentDescription(Integer.toString(position));
			return convertView;
		}

		@Override
		public void onClick(View v) {
			Note pi;
			pi = getItem(Integer.parseInt(v.getContentDescription().toString()));
			// fromName and fromid are null when the note had no "from" object.
			fbApi.mostraNota(context, pi.id, pi.fromName, pi.fromid,
					pi.subject, pi.cr_time);
		}

		private class NoteView {
			private TextView fromView;
			private TextView subView;
			private TextView dateView;
		}
	}

	private class setNote extends ParallelAsyncTask<Object, Note, Void> {

		@Override
		protected Void doInBackground(Object... params) {
			Note[] ListaNote = null;
			// The parsed object comes in as the task argument, so each reply is converted
			// independently.
			JSONObject obj_note = (JSONObject) params[0];
			try {
				// A JSONException from getNote leaves ListaNote null, so nothing is published.
				ListaNote = getNote(obj_note);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			int n = 0;
			if (ListaNote != null)
				n = ListaNote.length;
			for (int i = 0; i < n; i++) {
				publishProgress(ListaNote[i]);
			}
			return null;
		}

		protected void onProgressUpdate(Note... values) {
			noteArrayAdapter.add(values[0]);
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Void result) {
			noteArrayAdapter.notifyDataSetChanged();
			super.onPostExecute(result);
		}
	}

	/**
	 * A missing "data" array gives zero notes. A "from" object without name or id makes getString
	 * throw, which ends the whole parse, so no notes from that reply are shown.
	 */
	private Note[] getNote(JSONObject obj) throws JSONException {
		JSONArray arr_note = null;// array che contiene la lista delle note
		try {
			arr_note = obj.getJSONArray("data");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		int n = 0;
		if (arr_note != null)
			n = arr_note.length();
		Note[] items = new Note[n];
		for (int i = 0; i < n; i++) {
			JSONObject JO = arr_note.getJSONObject(i);// ogni i Oggetto che
													// contiene tutti gli
													// attributi della nota
			items[i] = new Note();
			items[i].id = JO.optString("id");
			JSONObject JS = JO.optJSONObject("from");
			if (JS != null) {
				items[i].fromName = JS.getString("name");
				items[i].fromid = JS.getString("id");
			} // "from" può mancare
			items[i].subject = JO.optString("subject");
			items[i].cr_time = JO.optString("created_time");
		}
		return items;
	}

}
