/*
 * Shows a photo from the AQuery memory cache full screen and overlays a box for each tag in a JSON
 * string passed through the intent extras. onCreate reads the extras, which are keyed by package
 * name plus a suffix, and parses the tags. For each tag it calls handleTag, which adds a hidden
 * HighlightView to the image view and a clickable name label to a horizontal strip. Clicking a
 * label shows only the matching box, and the tags button toggles the strip. The add-tags button
 * appears for the photo's owner, or after sonoAmiciCallback finds a non-empty "data" array, and
 * opens TagImage.
 */
package com.daltelor.stream;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.daltelor.stream.utili.FbError;
import com.daltelor.stream.utili.Qapi;
import com.daltelor.stream.utili.log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FullImage extends Activity {
    
	@Override
    public void onCreate(Bundle icicle){
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fullimage);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Views looks up its widgets in its field initializers, so it has to be created after
		// setContentView, or every lookup returns null.
		views = new Views();
		views.HorScr.setVisibility(View.INVISIBLE);
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		String pkg = getPackageName();
		photo = new foto();		
		if (extras != null) {
			// A missing aspect extra reads as 0, and handleTag then passes false for a fixed
			// aspect ratio.
			mAspectX = extras.getInt(pkg + "aspectX");
			mAspectY = extras.getInt(pkg + "aspectY");
			String s = extras.getString(pkg + "circleCrop");
			// Any non-null circleCrop value turns on circle crop and forces a 1:1 aspect,
			// overriding the values just read.
			if (s != null) {
				mCircleCrop = true;
				mAspectX = 1;
				mAspectY = 1;
			}
			AQuery aq = new AQuery(this);
			// The bitmap comes from the cache under Utili.FotoTag, not from the extras. A cache
			// miss leaves mBitmap null, and the activity finishes.
			mBitmap = aq.getCachedImage(Utili.FotoTag);
			photo.ID = extras.getString(pkg + "id");
			photo.fromId = extras.getString(pkg + "fromid");
			tags_n = extras.getInt(pkg + "tags_n");
			photo.Stags = extras.getString(pkg+"tags");
		}
		if (mBitmap == null) {
            log.LogE("Cannot load bitmap, exiting.");
            finish();
        } else {
        	views.mImageView.setImageBitmapResetBase(mBitmap, true);
        	if(tags_n!=0){
	        	// The listener is created before the loop because handleTag attaches it to every
	        	// label it builds.
	        	onTvClick = new onClickTv();
	        	JSONArray JA=null;
	        	JSONObject JO=null;
	        	try {
					JO = new JSONObject(photo.Stags);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
	        	try {
					JA = JO.getJSONArray("data");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
	        	int n = JA.length();
	        	
	        	// An entry without "id" gets its index as its id, so the third entry becomes "2"
	        	// and its label still matches its box. x and y stay strings until handleTag parses
	        	// them.
	        	for(int i=0;i<n;i++){
	        		JO=null;
	        		try {
						JO = JA.getJSONObject(i);
					} catch (JSONException e) {e.printStackTrace();}
					if (JO!=null) {
						tags tag = new tags();
						if(JO.has("id"))tag.ID = JO.optString("id");
						else tag.ID = String.valueOf(i);
						tag.name=JO.optString("name");
						tag.x=JO.optString("x");
						tag.y=JO.optString("y");
						photo.tags.add(tag);
						handleTag(tag);
					}
	        	}
        	}
			views.BtnAdd.setVisibility(View.INVISIBLE);
			views.BtnAdd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onAddTagsClicked();			
			}});
			
			// The owner sees the button at once. For anyone else the button stays hidden until
			// sonoAmiciCallback runs; that callback is passed to Qapi by name as a string, so
			// renaming the method means changing this string too.
			String myid = Utili.getMyID();
			if(photo.fromId.equals(myid)){
				views.BtnAdd.setVisibility(View.VISIBLE);
			}else {
				Qapi.sonoAmici(this, photo.fromId, "sonoAmiciCallback");
			}
			// With no tags the tags button is hidden and gets no listener.
			if(tags_n!=0){
				views.BtnTags.setOnClickListener(new OnClickListener() {
			    @Override
			    public void onClick(View v) {
			    	onTagsClicked();			
			    }});
			}else{
				views.BtnTags.setVisibility(View.INVISIBLE);
			}
        }
	}
    /**
     * On a parsed response the add button is shown unless "data" is an empty array. resp starts at
     * "1", so a failure to read "data" still shows the button. A null response only logs, and the
     * button stays invisible.
     */
    public void sonoAmiciCallback(String url, String response,AjaxStatus status) {
    	if(response !=null){
    		JSONObject ob=null;
    		try {ob = Qapi.parseJson(response, this);} 
    		catch (JSONException e) {e.printStackTrace();}
    		catch (FbError e) {e.printStackTrace();}    		
    		if(ob!=null){
    			String resp = "1";
    			try {
    				JSONArray JA = Qapi.parseJson(response, this).getJSONArray("data");
    				resp = String.valueOf(JA.length());
    			} catch (JSONException e) {e.printStackTrace();} catch (FbError e) {e.printStackTrace();}
				log.LogI("amicizia = "+resp);
    			if(resp.equals("0")){
    				views.BtnAdd.setVisibility(View.INVISIBLE);
    			}else views.BtnAdd.setVisibility(View.VISIBLE);
    		}
    	}else{
    		log.LogE(status.getMessage());
    	}
	}
	@Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the bitmap's pixel memory and drops the reference when the activity is
        // destroyed.
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }
    /**
     * Turns the tag's percentages into bitmap pixels, so x = 25 on an 800-pixel-wide bitmap gives
     * 200. It then builds a square reaching radius pixels on each side of that point. If x or y
     * fails to parse, that value and any after it keep the default of 50, the image centre.
     */
    private void handleTag(tags tag){
    	Matrix mImageMatrix = views.mImageView.getImageMatrix();
    	int width = mBitmap.getWidth();
		int height = mBitmap.getHeight();
		int radius=50;
		PointF midPoint=new PointF();
		float x = 50;
		float y = 50;
		try {
			x=Float.parseFloat(tag.x);
			y=Float.parseFloat(tag.y);
		} catch (NumberFormatException e) {e.printStackTrace();}
		// tag coordinates are percentages of the image size
		midPoint.x = width / 100f * x;
		midPoint.y = height / 100f * y;
		int midX = (int) midPoint.x;
		int midY = (int) midPoint.y;
        
		final HighlightView hv = new HighlightView(views.mImageView);
        Rect imageRect = new Rect(0, 0, width, height);
        
        RectF cropRect = new RectF(midX,midY,midX,midY);
        cropRect.inset(-radius, -radius);
        // shrink the square so that it stays inside the image
        if(cropRect.left<0)cropRect.inset(-cropRect.left, -cropRect.left);
        if(cropRect.top<0)cropRect.inset(-cropRect.top, -cropRect.top);
        if(cropRect.right > imageRect.right)
        	cropRect.inset(cropRect.right - imageRect.right, cropRect.right - imageRect.right);
        if(cropRect.bottom > imageRect.bottom)
        	cropRect.inset(cropRect.bottom - imageRect.bottom, cropRect.bottom - imageRect.bottom);
        hv.setup(mImageMatrix, imageRect, cropRect, mCircleCrop, mAspectX != 0 && mAspectY != 0);
        // Boxes start hidden and appear only when their label is clicked.
        hv.setHidden(true);
        hv.setId(tag.ID);
        hv.setName(tag.name);
        views.mImageView.add(hv);
        
        TextView tv = new TextView(this);
    	tv.setText(tag.name);
    	// The label's view tag holds the same id as its box, and onClickTv matches the two by
    	// string equality.
    	tv.setTag(tag.ID);
    	tv.setPadding(5, 5, 20, 5);
    	tv.setOnClickListener(onTvClick);
        views.llaytags.addView(tv);
    }
    /**
     * Shared loop variable for onClickTv and onTagsClicked; it keeps the last box visited.
     */
    HighlightView HLv;
    /**
     * Focuses and shows only the box whose id equals the clicked label's tag and hides every other
     * box. It greys all labels, then colours the clicked one.
     */
    private class onClickTv implements OnClickListener{
		@Override
		public void onClick(View v) {
			String tag = (String) v.getTag();
			int m = views.mImageView.mHighlightViews.size();
			for(int i=0;i<m;i++){
				HLv = views.mImageView.mHighlightViews.get(i);
				Boolean ok = tag.equals(HLv.getId());
				HLv.setFocus(ok);
				HLv.setHidden(!ok);
				HLv.invalidate();
			}
			m = views.llaytags.getChildCount();
			for(int i=0;i<m;i++){
				TextView t=(TextView) views.llaytags.getChildAt(i);
				t.setTextColor(Color.LTGRAY);
			}
			TextView t=(TextView) v;
			t.setTextColor(0xFFEF04D6);
			views.mImageView.invalidate();
		}
    }
    /**
     * Hiding the strip also unfocuses and hides every box and greys the labels. Showing the strip
     * reveals no boxes; those wait for a label click.
     */
    private void onTagsClicked() {
    	if(tags_vis){
    		int m = views.mImageView.mHighlightViews.size();
			for(int i=0;i<m;i++){
				HLv = views.mImageView.mHighlightViews.get(i);
				HLv.setFocus(false);
				HLv.setHidden(true);
				HLv.invalidate();
			}
			views.HorScr.setVisibility(View.INVISIBLE);
			m = views.llaytags.getChildCount();
			for(int i=0;i<m;i++){
				TextView t=(TextView) views.llaytags.getChildAt(i);
				t.setTextColor(Color.LTGRAY);
			}
    	}else{
    		views.HorScr.setVisibility(View.VISIBLE);
    	}
    	tags_vis=!tags_vis;
    	views.mImageView.invalidate();		
	}
	/**
	 * Uses the same package-prefixed keys that onCreate reads and asks TagImage for a 1:1 circle
	 * crop of this photo.
	 */
	private void onAddTagsClicked(){
    	String pkg = getPackageName();
    	Bundle extras = new Bundle();
    	extras.putString(pkg + "circleCrop", "ok");
    	extras.putInt(pkg + "aspectX", 1);
    	extras.putInt(pkg + "aspectY", 1);
    	extras.putString(pkg+"id",photo.ID);
    	extras.putString(pkg+"fromid",photo.fromId);
    	extras.putBoolean(pkg+"noFaceDetection", false);
    	Intent intent = new Intent(this, TagImage.class);
    	intent.putExtras(extras);
    	startActivity(intent);
    }
	/**
	 * Tag count from the extras. When it is zero, the tags are not parsed and the tags button is
	 * hidden.
	 */
	private int tags_n = 0;
	private boolean mCircleCrop = false;
	private foto photo;
	private Bitmap mBitmap;
    private int mAspectX;
    private int mAspectY;
    private View.OnClickListener onTvClick;
    private Views views;
    /**
     * Starts false to match the strip being made invisible in onCreate.
     */
    private Boolean tags_vis = false;
    
    private class Views{
    	private FullImageView mImageView =(FullImageView)findViewById(R.id.image);
    	private HorizontalScrollView HorScr = (HorizontalScrollView)findViewById(R.id.fb_fullimg_hscr);
    	private LinearLayout llaytags = (LinearLayout)findViewById(R.id.fb_fullimg_llaytags);
    	private Button BtnAdd =(Button)findViewById(R.id.fb_fullimg_addtags);
    	private Button BtnTags =(Button)findViewById(R.id.fb_fullimg_tags);
    }
    
    /**
     * In this file only ID, fromId, Stags and tags are ever set.
     */
    private class foto{
    	private Boolean Ilike = false;
    	private ArrayList<tags> tags;
    	private Bitmap bitmap;
    	private String Stags,source,link,name,ID,fromId,fromName,cr_time,up_time,picture;
    	public foto(){
    		tags = new ArrayList<tags>();
    	}
    }
    private class tags{
    	private String ID,name,x,y;
    }
}
