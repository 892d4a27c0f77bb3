/*
 * Loads a folder of message threads through Qapi and turns the JSON reply into rows of an
 * ArrayAdapter that shows an avatar, subject, recipients, snippet and date for each thread. The
 * reply is parsed in threadsCallback and kept in obj_mess. A setMess background task then builds
 * the Messaggi items from it and publishes them one at a time, and each published item is added to
 * messArrayAdapter. The last parsed item is a paging marker, and it is shown as a "next" button
 * row. Clicking that row calls onClick at the bottom of the class, which asks for the following
 * page with the stored paging Bundle and removes the marker row. The flag first makes only the
 * first reply clear the list, and isrunning stops late rows from being added after exit().
 */
package com.daltelor.stream.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.daltelor.stream.R;
import com.daltelor.stream.Utili;
import com.daltelor.stream.preferences;
import com.daltelor.stream.utili.FbError;
import com.daltelor.stream.utili.ParallelAsyncTask;
import com.daltelor.stream.utili.Qapi;
import com.daltelor.stream.utili.fbApi;
import com.daltelor.stream.utili.setProgressBar;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class mess_adapter implements View.OnClickListener
{
	/**
	 * Built in the constructor with this class as the next-button listener, so clicks on the
	 * paging row reach the onClick method at the end of this class.
	 */
	public ArrayAdapter<Messaggi> messArrayAdapter;
	/**
	 * True until the first non-null parsed reply arrives. Only that first reply clears the
	 * adapter, and later pages are appended.
	 */
	public Boolean first=true;
	private setProgressBar PB;
	private Activity act;
	/**
	 * Remembered so that a next-page request in onClick goes to the same folder as the first load.
	 */
	private int folder;
	/**
	 * Handed from threadsCallback to the setMess task, which sets it back to null once it has
	 * parsed it.
	 */
	private JSONObject obj_mess;

    /**
     * Set to false by exit(), so rows published by a task that is still running are no longer
     * added.
     */
    private boolean isrunning=true;
	
	public mess_adapter(Activity act, setProgressBar PB)
	{
		this.act=act;
		this.PB=PB;
		messArrayAdapter = new MessAdapter(this.act,R.layout.messaggi_list,new ArrayList<Messaggi>(),this);
	}
	
	public void scaricaMess(int folder_)
	{
		scaricaMess(folder_, new Bundle());
	}
	/**
	 * next carries the paging query parameters. It is empty for the first page and is taken from
	 * the marker item's NextStr for later pages.
	 */
	public void scaricaMess(int folder_, Bundle next)
	{
		folder=folder_;
		// Paired with PB.onComplete() at the start of threadsCallback.
		PB.onStart();
		Qapi.getMessageThreads(act, folder, next, "threadsCallback");
	}

	
	/**
	 * The method name is passed as a string to Qapi.getMessageThreads. A null json shows an error
	 * toast built from status, and a JSON or FbError failure is only logged, with no rows added.
	 */
	public void threadsCallback(String url, String json, AjaxStatus status)
	{
		PB.onComplete();
		
		if(json != null)
		{
			try 
			{
				obj_mess=Qapi.parseJson(json, act);
			} catch (JSONException e1) {
				e1.printStackTrace();
				return;
			} catch (FbError e1) {
				e1.printStackTrace();
				return;
			}
			
			if(obj_mess!=null)
			{
                if(first)
                    messArrayAdapter.clear();

                first=false;
				try
				{
					// If the thread pool rejects the task, the exception is logged and this page's
					// rows are never added.
					new setMess().executeOnThreadPool();
				} catch (RejectedExecutionException e) {
					e.printStackTrace();
				}
			}
		}else
			Qapi.mostraToastErrorePost(act, status);
	}
	
	public void exit()
	{
        isrunning=false;
        messArrayAdapter.clear();
    }
	
	/**
	 * Maps each user id to its name in one Bundle and to its pic_square in the other. An entry
	 * that fails to parse is skipped, and a repeated id keeps its last value.
	 */
	private Bundle[] getIds(JSONArray posts) 
	{
		Bundle ids = new Bundle();
    	Bundle pic = new Bundle();
    	int n=posts.length();
    	
    	for(int i=0; i<n; i++)
        { 
            JSONObject jo;
            
            try 
            {
    			jo = posts.getJSONObject(i);
    	    	ids.putString(jo.optString("id"), jo.optString("name"));
    	    	pic.putString(jo.optString("id"), jo.optString("pic_square"));
            } catch (JSONException e) 
    		{
    			e.printStackTrace();
    		}
        }
    	
    	Bundle[] res={ids,pic};
		return res;
	}

	/**
	 * Returns null when comments is null. Otherwise it returns n+1 items, where n is the number of
	 * threads and the extra last slot is the paging marker.
	 */
	private Messaggi[] getMessaggi(Activity activiy, JSONObject comments) throws JSONException 
   {
	   	JSONArray posts = null;
	   	String me=Utili.getMyID();
	   	String others=activiy.getResources().getString(R.string.fb_mess_and_others);
	   	Bundle ids=null;
	   	Bundle pic=null;
	   	
	   	if(comments!=null)
	   	{
			try 
			{
				posts = comments.getJSONArray("data");  
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			int n=0;
			if (posts!=null)
				n=posts.length();
			int i;
			
			// The "ids" result set is read in its own pass first, so the names and pictures exist
			// before any thread is built from the "threads" set.
			for(i=0; i<n; i++)
			{ 
				JSONObject js = posts.getJSONObject(i);
				if(js.optString("name").equals("ids"))
				{	
					Bundle[] bd=getIds(js.getJSONArray("fql_result_set"));
					ids=bd[0];
					pic=bd[1];
				}
			}
			
			for(i=0; i<n; i++)
			{ 
				JSONObject js = posts.getJSONObject(i);
				if(js.optString("name").equals("threads"))
				{	
					posts = js.getJSONArray("fql_result_set");
					break;
				}
			}
			
			n=0;
			if (posts!=null)
				n=posts.length();
	    	
	    	// The extra slot holds the paging marker filled in below.
	    	Messaggi[] items = new Messaggi[n+1];
	    	
	    	for(i=0; i<n; i++)
	        { 
	            JSONObject JO = posts.getJSONObject(i);
	            
	            items[i] = new Messaggi();
	            items[i].id=JO.optString("thread_id");
	            items[i].unread=JO.optInt("unread")!=0;
	            items[i].fromId=JO.optString("snippet_author");
	            // A snippet_author that is empty or the literal text "null" falls back to
	            // object_id.
	            if (items[i].fromId.equals("") || items[i].fromId.equals("null"))
	            	items[i].fromId=JO.optString("object_id");
	            
	            JSONArray ja=JO.optJSONArray("recipients");
	            int n_rec=ja.length();
	            boolean first=true;
	            StringBuilder sb= new StringBuilder();
	            String id;
	            int m=0;
	            int j;
	            
	            // Names every recipient except me and the snippet author. After two names, if
	            // there are more than five recipients, it appends the "others" string with n_rec-4
	            // and stops. Example: with recipients me, A (author), B, C, D, E, F, the text is
	            // "B, C" plus others(3).
	            for(j=0; j< n_rec; j++)
				{ 
					id=ja.getString(j);

					if(!id.equals(me) && !id.equals(items[i].fromId))
					{
						if(!first)	
							sb.append(", ");

						sb.append(ids.getString(id));
						first=false;
						m++;
					}
					
					if(m>=2 && n_rec>5)
					{
						String others_=" " + String.format(others, n_rec -4);
						sb.append(others_);
						break;
					}
				}
	            
	            items[i].to=sb.toString();
	            
	            if(items[i].fromId.equals(me) && n_rec>1)
	            {
	            	items[i].FromMe=true;
	            	for(j=0; j< n_rec; j++)
					{ 
						id=ja.getString(j);
						if(!id.equals(me))
						{
							items[i].fromId=id;
							break;
						}
					}
	            }else
	            {
	            	id=ids.getString(items[i].fromId);
		            if (!items[i].to.equals(""))
		            	id+=", ";
					
		            items[i].to=id + items[i].to;
	            }
	            items[i].fromName=ids.getString(items[i].fromId);
	            items[i].fromPict=pic.getString(items[i].fromId);
	            // A sender with no picture entry gets "", so getView falls back to loading the
	            // image by fromId.
	            if (items[i].fromPict==null)
	            	items[i].fromPict="";
	            items[i].Subject=JO.optString("subject");
	            items[i].message=JO.optString("snippet");
	            
	            String date=JO.optString("updated_time");
	            items[i].date=Utili.renderTimeStampLocale(date);
	        }
	    	
	    	if(ids!=null)
	    		ids.clear();
	    	
	    	if(pic!=null)
	    		pic.clear();
	    	
			//Paging: l'ultimo elemento indica la pagina successiva
			items[items.length-1] = new Messaggi();
			// The query string after "?" in paging.next is decoded into a Bundle and access_token
			// is removed. Then until is decreased by one, so 1000 becomes 999, before the Bundle
			// is stored on the marker.
			JSONObject nx = comments.optJSONObject("paging");
		    if (nx!=null)
			{
		    	String st=nx.optString("next");
		    	int index=st.indexOf("?");
		    	if(index!=-1)
		    	{
		    		Bundle PagingNext=Qapi.decodeUrl(st.substring(index+1, st.length()));
		    		PagingNext.remove("access_token");
		    		
		    		int until=Integer.parseInt(PagingNext.getString("until"));
		    		until--;
		    		st=String.valueOf(until);
		    		PagingNext.putString("until", st);
		    		// Without paging or a "?" in next, the marker keeps isNext false, and setMess
		    		// does not publish it.
		    		items[items.length-1].isNext=true;
		    		items[items.length-1].NextStr=PagingNext;
		    	}
			}
			return items;
	   	}
	   	return null;
   }  
    
    private class MessAdapter extends ArrayAdapter<Messaggi> implements View.OnClickListener,CompoundButton.OnCheckedChangeListener
    {
	    private int resource;
	    private LayoutInflater inflater;
	    private View.OnClickListener BtnNextListener_;
	    
	    private AQuery listAq;
	    private int AvatWidth;
	    private Context context;
	    /**
	     * The localized "to" label followed by a space, put in front of the recipients of rows
	     * sent by me.
	     */
	    private final String To=getContext().getResources().getString(R.string.fb_to)+" ";
	   
		public MessAdapter(Context context, int resourceId, List<Messaggi> objects, View.OnClickListener BtnNextListener) 
		{
			super(context, resourceId, objects);
			
			resource = resourceId;
	        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        this.context=context;
	        BtnNextListener_=BtnNextListener;
	        
	        listAq = new AQuery(context);
	    }
	       
	    /**
	     * Reuses the row's MessView holder. The position tags are set before setChecked, so the
	     * checked-change listener that this call may trigger updates the item at the current
	     * position.
	     */
	    @Override
	    public View getView(final int position, View convertView, ViewGroup parent)
	    {
	    	MessView viewHolder;
	    	
	    	if (convertView == null)
	        {	
	            convertView = inflater.inflate(resource, parent, false);
	            
	            viewHolder = new MessView();  
	            viewHolder.CheckView = (CheckBox) convertView.findViewById(R.id.fb_mess_cb);
	            viewHolder.AvatarView = (ImageView) convertView.findViewById(R.id.fb_mess_Avatar);

                // The avatar width is read from the first inflated row and later used as the image
                // size in Utili.setImageToView.
                AvatWidth=viewHolder.AvatarView.getLayoutParams().width;
	            
	            viewHolder.SubjView = (TextView) convertView.findViewById(R.id.fb_mess_subj);
	            viewHolder.FromView = (TextView) convertView.findViewById(R.id.fb_mess_from);
	            viewHolder.MessView = (TextView) convertView.findViewById(R.id.fb_mess_mess);
	            viewHolder.DateView = (TextView) convertView.findViewById(R.id.mess_date);
	            viewHolder.TBcomm = (TableRow) convertView.findViewById(R.id.fb_tb_mess);
	            viewHolder.TBnext = (TableRow) convertView.findViewById(R.id.mess_tb_next);
	            viewHolder.Btnext = (Button) convertView.findViewById(R.id.fb_btn_mess);
	            viewHolder.Mess_ll = (LinearLayout) convertView.findViewById(R.id.mess_ll);
	            
	            viewHolder.AvatarView.setOnClickListener(this);
	            viewHolder.TBcomm.setOnClickListener(this);
	            viewHolder.Btnext.setOnClickListener(BtnNextListener_);
	            viewHolder.CheckView.setOnCheckedChangeListener(this);

	            convertView.setTag(viewHolder);
	        }else
	            viewHolder = (MessView) convertView.getTag();
	        
	        viewHolder.AvatarView.setTag(position);
	        viewHolder.TBcomm.setTag(position);
	        viewHolder.Btnext.setTag(position);
	        viewHolder.CheckView.setTag(position);
	        
	        Messaggi item = getItem(position);
	        
	        // A marker item shows only the next-button row. Thread items show only the message
	        // row.
	        if(!item.isNext)
	        {
	        	viewHolder.CheckView.setChecked(item.Checked);

                if (item.unread)
                {
                    // An unread thread gets a background colour that depends on whether a white
                    // theme is active. A read thread has its background cleared, because rows are
                    // reused.
                    boolean theme_white = preferences.THEME == R.style.MyThemeWhite || preferences.THEME == R.style.MyThemeWhite_b;
                    int i=theme_white?R.color.comm_bg_white:R.color.comm_bg_black;
                    viewHolder.Mess_ll.setBackgroundResource(i);
                }else
                    viewHolder.Mess_ll.setBackgroundResource(0);

	        	// Binds the shared AQuery to this row view.
	        	AQuery aq = listAq.recycle(convertView);
	        	
	        	Utili.setImageToView(aq,viewHolder.AvatarView,item.fromPict.equals("")?item.fromId:item.fromPict,AvatWidth);
	            
	            viewHolder.SubjView.setText(item.Subject);
	            
	            // An empty subject collapses the subject view to zero height instead of leaving a
	            // blank line.
	            if (item.Subject.equals(""))
	                viewHolder.SubjView.getLayoutParams().height=0;
	            else
	            	viewHolder.SubjView.getLayoutParams().height=ViewGroup.LayoutParams.WRAP_CONTENT;
	                
	            String to=item.to;
	            
	            if (item.FromMe)
	            	to=To+to;
	            
	            viewHolder.FromView.setText(to);
	            viewHolder.MessView.setText(item.message);

	            viewHolder.DateView.setText(item.date);

	            viewHolder.TBnext.setVisibility(View.GONE);
	            viewHolder.TBcomm.setVisibility(View.VISIBLE);
	        }else
	        {
	        	viewHolder.TBcomm.setVisibility(View.GONE);
	        	viewHolder.TBnext.setVisibility(View.VISIBLE);
	        }  
	        return convertView;
	    }

		@Override
		public void onClick(View v) 
		{
			// The tag is the position set in getView. The bounds check guards against a position
			// that is no longer in the list.
			int n = (Integer) v.getTag();
	        
	        if(n<getCount())
	        {
	        	Messaggi pi = getItem(n);
	        	switch(v.getId())
		        {
	        		case R.id.fb_mess_Avatar:
	        			fbApi.mostraProfilo(context, pi.fromId, pi.fromName);
	        			break;
	        		case R.id.fb_tb_mess:
	        			fbApi.mostraMessaggio(context, pi.id, pi.fromId, pi.fromName, pi.to, pi.Subject, pi.mess_compl, pi.date);
	        			break;	        			
	        	}
	        }
		}
		
	    private class MessView
        {
            private ImageView AvatarView;
            private TextView SubjView;
            private TextView FromView;
            private TextView MessView;
            private TextView DateView;
            private Button Btnext;
            private TableRow TBcomm;
            private TableRow TBnext;
            private CheckBox CheckView;
            private LinearLayout Mess_ll;
        }

		@Override
		public void onCheckedChanged(CompoundButton v, boolean isChecked)
		{
			int n = (Integer) v.getTag();
			Messaggi me=getItem(n);
	        me.Checked=isChecked;
		}
    }
    
    /**
     * One thread row, or the paging marker when isNext is true and NextStr holds the next page's
     * parameters.
     */
    private class Messaggi
	{
		private String id;
        private String Subject;
        private String mess_compl;
		private String message;
        private String date;
		private String to;
		private String fromName;
		private String fromId;
		private String fromPict;
		private Boolean isNext=false;
        private Boolean unread=false;
		private Bundle NextStr;
		private boolean Checked=false;
        private boolean FromMe=false;
	}
    
    private class setMess extends ParallelAsyncTask<Object, Messaggi, Void>
	{
		@Override
	    protected Void doInBackground(Object... params) 
        {
        	Messaggi[] ListaMess=null;
            
			try 
			{
				ListaMess=getMessaggi(act,obj_mess);
			} catch (JSONException e) {
				e.printStackTrace();
			}
        	
        	obj_mess=null;
			
			// n is the index of the marker slot, or -1 when parsing gave no array, in which case
			// nothing is published.
			int n=-1;
			if (ListaMess!=null)
				n=ListaMess.length-1;

			for(int i=0; i<n; i++)
        		publishProgress(ListaMess[i]);
        	
        	if(n!=-1)
        	{
        		if(ListaMess[n].isNext && ListaMess[n].NextStr!=null)
        			publishProgress(ListaMess[n]);
        	}

            return null;
		}

	    protected void onProgressUpdate(Messaggi... values) 
	    {
            // Skips the add once exit() has run.
            if(isrunning)
	    	    messArrayAdapter.add(values[0]);
				
	        super.onProgressUpdate(values);
	    }
	}

	@Override
	public void onClick(View v) 
	{
		int n = (Integer) v.getTag();
        
        if(n<messArrayAdapter.getCount())
        {
        	Messaggi pi = messArrayAdapter.getItem(n);
        	switch(v.getId())
	        {
        		case R.id.fb_btn_mess:
        			first=false;
        			if(pi.NextStr!=null && !pi.NextStr.isEmpty())
                    {
                        scaricaMess(folder, pi.NextStr);
        		    }
        			messArrayAdapter.remove(pi);
        			break;
        	}
        }
	}
}
