/*
 * Shows the cached photo fitted in a FullImageView with one focused square over it, moves that
 * square where the user touches, and sends a tag for the friend picked in the list activity. The
 * square's rectangle is the shared state: onTouch moves it in bitmap pixels and save reads its
 * centre. Save works only after a friend has been picked, since only onActivityResult sets userId.
 */
package com.daltelor.stream;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.daltelor.stream.utili.actions;
import com.daltelor.stream.utili.fbApi;

/**
 * Tags a friend on the photo shown by FullImage: a touch places the square, the name field picks
 * the friend, and save sends the tag with the square's centre as percentages of the image size.
 */
public class TagImage extends Activity implements View.OnClickListener, View.OnTouchListener {
	private static final int PICK = 0;
	private FullImageView image;
	private HighlightView hv;
	private Bitmap bitmap;
	private String photoId, userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate and setContentView so the inflated views get the theme.
		setTheme(preferences.THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tagimage);
		bitmap = new AQuery(this).getCachedImage(Utili.FotoTag);
		if (bitmap == null) {
			finish();
			return;
		}
		String pkg = getPackageName();
		photoId = getIntent().getStringExtra(pkg + "id");
		image = (FullImageView) findViewById(R.id.image);
		image.setImageBitmapResetBase(bitmap, true);
		image.setOnTouchListener(this);
		// Side is a quarter of the shorter edge, centred: 800x600 gives side 150 at (325, 225),
		// centre (400, 300).
		int side = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 4;
		RectF square = new RectF(0, 0, side, side);
		square.offset((bitmap.getWidth() - side) / 2f, (bitmap.getHeight() - side) / 2f);
		hv = new HighlightView(image);
		hv.setup(image.getImageMatrix(), new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), square,
				getIntent().getStringExtra(pkg + "circleCrop") != null, true);
		hv.setFocus(true);
		image.add(hv);
		findViewById(R.id.fb_tagimg_edit).setOnClickListener(this);
		findViewById(R.id.fb_tagimg_save).setOnClickListener(this);
		findViewById(R.id.fb_tagimg_ann).setOnClickListener(this);
	}

	/**
	 * Moves the square's centre to the touched point of the image.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The inverted image matrix maps view pixels back to bitmap pixels, the space of the
		// square.
		float[] p = { event.getX(), event.getY() };
		Matrix inverse = new Matrix();
		image.getImageMatrix().invert(inverse);
		inverse.mapPoints(p);
		// This is the HighlightView's own rectangle, so offsetting it moves the drawn square; the
		// centre is clamped to the bitmap, so on 800x600 a touch mapped to (900, -20) gives centre
		// (800, 0).
		RectF r = hv.getCropRect();
		r.offset(Math.max(0, Math.min(bitmap.getWidth(), p[0])) - r.centerX(), Math.max(0, Math.min(bitmap.getHeight(), p[1])) - r.centerY());
		hv.invalidate();
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fb_tagimg_edit:
			startActivityForResult(new Intent(actions.PICK_FRIEND).putExtra(getPackageName() + "id", "me"), PICK);
			break;
		case R.id.fb_tagimg_save:
			if (userId == null) {
				Toast.makeText(this, R.string.fb_tagimg_edit_error, Toast.LENGTH_SHORT).show();
				break;
			}
			RectF r = hv.getCropRect();
			// Centre as a percentage of each side: centre (400, 300) on 800x600 sends 50 and 50.
			fbApi.addTag(photoId, userId, r.centerX() * 100 / bitmap.getWidth(), r.centerY() * 100 / bitmap.getHeight(),
					new Utili.SendGraphListener() {
						@Override
						public void onComplete(String response) {
							// Any reply other than "true" is passed on as the error text.
							if (response.equals("true"))
								done(getString(R.string.fb_send_tag_OK));
							else
								onError(response);
						}

						@Override
						public void onError(String error) {
							done(String.format(getString(R.string.fb_send_tag_err), error));
						}
					});
			break;
		case R.id.fb_tagimg_ann:
			finish();
			break;
		}
	}

	/**
	 * The listener may be called off the UI thread, so the toast and finish are posted to it.
	 */
	private void done(final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(TagImage.this, text, Toast.LENGTH_SHORT).show();
				finish();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PICK && resultCode == RESULT_OK) {
			userId = data.getStringExtra(getPackageName() + "id");
			((EditText) findViewById(R.id.fb_tagimg_edit)).setText(data.getStringExtra(getPackageName() + "name"));
		}
	}
}
