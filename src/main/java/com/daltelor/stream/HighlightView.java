package com.daltelor.stream;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.widget.ImageView;

/**
 * A square (or circle) marked on the image of a FullImageView, in image coordinates, with the
 * name of the tagged person under it. Its owner draws it over the image.
 */
public class HighlightView {
	private final ImageView owner;
	private RectF cropRect;
	private boolean circle;
	private boolean hidden;
	private boolean focus;
	private String id;
	private String name;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public HighlightView(View owner) {
		// The owner must be an ImageView; any other View throws ClassCastException here.
		this.owner = (ImageView) owner;
	}

	/**
	 * The matrix and the aspect flag are not kept: the owner's current image matrix places the
	 * rectangle each time it is drawn.
	 */
	public void setup(Matrix m, Rect imageRect, RectF cropRect, boolean circle, boolean maintainAspectRatio) {
		// Copied, so later changes to the caller's rectangle do not move the square.
		this.cropRect = new RectF(cropRect);
		this.circle = circle;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public void setFocus(boolean focus) {
		this.focus = focus;
	}

	public void invalidate() {
		owner.invalidate();
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** The rectangle in image coordinates. */
	RectF getCropRect() {
		// The rectangle itself, not a copy: callers that offset it move the drawn square.
		return cropRect;
	}

	void draw(Canvas canvas) {
		if (hidden)
			return;
		// Mapped on a copy, so cropRect stays in image coordinates.
		RectF r = new RectF(cropRect);
		owner.getImageMatrix().mapRect(r);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3);
		paint.setColor(focus ? 0xFFEF04D6 : Color.WHITE);
		if (circle)
			canvas.drawOval(r, paint);
		else
			canvas.drawRect(r, paint);
		if (name != null) {
			paint.setStyle(Paint.Style.FILL);
			paint.setTextSize(24);
			// The name sits 26 px under the mapped bottom edge, a little more than the 24 px text
			// size, starting at its left edge.
			canvas.drawText(name, r.left, r.bottom + 26, paint);
		}
	}
}
