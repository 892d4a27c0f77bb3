/*
 * Lets the user publish to a profile through four tabs: a wall post, a photo upload, a note and an
 * event. onCreate either starts the login screen or fills the tabs from intent extras, which come
 * from a profile screen (id, name, tab) or from an outside share (text or stream). Feed posts and
 * notes go through pubblicaPost to a Graph API URL and are answered in postCallback; photos are
 * handed to uploadService as an intent; events go through fbApi.creaEvento and report to
 * onSendGraphEnd. The downl counter, raised by incDownl and lowered by decDownl, keeps every send
 * button disabled while a post or the album download runs. disabilitaViews runs whenever the
 * target ID or photo changes and decides which tabs, privacy choices and photo options are shown.
 */
package com.daltelor.stream;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.androidquery.callback.AjaxStatus;
import com.daltelor.stream.services.uploadService;
import com.daltelor.stream.utili.Costanti;
import com.daltelor.stream.utili.FbDialog;
import com.daltelor.stream.utili.FbError;
import com.daltelor.stream.utili.FileIO;
import com.daltelor.stream.utili.ParallelAsyncTask;
import com.daltelor.stream.utili.Qapi;
import com.daltelor.stream.utili.actions;
import com.daltelor.stream.utili.fbApi;
import com.daltelor.stream.utili.log;
import com.markupartist.android.widget.ActionBar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener for every button and its own TextWatcher for the link
 * field, so onClick dispatches on the view id and afterTextChanged only ever sees link text.
 */
public class Pubblica_mess extends Activity implements View.OnClickListener, TextWatcher {
	/**
	 * Read from the extras, then forced to PROFILE_TYPE_USER for outside shares and friend picks;
	 * it chooses between feed dialog and direct post, whether the photo tab is hidden, and whether
	 * no_story is sent.
	 */
	private int prof_type = Costanti.PROFILE_TYPE_UNKNOW;
	/**
	 * Number of requests in flight; while above zero the progress bar shows and the send buttons
	 * stay disabled.
	 */
	private int downl = 0;

	private ActionBar aBar;
	/**
	 * File the camera app is asked to write into; it becomes cameraImage only after the camera
	 * returns RESULT_OK.
	 */
	private File tmpImageFile = null;

	/**
	 * When set and present on disk, the photo upload sends this file instead of the URI kept in
	 * the image view's content description.
	 */
	private File cameraImage = null;

	private TabHost th;

	/**
	 * Parallel arrays indexed by the album spinner position: entry 0 is "Default" with the target
	 * ID, and after a download entry 1 is the new-album slot with id "0".
	 */
	private String[] AlbumID, AlbumName;

	/**
	 * Current target of posts; ID also travels as the btnTo button tag, which the post and photo
	 * paths read.
	 */
	private String ID, Name;

	private Views vh;

	/**
	 * Request codes matched in onActivityResult.
	 */
	private final int ACT_GALLERY = 0;
	private final int ACT_CAMERA = 1;
	private final int ACT_FRIEND = 2;
	private final int ACT_FRIENDS_EVE = 3;
	private final int ACT_LOGIN = 4;
	private final int ACT_FRIENDS_TAG = 5;
	private AlertDialog selFoto;
	/**
	 * When set, riempiSpinnAlbum preselects the album of this name; when null the first entry is
	 * selected.
	 */
	private String AlbName;

	private Calendar eveStart, eveStop;
	/**
	 * Cleared in onDestroy so a late album download does not touch the views of a finished
	 * activity.
	 */
	private boolean isrunning = true;

	private Context cnt;

	/**
	 * Package name, used as prefix for every extra key this screen reads or writes.
	 */
	private String pkg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate and setContentView so the inflated views
		// pick it up.
		setTheme(preferences.THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pubblica_mess);
		this.cnt = this;

		// Views looks its widgets up with findViewById in its field initializers, so it has to be
		// built after setContentView.
		this.vh = new Views();

		// No token means no session: login is started and its result (ACT_LOGIN) either closes the
		// screen or runs onCreate again.
		if (Utili.getAccessToken(null) == null) {
			// Lancio la schermata di login
			Intent intent2 = new Intent();
			intent2.setAction(actions.SHOW_LOGIN);
			startActivityForResult(intent2, ACT_LOGIN);
		} else {
			setupActionBar();
			Resources res = getResources();

			this.th = (TabHost) findViewById(android.R.id.tabhost);
			this.th.setup();
			this.th.getTabWidget().setDividerDrawable(R.drawable.tab_divider);
			Utili.setupTab(this.th, R.id.fb_pubb_mess_postlay, "post", res.getString(R.string.fb_messaggi));
			Utili.setupTab(this.th, R.id.fb_pubb_mess_fotolay, "foto", res.getString(R.string.fb_foto));
			Utili.setupTab(this.th, R.id.fb_pubb_mess_notelay, "nota", res.getString(R.string.fb_note));
			Utili.setupTab(this.th, R.id.fb_pubb_mess_evelay, "even", res.getString(R.string.fb_eventi));

			this.vh.foto.setTag(0);

			final Intent intent = getIntent();
			final Bundle bd = intent.getExtras();

			this.pkg = getPackageName();
			Uri uri = null;
			final CharSequence text;

			String tab = null;

			// Shared text takes precedence; EXTRA_STREAM is only read when there is no text.
			text = bd.getCharSequence(Intent.EXTRA_TEXT);
			if (text == null) {
				uri = (Uri) bd.get(Intent.EXTRA_STREAM);
			}

			// A missing key yields 0 from getInt.
			this.prof_type = bd.getInt(this.pkg + "type");

			if (uri == null && text == null) {
				// lancio da profilo
				this.ID = bd.getString(this.pkg + "id");
				this.Name = bd.getString(this.pkg + "name");
				tab = bd.getString(this.pkg + "tab");
			} else {
				// lancio esterno
				this.ID = Utili.getMyID();
				this.Name = Utili.getMyName();

				// A share from outside always targets the user's own profile.
				this.prof_type = Costanti.PROFILE_TYPE_USER;
				if (text != null) {
					String testo = text.toString();
					if (testo.startsWith("http") && !testo.contains(" ")) {
						bd.putString(this.pkg + "link", testo);
					} else {
						bd.putString(this.pkg + "message", testo);
					}
					tab = "post";
				} else {
					if ("text/plain".equals(intent.getType())) {
						try {
							// A plain-text stream is read whole into the message; if opening or
							// reading fails the message stays empty but the post tab still opens.
							bd.putString(this.pkg + "message", FileIO.streamToString(getContentResolver()
									.openInputStream(uri)));
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						tab = "post";
					} else {
						// Any other stream is treated as an image and loaded into the photo tab.
						caricaFotoGalleria(uri);
						tab = "foto";
					}
				}
			}
			this.th.setCurrentTabByTag(tab);

			// A missing id or the alias "me" resolves to the user's own ID.
			if (this.ID == null || "me".equals(this.ID)) {
				this.ID = Utili.getMyID();
			}

			this.vh.link.addTextChangedListener(this);

			// Edits are filled from the extras only on a fresh start, so restored text is not
			// overwritten.
			if (savedInstanceState == null) {
				this.vh.resetEdits(bd);
			}

			this.vh.messsend.setOnClickListener(this);

			this.vh.tags.setOnClickListener(this);

			// Setup pulsante Amici post
			this.vh.btnTo.setText(this.Name);
			this.vh.btnTo.setTag(this.ID);
			this.vh.btnTo.setOnClickListener(this);

			// The new-album field stays hidden until the album spinner selects position 1.
			this.vh.newalbum.setVisibility(View.GONE);

			// Setup pulsante foto
			this.vh.foto.setOnClickListener(this);
			// Photo sending stays off until riempiSpinnAlbum has filled the album list.
			this.vh.fotosend.setEnabled(false);
			this.vh.fotosend.setOnClickListener(this);

			// Setup pulsante nota
			this.vh.notasend.setOnClickListener(this);

			// Setup eventi
			this.vh.evestartD.setOnClickListener(this);
			this.vh.evestartT.setOnClickListener(this);
			this.vh.eveendD.setOnClickListener(this);
			this.vh.eveendT.setOnClickListener(this);

			this.vh.eveInv.setOnClickListener(this);

			this.vh.evesend.setOnClickListener(this);

			this.eveStart = Calendar.getInstance();
			this.eveStop = Calendar.getInstance();
			// Copying stop into start and then start back into stop leaves both calendars with the
			// same fields down to the second.
			setCalendarTime(this.eveStop, this.eveStart);
			setCalendarTime(this.eveStart, this.eveStop);
			String tmp = SimpleDateFormat.getDateInstance(java.text.DateFormat.FULL).format(this.eveStart.getTime());
			this.vh.evestartD.setText(tmp);
			this.vh.eveendD.setText(tmp);
			tmp = DateFormat.format("kk:mm", this.eveStart).toString();
			this.vh.evestartT.setText(tmp);
			this.vh.eveendT.setText(tmp);

			// Labels for the privacy spinner; the array order below (default, EVERYONE,
			// ALL_FRIENDS, FRIENDS_OF_FRIENDS) must match the positions 0 to 3 that onClick turns
			// back into privacy values.
			HashMap<String, String> hms = new HashMap<String, String>();
			hms.put("default", res.getString(R.string.fb_privacy_default));
			hms.put("EVERYONE", res.getString(R.string.fb_privacy_everyone));
			hms.put("ALL_FRIENDS", res.getString(R.string.fb_privacy_all_friends));
			hms.put("FRIENDS_OF_FRIENDS", res.getString(R.string.fb_privacy_friends_of_friends));

			String[] data = new String[] { new String(hms.get("default")), new String(hms.get("EVERYONE")),
					new String(hms.get("ALL_FRIENDS")), new String(hms.get("FRIENDS_OF_FRIENDS")) };

			ArrayAdapter<String> arrayAd = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, data);

			arrayAd.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			this.vh.privspin.setAdapter(arrayAd);
			this.vh.privspin.setSelection(0);
			this.vh.privspin.setPromptId(R.string.fb_privacy);

			// For a target that is neither the user nor a session profile no albums are fetched:
			// the only entry is "Default" with the target ID, the spinner is locked and the
			// no-story box is hidden.
			if (!Utili.getMyID().equals(this.ID) && !Utili.session.containsKey(this.ID)) {
				this.AlbumID = new String[1];
				this.AlbumID[0] = new String(this.ID);
				this.AlbumName = new String[1];
				this.AlbumName[0] = new String("Default");

				riempiSpinnAlbum();

				this.vh.albspin.setEnabled(false);
				this.vh.fotonopost.setChecked(false);
				this.vh.fotonopost.setVisibility(View.GONE);
			} else {
				// Otherwise the albums of the target are downloaded in the background and the
				// spinner is filled when they arrive.
				new scaricaAlbums().executeOnThreadPool(this.ID);
			}

			final String[] items = { new String(res.getString(R.string.fb_pubblica_selfoto)),
					new String(res.getString(R.string.fb_pubblica_scattafoto)), };
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(res.getString(R.string.fb_pubblica_newfoto));
			builder.setCancelable(true);
			// Item 0 opens the gallery picker, item 1 the camera.
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						Intent intent = new Intent(Intent.ACTION_PICK,
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						startActivityForResult(intent, ACT_GALLERY);
						break;
					case 1:
						startCameraCapture();
						break;
					}
				}
			});
			this.selFoto = builder.create();
			this.selFoto.setOwnerActivity(this);

			// After recreation the saved target and tab replace what the extras set above.
			if (savedInstanceState != null) {
				this.ID = savedInstanceState.getString("toid");
				this.Name = savedInstanceState.getString("toname");

				this.vh.btnTo.setText(this.Name);
				this.vh.btnTo.setTag(this.ID);

				this.th.setCurrentTab(savedInstanceState.getInt("tab"));

				if (savedInstanceState.containsKey("cameraimage")) {
					this.cameraImage = new File(savedInstanceState.getString("cameraimage"));
				}

				if (savedInstanceState.containsKey("tmpimagefile")) {
					this.tmpImageFile = new File(savedInstanceState.getString("tmpimagefile"));
				}

				// The photo itself is not saved; it is decoded again from the saved URI string.
				if (savedInstanceState.containsKey("vhfoto.description")) {
					this.vh.foto.setContentDescription(savedInstanceState.getString("vhfoto.description"));
					caricaBitmapResampled(this.vh.foto);
				}

				if (savedInstanceState.containsKey("vhtags")) {
					this.vh.tags.setTag(savedInstanceState.getString("vhtags"));
					this.vh.tags.setChecked(true);
				}
			}

			// Runs last so the tab and privacy rules use the restored target.
			disabilitaViews(this.ID);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The tab host and views are only wired on the logged-in branch, so nothing is saved
		// without a token.
		if (Utili.getAccessToken(null) != null) {
			if (this.tmpImageFile != null) {
				outState.putString("tmpimagefile", this.tmpImageFile.toString());
			}

			// Tag 1 means a decoded photo is shown, 0 means none.
			if ((Integer) this.vh.foto.getTag() != 0) {
				String tmp = this.vh.foto.getContentDescription().toString();
				outState.putString("vhfoto.description", tmp);
				if (this.cameraImage != null) {
					outState.putString("cameraimage", this.cameraImage.toString());
				}
			}

			if (this.vh.tags.getTag() != null) {
				outState.putString("vhtags", (String) this.vh.tags.getTag());
			}

			outState.putInt("tab", this.th.getCurrentTab());

			outState.putString("toid", this.ID);
			outState.putString("toname", this.Name);
		}
	}

	/**
	 * Copies the date and time fields from "from" into "to"; milliseconds and time zone are left
	 * as they are.
	 */
	private void setCalendarTime(Calendar from, Calendar to) {
		to.set(Calendar.YEAR, from.get(Calendar.YEAR));
		to.set(Calendar.MONTH, from.get(Calendar.MONTH));
		to.set(Calendar.DAY_OF_MONTH, from.get(Calendar.DAY_OF_MONTH));
		to.set(Calendar.HOUR_OF_DAY, from.get(Calendar.HOUR_OF_DAY));
		to.set(Calendar.MINUTE, from.get(Calendar.MINUTE));
		to.set(Calendar.SECOND, from.get(Calendar.SECOND));
	}

	@Override
	protected void onDestroy() {
		this.isrunning = false;
		recycleFoto();
		super.onDestroy();
	}

	/**
	 * Detaches the drawables and clears the image, then resets the tag to 0 so the photo send step
	 * sees no photo.
	 */
	private void recycleFoto() {
		if (this.vh != null && this.vh.foto != null) {
			Drawable d = this.vh.foto.getBackground();
			if (d != null) {
				d.setCallback(null);
			}
			d = this.vh.foto.getDrawable();
			if (d != null) {
				d.setCallback(null);
			}
			this.vh.foto.setImageDrawable(null);
			this.vh.foto.setBackgroundResource(0);
			this.vh.foto.setTag(0);
		}
	}

	private void setupActionBar() {
		this.aBar = (ActionBar) findViewById(R.id.actionBar_ref);
		this.aBar.setTitle(R.string.fb_pubblica);

		this.aBar.setHomeAction(new Utili.setAction(R.drawable.ab_back) {
			@Override
			public void performAction(View view) {
				finish();
			}
		});
	}

	/**
	 * Passing false does nothing; an error already shown is not cleared.
	 */
	private void setMessageError(Boolean show) {
		if (show) {
			this.vh.mess.setError(getString(R.string.fb_pubblica_friend_alert));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case ACT_GALLERY:
			if (resultCode == RESULT_OK) {
				caricaFotoGalleria(data.getData());
				// Re-applied because loading a new photo resets the image state the tab rules rely
				// on.
				disabilitaViews(this.ID);
			}
			break;
		case ACT_CAMERA:
			if (resultCode == RESULT_OK) {
				caricaFotoCamera();
				disabilitaViews(this.ID);
			} else {
				// The camera was cancelled, so the empty file created in startCameraCapture is
				// removed.
				if (this.tmpImageFile.exists()) {
					this.tmpImageFile.delete();
				}
				this.tmpImageFile = null;
			}
			break;
		case ACT_FRIEND:
			if (resultCode == RESULT_OK) {
				Bundle ext = data.getExtras();
				this.ID = ext.getString(getPackageName() + "id");
				this.Name = ext.getString(getPackageName() + "name");

				this.vh.btnTo.setText(this.Name);
				this.vh.btnTo.setTag(this.ID);

				// A friend picked here counts as a user profile, which affects how
				// disabilitaViews hides tabs and whether the feed dialog is used.
				this.prof_type = Costanti.PROFILE_TYPE_USER;

				disabilitaViews(this.ID);
			}
			break;
		case ACT_FRIENDS_EVE:
			if (resultCode == RESULT_OK) {
				// The picked friend ids are kept as the toggle's tag and passed to creaEvento; a
				// cancel clears them and unchecks the toggle.
				this.vh.eveInv.setTag(data.getExtras().getString(getPackageName() + "id"));
				log.LogI("Lista invitati: " + this.vh.eveInv.getTag());
			} else {
				this.vh.eveInv.setTag(null);
				this.vh.eveInv.setChecked(false);
			}
			break;

		case ACT_FRIENDS_TAG:
			if (resultCode == RESULT_OK) {
				// Tagged friend ids are kept as the toggle's tag and sent with the next post; a
				// cancel clears them and unchecks the toggle.
				this.vh.tags.setTag(data.getExtras().getString(getPackageName() + "id"));
				log.LogI("Lista amici taggati: " + this.vh.tags.getTag());
			} else {
				this.vh.tags.setTag(null);
				this.vh.tags.setChecked(false);
			}
			break;

		case ACT_LOGIN:
			// RESULT_CANCELED closes the screen. Otherwise the session and
			// preferences are reloaded and onCreate runs again with no saved state, so it now
			// takes the logged-in branch.
			if (resultCode == RESULT_CANCELED) {
				finish();
			} else {
				Utili.loadSession(true, this);
				preferences.load(this);
				onCreate(null);
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		Bundle bd;
		String tmp;
		switch (v.getId()) {
		case R.id.fb_pubb_mess_btnamici:
			intent = new Intent();
			intent.setAction(actions.PICK_FRIEND);
			// The friend picker is opened on the user's own friends.
			intent.putExtra(getPackageName() + "id", "me");
			startActivityForResult(intent, ACT_FRIEND);
			break;
		case R.id.fb_pubb_mess_tags:
			// A second press of the toggle clears the tagged list instead of opening the picker.
			if (this.vh.tags.getTag() != null) {
				this.vh.tags.setTag(null);
			} else {
				intent = new Intent();
				intent.setAction(actions.PICK_FRIENDS);
				intent.putExtra(getPackageName() + "id", "me");
				startActivityForResult(intent, ACT_FRIENDS_TAG);
			}
			break;
		case R.id.fb_pubb_mess_btnpubb:
			// A post to someone who is neither the user nor a session profile, started from a
			// user profile, goes through the feed dialog. The dialog only takes the link
			// fields; the message, privacy and tags are not sent.
			if (!Utili.session.containsKey(this.vh.btnTo.getTag())
					&& !Utili.getMyID().equals(this.vh.btnTo.getTag()) && this.prof_type == Costanti.PROFILE_TYPE_USER) {
				// lauch feed dialog
				FbDialog fbD = new FbDialog(this.cnt);

				FbDialog.feedDialog fd = new FbDialog.feedDialog();

				fd.to = (String) this.vh.btnTo.getTag();
				fd.link = this.vh.link.getText().toString();
				fd.name = this.vh.name.getText().toString();
				fd.caption = this.vh.capt.getText().toString();
				fd.description = this.vh.descr.getText().toString();
				fd.picture = this.vh.picture.getText().toString();

				fbD.showFeedDialog(fd);
			} else {
				// standard post
				bd = new Bundle();

				// Each field is sent only when non-empty; name, caption, description and picture
				// also need to be enabled, which afterTextChanged ties to a non-empty link.
				tmp = this.vh.mess.getText().toString();
				if (!tmp.equals("")) {
					bd.putString("message", tmp);
				}
				tmp = this.vh.link.getText().toString();
				if (!tmp.equals("")) {
					bd.putString("link", tmp);
				}

				tmp = this.vh.name.getText().toString();
				if (this.vh.name.isEnabled() && !tmp.equals("")) {
					bd.putString("name", tmp);
				}

				tmp = this.vh.capt.getText().toString();
				if (this.vh.capt.isEnabled() && !tmp.equals("")) {
					bd.putString("caption", tmp);
				}
				tmp = this.vh.descr.getText().toString();
				if (this.vh.descr.isEnabled() && !tmp.equals("")) {
					bd.putString("description", tmp);
				}
				tmp = this.vh.picture.getText().toString();
				if (this.vh.picture.isEnabled() && !tmp.equals("")) {
					bd.putString("picture", tmp);
				}
				// Position 0 sends no privacy; for example position 2 adds privacy {"value":
				// "ALL_FRIENDS"}.
				if (this.vh.privspin.getSelectedItemPosition() != 0) {
					String priv = "";
					switch (this.vh.privspin.getSelectedItemPosition()) {
					case 1:
						priv = "EVERYONE";
						break;
					case 2:
						priv = "ALL_FRIENDS";
						break;
					case 3:
						priv = "FRIENDS_OF_FRIENDS";
						break;
					}
					bd.putString("privacy", "{\"value\": \"" + priv + "\"}");
				}
				// Tags are sent together with a fixed place value.
				if (this.vh.tags.getTag() != null) {
					bd.putString("place", "20531316728");
					bd.putString("tags", (String) this.vh.tags.getTag());
				}

				// With every field empty nothing is sent and no message is shown.
				if (!bd.isEmpty()) {
					pubblicaPost((String) this.vh.btnTo.getTag(), "feed", bd);
				}
			}
			break;
		case R.id.fb_pubb_mess_foto:
			this.selFoto.show();
			break;
		case R.id.fb_pubb_mess_btnfoto:
			// Upload only starts when a decoded photo is shown.
			if ((Integer) this.vh.foto.getTag() != 0) {
				Uri uri;
				final Bundle ser = new Bundle();
				String pkg = getPackageName();

				// A camera file that still exists wins over the URI in the content description.
				if (this.cameraImage != null && this.cameraImage.exists()) {
					uri = Uri.fromFile(this.cameraImage);
				} else {
					uri = Uri.parse(this.vh.foto.getContentDescription().toString());
				}

				ser.putString(pkg + "foto_mess", this.vh.fotocapt.getText().toString());

				if (this.vh.fotonopost.isChecked() && this.prof_type == Costanti.PROFILE_TYPE_USER) {
					ser.putBoolean(pkg + "no_story", true);
				}

				// The spinner position indexes AlbumID directly; position 1 is the new-album slot
				// (id "0") in a downloaded list, so its title is sent with it.
				int n = this.vh.albspin.getSelectedItemPosition();
				if (n != -1) {
					String id = this.AlbumID[n];
					ser.putString(pkg + "album_id", id);
					if (n == 1) {
						ser.putBoolean(pkg + "newalbum", true);
						ser.putString(pkg + "album_title", this.vh.newalbum.getText().toString());
					}
					// to_message is only sent while its layout is visible.
					if (this.vh.LLmessfoto.getVisibility() == View.VISIBLE) {
						ser.putString(pkg + "to_message", this.vh.fotomess.getText().toString());
					}

					ser.putString(pkg + "user_id", (String) this.vh.btnTo.getTag());

					intent = new Intent(this, uploadService.class);
					intent.putExtras(ser);

					intent.setData(uri);
					// Size starts at 0 and is replaced by the file's stat size; if the descriptor
					// cannot be opened it stays 0.
					intent.putExtra("size", 0);

					try {
						ParcelFileDescriptor fileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
						intent.putExtra("size", fileDescriptor.getStatSize());
						fileDescriptor.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

					// The upload runs in the service, so the downl counter and send buttons are
					// not touched here.
					startService(intent);

				}
			}
			break;
		case R.id.fb_pubb_mess_btnnota:
			// A note needs both a subject and a body; otherwise the press is ignored.
			if (!this.vh.subjnota.getText().toString().equals("")
					&& !this.vh.messnota.getText().toString().equals("")) {
				bd = new Bundle();
				bd.putString("subject", this.vh.subjnota.getText().toString());
				bd.putString("message", this.vh.messnota.getText().toString());

				// Notes go to this.ID, which onActivityResult keeps in step with the btnTo tag
				// after a friend pick.
				pubblicaPost(this.ID, "notes", bd);
			}
			break;
		case R.id.fb_pubb_mess_eve_startdate:
			// The date pickers change only year, month and day of eveStart or eveStop; the time
			// pickers change only hour and minute.
			new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					Pubblica_mess.this.eveStart.set(Calendar.YEAR, year);
					Pubblica_mess.this.eveStart.set(Calendar.MONTH, monthOfYear);
					Pubblica_mess.this.eveStart.set(Calendar.DAY_OF_MONTH, dayOfMonth);
					String tmp = SimpleDateFormat.getDateInstance(java.text.DateFormat.FULL).format(
							Pubblica_mess.this.eveStart.getTime());
					Pubblica_mess.this.vh.evestartD.setText(tmp);
				}
			}, this.eveStart.get(Calendar.YEAR), this.eveStart.get(Calendar.MONTH),
					this.eveStart.get(Calendar.DAY_OF_MONTH)).show();
			break;
		case R.id.fb_pubb_mess_eve_starttime:
			new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					Pubblica_mess.this.eveStart.set(Calendar.HOUR_OF_DAY, hourOfDay);
					Pubblica_mess.this.eveStart.set(Calendar.MINUTE, minute);
					String tmp = DateFormat.format("kk:mm", Pubblica_mess.this.eveStart).toString();
					Pubblica_mess.this.vh.evestartT.setText(tmp);
				}
			}, this.eveStart.get(Calendar.HOUR_OF_DAY), this.eveStart.get(Calendar.MINUTE), true).show();
			break;
		case R.id.fb_pubb_mess_eve_enddate:
			new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					Pubblica_mess.this.eveStop.set(Calendar.YEAR, year);
					Pubblica_mess.this.eveStop.set(Calendar.MONTH, monthOfYear);
					Pubblica_mess.this.eveStop.set(Calendar.DAY_OF_MONTH, dayOfMonth);
					String tmp = SimpleDateFormat.getDateInstance(java.text.DateFormat.FULL).format(
							Pubblica_mess.this.eveStop.getTime());
					Pubblica_mess.this.vh.eveendD.setText(tmp);
				}
			}, this.eveStop.get(Calendar.YEAR), this.eveStop.get(Calendar.MONTH),
					this.eveStop.get(Calendar.DAY_OF_MONTH)).show();
			break;
		case R.id.fb_pubb_mess_eve_endtime:
			new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					Pubblica_mess.this.eveStop.set(Calendar.HOUR_OF_DAY, hourOfDay);
					Pubblica_mess.this.eveStop.set(Calendar.MINUTE, minute);
					String tmp = DateFormat.format("kk:mm", Pubblica_mess.this.eveStop).toString();
					Pubblica_mess.this.vh.eveendT.setText(tmp);
				}
			}, this.eveStop.get(Calendar.HOUR_OF_DAY), this.eveStop.get(Calendar.MINUTE), true).show();
			break;
		case R.id.fb_pubb_mess_eve_selamici:
			// Opens the friend picker for invitations; the result arrives as ACT_FRIENDS_EVE.
			fbApi.selectFriends(this, this.vh.eveInv, ACT_FRIENDS_EVE);
			break;
		case R.id.fb_pubb_mess_eve_btninv:
			String privacy;
			// With no radio button checked the event is OPEN.
			switch (this.vh.eveGrPr.getCheckedRadioButtonId()) {
			case R.id.fb_pubb_mess_eve_open:
				privacy = "OPEN";
				break;
			case R.id.fb_pubb_mess_eve_closed:
				privacy = "CLOSED";
				break;
			case R.id.fb_pubb_mess_eve_secret:
				privacy = "SECRET";
				break;
			default:
				privacy = "OPEN";
			}

			// The outcome is reported through onSendGraphEnd as a toast.
			fbApi.creaEvento(this, this.ID, this.vh.eveTitl.getText().toString(), this.vh.eveDesc.getText().toString(),
					this.eveStart, this.eveStop, this.vh.eveLoc.getText().toString(), privacy,
					(String) this.vh.eveInv.getTag(), new onSendGraphEnd());
			break;
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Example: clearing the link disables name, picture, caption, description and source, and
		// the post step then skips the disabled ones.
		Boolean enab = s.length() != 0;
		this.vh.name.setEnabled(enab);
		this.vh.picture.setEnabled(enab);
		this.vh.capt.setEnabled(enab);
		this.vh.descr.setEnabled(enab);
		this.vh.source.setEnabled(enab);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	private void pubblicaPost(String toID, String graph, Bundle params) {
		// Raised before the request; postCallback lowers it when the answer arrives.
		incDownl();

		Map<String, Object> par = new HashMap<String, Object>();
		for (String key : params.keySet()) {
			par.put(key, params.getString(key));
		}
		// The token is looked up for the target, so a session profile posts with its own token.
		par.put("access_token", Utili.getAccessToken(toID));

		// The last argument matches the name of postCallback below, the method that receives the
		// answer.
		Qapi.post(this, "https://graph.facebook.com/" + toID + "/" + graph, par, "postCallback");
	}

	public void postCallback(String url, String response, AjaxStatus status) {
		// Lowered first so the buttons come back whatever the outcome.
		decDownl();
		if (response != null) {
			JSONObject json = null;
			try {
				json = new JSONObject(response);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Success means a JSON answer with an "id"; a parse failure or a missing id shows the
			// failure toast.
			if (json != null && json.has("id")) {
				Toast.makeText(this.cnt, this.cnt.getResources().getString(R.string.fb_pubblica_ok), Toast.LENGTH_LONG)
						.show();
			} else {
				Toast.makeText(this.cnt, this.cnt.getResources().getString(R.string.fb_pubblica_notok),
						Toast.LENGTH_LONG).show();
			}
		} else {
			// A null response means the request itself failed; the status decides the error toast.
			Qapi.mostraToastErrorePost(this, status);
		}
	}

	/**
	 * Example: two requests raise the count to 2; the first answer lowers it to 1 with the buttons
	 * still off, the second lowers it to 0 and enables them.
	 */
	private void incDownl() {
		this.downl++;
		this.aBar.setProgressBarVisibility(View.VISIBLE);
		boolean vis = false;
		this.vh.messsend.setEnabled(vis);
		this.vh.fotosend.setEnabled(vis);
		this.vh.notasend.setEnabled(vis);
		this.vh.evesend.setEnabled(vis);
	}

	private void decDownl() {
		this.downl--;
		// Clamped at zero so an extra decrement cannot leave the count negative.
		if (this.downl <= 0) {
			this.downl = 0;
			this.aBar.setProgressBarVisibility(View.INVISIBLE);
			boolean vis = true;
			this.vh.messsend.setEnabled(vis);
			this.vh.fotosend.setEnabled(vis);
			this.vh.notasend.setEnabled(vis);
			this.vh.evesend.setEnabled(vis);
		}
	}

	/**
	 * Builds the album spinner from AlbumName; positions match AlbumID.
	 */
	private void riempiSpinnAlbum() {
		ArrayAdapter<String> arrayAd = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				this.AlbumName);

		arrayAd.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.vh.albspin.setAdapter(arrayAd);

		int n = 0;
		if (this.AlbName != null) {
			n = arrayAd.getPosition(this.AlbName);
		}
		this.vh.albspin.setSelection(n);
		this.vh.albspin.setPromptId(R.string.fb_albums);
		this.vh.albspin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Position 1 is the new-album slot, which needs the title field.
				if (position == 1) {
					Pubblica_mess.this.vh.newalbum.setVisibility(View.VISIBLE);
				} else {
					Pubblica_mess.this.vh.newalbum.setVisibility(View.GONE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});
		// Sending a photo is only possible once an album list exists.
		this.vh.fotosend.setEnabled(true);
	}

	/**
	 * Downloads the target's albums into AlbumID and AlbumName, bracketed by incDownl in
	 * onPreExecute and decDownl in onPostExecute.
	 */
	private class scaricaAlbums extends ParallelAsyncTask<String, Void, Boolean> {

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// After onDestroy the result is dropped without touching views.
			if (Pubblica_mess.this.isrunning) {
				decDownl();
				// Both arrays are still null when the download returned nothing usable, so a
				// single "Default" entry is used.
				if (Pubblica_mess.this.AlbumID == null && Pubblica_mess.this.AlbumName == null) {
					Pubblica_mess.this.AlbumID = new String[1];
					Pubblica_mess.this.AlbumName = new String[1];
					Pubblica_mess.this.AlbumID[0] = new String(Pubblica_mess.this.ID);
					Pubblica_mess.this.AlbumName[0] = new String("Default");
				}
				riempiSpinnAlbum();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			incDownl();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			Bundle par = new Bundle();

			par.putString("access_token", Utili.getAccessToken(params[0]));
			// At most 100 albums are requested, with only the fields needed for the spinner.
			par.putString("limit", "100");
			par.putString("fields", "id,name,can_upload");
			String res = "";
			try {
				// On failure res stays empty and the method returns true without filling the
				// arrays.
				res = Qapi.openUrl(null, "https://graph.facebook.com/" + params[0] + "/albums", "GET", par);
			} catch (Qapi.QapiError e1) {
				e1.printStackTrace();
			}
			if (!res.equals("")) {
				JSONObject ob = null;
				try {
					ob = Qapi.parseJson(res, Pubblica_mess.this);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (FbError e) {
					e.printStackTrace();
				}
				if (ob == null) {
					return false;
				}

				JSONArray arr = ob.optJSONArray("data");
				if (arr == null) {
					return false;
				}

				int tot = arr.length();
				int n = 0;
				// Albums without a can_upload value count as uploadable.
				for (int i = 0; i < tot; i++) {
					if (arr.optJSONObject(i).optBoolean("can_upload", true)) {
						n++;
					}
				}

				// Example: three albums with one not uploadable give n = 2 and arrays of 4:
				// Default, new album, then the two albums.
				Pubblica_mess.this.AlbumID = new String[n + 2];
				Pubblica_mess.this.AlbumName = new String[n + 2];

				n = 0;
				Pubblica_mess.this.AlbumID[n] = new String(params[0]);
				Pubblica_mess.this.AlbumName[n] = new String("Default");
				n++;
				Pubblica_mess.this.AlbumID[n] = new String("0");
				Pubblica_mess.this.AlbumName[n] = new String(getString(R.string.fb_pubb_mess_new_album));
				for (int i = 0; i < tot; i++) {
					ob = arr.optJSONObject(i);
					if (ob.optBoolean("can_upload", true)) {
						n++;
						Pubblica_mess.this.AlbumID[n] = new String(ob.optString("id"));
						Pubblica_mess.this.AlbumName[n] = new String(ob.optString("name"));
					}
				}
			}
			return true;
		}
	}

	/**
	 * Returns the EXIF rotation in degrees (0, 90, 180 or 270), or -1 when the EXIF data cannot be
	 * read.
	 */
	private int getOrientation(Context context, Uri photoUri) {
		int result = -1;
		String file = photoUri.getPath();
		String[] proj = { MediaStore.Images.Media.DATA };
		// A media-store URI is resolved to its file path through the DATA column; otherwise the
		// URI path is used.
		Cursor cursor = getContentResolver().query(photoUri, proj, null, null, null);

		if (cursor != null) {
			int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);

			cursor.moveToFirst();

			if (column_index != -1) {
				file = cursor.getString(column_index);
			}
			cursor.close();
		}

		if (file == null) {
			file = photoUri.getPath();
		}

		ExifInterface ei;
		try {
			ei = new ExifInterface(file);
		} catch (IOException e1) {
			e1.printStackTrace();
			return result;
		}

		int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

		switch (orientation) {
		case ExifInterface.ORIENTATION_ROTATE_270:
			result = 270;
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			result = 180;
			break;
		case ExifInterface.ORIENTATION_ROTATE_90:
			result = 90;
			break;

		case ExifInterface.ORIENTATION_NORMAL:
		default:
			result = 0;
			break;
		}
		return result;
	}

	/**
	 * Decodes the image in two passes: bounds first, then pixels with a sample size that keeps the
	 * larger side near MAX_IMAGE_DIMENSION, and finally rotates it upright.
	 */
	private Bitmap getCorrectlyOrientedImage(Context context, Uri photoUri, int MAX_IMAGE_DIMENSION) throws IOException {
		InputStream is = context.getContentResolver().openInputStream(photoUri);
		BitmapFactory.Options dbo = new BitmapFactory.Options();
		dbo.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(is, null, dbo);
		is.close();

		int orientation = getOrientation(context, photoUri);

		int rotatedWidth, rotatedHeight;
		// Width and height are swapped for 90 and 270 so the limit applies to the image as it will
		// be shown.
		if (orientation == 90 || orientation == 270) {
			rotatedWidth = dbo.outHeight;
			rotatedHeight = dbo.outWidth;
		} else {
			rotatedWidth = dbo.outWidth;
			rotatedHeight = dbo.outHeight;
		}

		Bitmap srcBitmap;
		is = context.getContentResolver().openInputStream(photoUri);
		if (rotatedWidth > MAX_IMAGE_DIMENSION || rotatedHeight > MAX_IMAGE_DIMENSION) {
			float widthRatio = ((float) rotatedWidth) / ((float) MAX_IMAGE_DIMENSION);
			float heightRatio = ((float) rotatedHeight) / ((float) MAX_IMAGE_DIMENSION);
			float maxRatio = Math.max(widthRatio, heightRatio);

			// Create the bitmap from file
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Example: a 3264x2448 photo at 90 degrees with a 400 limit gives ratios 6.12 and
			// 8.16, so inSampleSize 8 decodes about 408x306, which the rotation turns into
			// 306x408.
			options.inSampleSize = (int) maxRatio;
			srcBitmap = BitmapFactory.decodeStream(is, null, options);
		} else {
			srcBitmap = BitmapFactory.decodeStream(is);
		}
		is.close();

		// if the orientation is not 0 (or -1, which means we don't know), we
		// have to do a rotation.
		if (orientation > 0 && srcBitmap != null) {
			Matrix matrix = new Matrix();
			matrix.postRotate(orientation);

			srcBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, true);
		}

		return srcBitmap;
	}

	/**
	 * The URI is read from the view's content description; tag 1 is only set when decoding gave a
	 * bitmap.
	 */
	private Bitmap caricaBitmapResampled(ImageView IV) {
		String Sturi = (String) IV.getContentDescription();
		if (Sturi != null && !Sturi.equals("")) {
			try {
				Bitmap bm = getCorrectlyOrientedImage(this, Uri.parse(Sturi), IV.getLayoutParams().width);
				this.vh.foto.setImageBitmap(bm);
				// a stream that is not an image gives no bitmap and no photo to upload
				if (bm != null)
					this.vh.foto.setTag(1);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	private void startCameraCapture() {
		// The file name is the current time in milliseconds.
		String fileName = String.valueOf((new Date()).getTime()) + ".jpg";
		File photo = null;

		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");

		// With external storage mounted the photo goes to DCIM/Stream, otherwise to the app cache
		// directory.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/Stream");
			photo = new File(path, fileName);
			try {
				path.mkdirs();
				photo.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				log.LogE("Errore nella creazione del Photo file:" + photo);
			}
		} else {
			photo = new File(getCacheDir(), fileName);
		}

		if (photo != null) {
			// Stored before the camera starts so onActivityResult and onSaveInstanceState can find
			// the file.
			this.tmpImageFile = photo;
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));

			startActivityForResult(intent, ACT_CAMERA);
		}
	}

	/**
	 * For someone who is neither the user nor a session profile, the notes (2) and events (3) tabs
	 * are hidden. A user profile also loses the photo tab (1) and shows a warning on the
	 * message field. For the user or a session profile, all tabs are shown.
	 */
	private void disabilitaViews(String id) {
		boolean me = false;
		if (Utili.getMyID().equals(id) || "me".equals(id)) {
			me = true;
		}

		if (!me && !Utili.session.containsKey(id)) { // nascondo tab note, eventi
														// e, per i profili, foto
			this.vh.LLmessfoto.setVisibility(View.GONE);
			// Tab 0 is selected while tabs 2 and 3 are hidden, then the old tab comes back unless
			// it was one of them. Example: from events (3) the screen ends on tab 0; from photo
			// (1) it returns to 1.
			int c = this.th.getCurrentTab();
			this.th.setCurrentTab(0);
			this.th.getTabWidget().getChildTabViewAt(3).setVisibility(View.GONE);
			this.th.getTabWidget().getChildTabViewAt(2).setVisibility(View.GONE);
			if (c == 3 || c == 2) {
			} else {
				this.th.setCurrentTab(c);
			}
			if (this.prof_type == Costanti.PROFILE_TYPE_USER) {
				this.th.setCurrentTab(0);
				setMessageError(true);
				this.th.getTabWidget().getChildTabViewAt(1).setVisibility(View.GONE);
			}
		} else {
			this.vh.LLmessfoto.setVisibility(View.GONE);
			this.th.getTabWidget().getChildTabViewAt(3).setVisibility(View.VISIBLE);
			this.th.getTabWidget().getChildTabViewAt(2).setVisibility(View.VISIBLE);
			this.th.getTabWidget().getChildTabViewAt(1).setVisibility(View.VISIBLE);
		}
		// Privacy and the no-story option are only offered on the user's own profile.
		if (me) {
			this.vh.privspin.setEnabled(true);
			this.vh.fotonopost.setChecked(false);
			this.vh.fotonopost.setVisibility(View.VISIBLE);
		} else {

			this.vh.privspin.setSelection(0);
			this.vh.privspin.setEnabled(false);
			this.vh.fotonopost.setChecked(false);
			this.vh.fotonopost.setVisibility(View.GONE);
		}
	}

	/**
	 * Clears the previous photo and the camera file reference, so the upload uses the new URI; a
	 * null URI leaves the photo empty.
	 */
	private void caricaFotoGalleria(Uri targetUri) {
		recycleFoto();
		this.cameraImage = null;
		this.vh.foto.setImageBitmap(null);
		if (targetUri != null) {
			this.vh.foto.setContentDescription(targetUri.toString());
			caricaBitmapResampled(this.vh.foto);
		}
	}

	private void caricaFotoCamera() {
		// Nothing changes if the camera did not leave a file.
		if (this.tmpImageFile != null && this.tmpImageFile.exists()) {
			recycleFoto();
			this.cameraImage = this.tmpImageFile;
			this.vh.foto.setContentDescription(Uri.fromFile(this.tmpImageFile).toString());
			caricaBitmapResampled(this.vh.foto);
		}
	}

	/**
	 * Holds every widget of the four tabs, looked up once from the activity's layout.
	 */
	private class Views {

		private Button btnTo = (Button) findViewById(R.id.fb_pubb_mess_btnamici);
		private EditText mess = (EditText) findViewById(R.id.fb_pubb_mess_mess);
		private EditText link = (EditText) findViewById(R.id.fb_pubb_mess_link);
		private EditText name = (EditText) findViewById(R.id.fb_pubb_mess_name);
		private EditText capt = (EditText) findViewById(R.id.fb_pubb_mess_capt);
		private EditText descr = (EditText) findViewById(R.id.fb_pubb_mess_descr);
		private EditText source = (EditText) findViewById(R.id.fb_pubb_mess_source);

		private EditText picture = (EditText) findViewById(R.id.fb_pubb_mess_pict);
		private Spinner privspin = (Spinner) findViewById(R.id.fb_pubb_mess_spin);
		private ToggleButton tags = (ToggleButton) findViewById(R.id.fb_pubb_mess_tags);
		private Button messsend = (Button) findViewById(R.id.fb_pubb_mess_btnpubb);

		private LinearLayout LLmessfoto = (LinearLayout) findViewById(R.id.fb_pubb_mess_fotomessLL);
		private EditText fotomess = (EditText) findViewById(R.id.fb_pubb_mess_fotomess);
		private Spinner albspin = (Spinner) findViewById(R.id.fb_pubb_mess_spinalb);
		private EditText newalbum = (EditText) findViewById(R.id.fb_pubb_mess_newalb);
		private ImageView foto = (ImageView) findViewById(R.id.fb_pubb_mess_foto);
		private EditText fotocapt = (EditText) findViewById(R.id.fb_pubb_mess_fotocapt);
		private CheckBox fotonopost = (CheckBox) findViewById(R.id.fb_pubb_mess_cbnopost);
		private Button fotosend = (Button) findViewById(R.id.fb_pubb_mess_btnfoto);

		private EditText subjnota = (EditText) findViewById(R.id.fb_pubb_mess_subjnota);
		private EditText messnota = (EditText) findViewById(R.id.fb_pubb_mess_messnota);
		private Button notasend = (Button) findViewById(R.id.fb_pubb_mess_btnnota);

		private EditText eveTitl = (EditText) findViewById(R.id.fb_pubb_mess_eve_titl);
		private EditText eveDesc = (EditText) findViewById(R.id.fb_pubb_mess_eve_descr);
		private Button evestartD = (Button) findViewById(R.id.fb_pubb_mess_eve_startdate);
		private Button evestartT = (Button) findViewById(R.id.fb_pubb_mess_eve_starttime);
		private Button eveendD = (Button) findViewById(R.id.fb_pubb_mess_eve_enddate);
		private Button eveendT = (Button) findViewById(R.id.fb_pubb_mess_eve_endtime);
		private EditText eveLoc = (EditText) findViewById(R.id.fb_pubb_mess_eve_loc);
		private RadioGroup eveGrPr = (RadioGroup) findViewById(R.id.fb_pubb_mess_eve_priv);
		private ToggleButton eveInv = ((ToggleButton) findViewById(R.id.fb_pubb_mess_eve_selamici));
		private Button evesend = (Button) findViewById(R.id.fb_pubb_mess_eve_btninv);

		/**
		 * Fills the post tab from pkg-prefixed extras (the name field reads "linkname") and clears
		 * the photo, note and event fields.
		 */
		private void resetEdits(final Bundle bd) {
			this.mess.setText(bd.getString(Pubblica_mess.this.pkg + "message"));
			this.link.setText(bd.getString(Pubblica_mess.this.pkg + "link"));
			this.name.setText(bd.getString(Pubblica_mess.this.pkg + "linkname"));
			this.capt.setText(bd.getString(Pubblica_mess.this.pkg + "caption"));
			this.descr.setText(bd.getString(Pubblica_mess.this.pkg + "description"));
			this.source.setText(bd.getString(Pubblica_mess.this.pkg + "source"));
			this.picture.setText(bd.getString(Pubblica_mess.this.pkg + "picture"));

			this.fotocapt.setText("");

			this.subjnota.setText("");
			this.messnota.setText("");

			this.eveTitl.setText("");
			this.eveDesc.setText("");
			this.eveLoc.setText("");

			this.fotomess.setText("");

			String tmp = bd.getString(Pubblica_mess.this.pkg + "picture");
			if (tmp != null && !tmp.equals("")) {
				// Proxy picture URLs are unwrapped to their "url" or "src" parameter, and any URL
				// containing "fbcdn-" is dropped. Example: a safe_image.php URL becomes the URL in
				// its url parameter.
				if (tmp.contains("safe_image.php?")) {
					tmp = Qapi.decodeUrl(tmp).getString("url");
				} else if (tmp.contains("app_full_proxy.php?")) {
					tmp = Qapi.decodeUrl(tmp).getString("src");
				}
				if (tmp.contains("fbcdn-")) {
					tmp = "";
				}
				this.picture.setText(tmp);
			}
		}
	}

	/**
	 * Reports the result of creaEvento; the toasts are posted to the UI thread so they work from
	 * whatever thread calls back.
	 */
	private class onSendGraphEnd implements Utili.SendGraphListener {
		@Override
		public void onComplete(String response) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(Pubblica_mess.this, getResources().getString(R.string.fb_send_evento_OK),
							Toast.LENGTH_SHORT).show();
				}
			});
		}

		@Override
		public void onError(String error) {
			final String err = error;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String text = String.format(getResources().getString(R.string.fb_send_evento_err), err);
					Toast.makeText(Pubblica_mess.this, text, Toast.LENGTH_SHORT).show();
				}
			});
		}

	}
}
