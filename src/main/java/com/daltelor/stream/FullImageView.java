package com.daltelor.stream;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Shows a photo fitted to the view, with its HighlightViews drawn over it.
 */
public class FullImageView extends ImageView {
	ArrayList<HighlightView> mHighlightViews = new ArrayList<HighlightView>();

	public FullImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// FIT_CENTER scales and centres the bitmap through the image matrix, which HighlightView
		// uses to place its image-coordinate rectangle.
		setScaleType(ScaleType.FIT_CENTER);
	}

	/**
	 * Shows the bitmap fitted to the view again.
	 */
	public void setImageBitmapResetBase(Bitmap b, boolean resetSupp) {
		setImageBitmap(b);
	}

	public void add(HighlightView hv) {
		mHighlightViews.add(hv);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The bitmap is drawn first, so the highlights are painted over it.
		super.onDraw(canvas);
		for (HighlightView hv : mHighlightViews)
			hv.draw(canvas);
	}
}
