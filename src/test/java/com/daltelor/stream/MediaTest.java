/*
 * Tests the album, photo, full-image tagging and video screens of the signed-in user's profile.
 * setUp opens Profilo through its main-screen button. Each action is checked both on screen and on
 * the server, through get, which reads a graph path with the current token. The helpers action and
 * comment drive the shared action bar and comment bar, and comment resets toasts so that its wait
 * sees only a fresh "Comment sent".
 */
package com.daltelor.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.daltelor.stream.services.DownloadService;
import com.daltelor.stream.utili.FileIO;
import com.daltelor.stream.utili.Qapi;
import com.daltelor.stream.utili.actions;
import com.daltelor.stream.utili.fbApi;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
	private static final String PKG = "com.daltelor.stream";
	private Profilo me;

	@Before
	public void setUp() throws Exception {
		Main main = Host.signIn();
		main.findViewById(R.id.BtnProf).performClick();
		me = Host.open(main, Profilo.class);
	}

	private static String text(Activity a, int id) {
		// Reading through the decor view finds the id anywhere in the activity's window.
		return HomeTest.text(a.getWindow().getDecorView(), id);
	}

	private static String get(String path) throws Exception {
		Bundle b = new Bundle();
		b.putString("access_token", Utili.getAccessToken(null));
		return Qapi.openUrl(null, fbApi.GRAPH_PATH + path, "GET", b);
	}

	/** Taps the action bar button showing that word. */
	static void action(Activity a, String word) {
		ViewGroup bar = a.findViewById(R.id.actionBar_ref);
		// Every TextView child whose text equals word is clicked. If none matches, nothing happens
		// and no error is raised.
		for (int i = 0; i < bar.getChildCount(); i++)
			if (bar.getChildAt(i) instanceof TextView && word.equals(((TextView) bar.getChildAt(i)).getText().toString()))
				bar.getChildAt(i).performClick();
	}

	/** Writes a comment in the comment bar and waits for the screen to take it. */
	static void comment(Activity a, String text) {
		// Without this reset, a "Comment sent" toast from an earlier call would end the wait at
		// once.
		ShadowToast.reset();
		((EditText) a.findViewById(R.id.fb_post_edit)).setText(text);
		a.findViewById(R.id.fb_post_btncomm).performClick();
		Host.waitFor(() -> "Comment sent".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void albumShowsPhotosInfoAndComments() throws Exception {
		((TabHost) me.findViewById(android.R.id.tabhost)).setCurrentTab(2);
		ListView albums = me.findViewById(R.id.fb_prof_LVfoto);
		// The profile's third tab lists one album.
		Host.waitFor(() -> albums.getAdapter().getCount() == 1);
		View row = albums.getAdapter().getView(0, null, albums);
		assertEquals("Vacanze 2023", HomeTest.text(row, R.id.fb_album_name));
		row.performClick();
		Album album = Host.open(me, Album.class);
		GridView grid = album.findViewById(R.id.fb_album_grid);
		// The grid fills to three photos, and the info list is loaded separately.
		Host.waitFor(() -> grid.getAdapter().getCount() == 3);
		ListView info = album.findViewById(R.id.fb_album_listinfo);
		Host.waitFor(() -> info.getAdapter().getCount() > 0);

		comment(album, "Che posto!");
		// The comment is stored on album 400001 on the server.
		assertTrue(get("400001").contains("Che posto!"));

		action(album, "share");
		Intent share = shadowOf(album).getNextStartedActivity();
		assertEquals(actions.SHOW_PUBBL_MESS, share.getAction());
		// The share link is built from the album id.
		assertEquals("https://www.facebook.com/album.php?fbid=400001", share.getStringExtra(PKG + "link"));
	}

	/** A photo opened as the album grid opens it. */
	private static Foto photo(String id, String album) throws Exception {
		// The picture and owner extras are empty. The helper waits until both the name and the
		// position text have loaded.
		Foto f = Host.start(new Intent(actions.SHOW_FOTO).putExtra(PKG + "id", id).putExtra(PKG + "picture", "")
				.putExtra(PKG + "albumid", album).putExtra(PKG + "owner", ""), Foto.class);
		Host.waitFor(() -> text(f, R.id.fb_foto_name).length() > 0 && text(f, R.id.fb_foto_pos_text).length() > 0);
		return f;
	}

	@Test
	public void photoDetailsNavigationLikeCommentSaveAndShare() throws Exception {
		Foto f = photo("500001", "400001");
		assertEquals("Tramonto", text(f, R.id.fb_foto_name));
		assertEquals("Giulia Bianchi", text(f, R.id.fb_foto_tags));
		// The next button shows only once loading allows it, so the wait comes before the tap.
		Host.waitFor(() -> f.findViewById(R.id.fb_foto_btnnext).getVisibility() == View.VISIBLE);
		f.findViewById(R.id.fb_foto_btnnext).performClick();
		Host.waitFor(() -> "Spiaggia".equals(text(f, R.id.fb_foto_name)));
		f.findViewById(R.id.fb_foto_btnprev).performClick();
		// Next followed by previous returns to the first photo.
		Host.waitFor(() -> "Tramonto".equals(text(f, R.id.fb_foto_name)));

		f.findViewById(R.id.fb_like_lay_btn).performClick();
		Host.waitFor(() -> "Like sent".equals(ShadowToast.getTextOfLatestToast()));
		// The like is recorded under the signed-in user's id, 100001.
		assertTrue(get("500001/likes").contains("100001"));
		comment(f, "Stupenda");
		assertTrue(get("500001").contains("Stupenda"));

		action(f, "share");
		assertEquals(actions.SHOW_PUBBL_MESS, shadowOf(f).getNextStartedActivity().getAction());
		// External storage must report mounted for the save to write.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Host.waitFor(() -> {
			// Save is tapped again on each poll until the success toast appears.
			action(f, "save");
			return "Photo saved".equals(ShadowToast.getTextOfLatestToast());
		});
		// The photo lands in Pictures/Stream as <id>_n.png, and its bytes must match
		// stubs/picture.png.
		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Stream/500001_n.png");
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/picture.png")), Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void fullImageShowsTagsAndTagsAFriendsPhoto() throws Exception {
		Foto f = photo("500005", "400002");
		// The full image has to be in AQuery's cache before FullImage is opened from the photo.
		Host.waitFor(() -> new AQuery(f).getCachedImage("https://graph.facebook.com/standin/media/500005_n.png") != null);
		f.findViewById(R.id.fb_foto_img).performClick();
		// FullImage and TagImage are built straight from the started intents rather than through
		// Host.open.
		FullImage full = Robolectric.buildActivity(FullImage.class, shadowOf(f).getNextStartedActivity()).setup().get();
		Host.waitFor(() -> full.findViewById(R.id.fb_fullimg_addtags).getVisibility() == View.VISIBLE);
		full.findViewById(R.id.fb_fullimg_addtags).performClick();
		TagImage tag = Robolectric.buildActivity(TagImage.class, shadowOf(full).getNextStartedActivity()).setup().get();
		// Saving with no friend chosen gives a toast and does not finish.
		tag.findViewById(R.id.fb_tagimg_save).performClick();
		assertEquals("Choose a friend first", ShadowToast.getTextOfLatestToast());
		tag.findViewById(R.id.fb_tagimg_edit).performClick();
		// pickFriend serves the picker that TagImage started for a result and taps row 0.
		FriendsTest.pickFriend(tag, 0);
		assertEquals("Alessandro Esposito", ((EditText) tag.findViewById(R.id.fb_tagimg_edit)).getText().toString());
		tag.findViewById(R.id.fb_tagimg_save).performClick();
		Host.waitFor(tag::isFinishing);
		assertEquals("Tag added", ShadowToast.getTextOfLatestToast());
		// The server now holds the tag with the friend's id, name and x of 50.
		assertTrue(get("500005").contains("\"id\":\"100005\",\"name\":\"Alessandro Esposito\",\"x\":50"));

		// Photo 500001 already carries a tag, which the tags button shows as a label.
		Foto mine = photo("500001", "400001");
		mine.findViewById(R.id.fb_foto_img).performClick();
		FullImage tagged = Robolectric.buildActivity(FullImage.class, shadowOf(mine).getNextStartedActivity()).setup().get();
		tagged.findViewById(R.id.fb_fullimg_tags).performClick();
		ViewGroup labels = tagged.findViewById(R.id.fb_fullimg_llaytags);
		assertEquals("Giulia Bianchi", ((TextView) labels.getChildAt(0)).getText().toString());
	}

	@Test
	public void videosListLikeCommentAndDownload() throws Exception {
		((TabHost) me.findViewById(android.R.id.tabhost)).setCurrentTab(4);
		ListView videos = me.findViewById(R.id.fb_prof_LVvideo);
		// The profile's fifth tab lists four videos.
		Host.waitFor(() -> videos.getAdapter().getCount() == 4);
		assertEquals("Onde", HomeTest.text(videos.getAdapter().getView(1, null, videos), R.id.fb_video_name));
		assertEquals("Festa", HomeTest.text(videos.getAdapter().getView(3, null, videos), R.id.fb_video_name));
		videos.getAdapter().getView(1, null, videos).performClick();
		Video v = Host.open(me, Video.class);
		Host.waitFor(() -> "Il mare d'inverno".equals(text(v, R.id.fb_video_descr)));

		v.findViewById(R.id.fb_like_lay_btn).performClick();
		Host.waitFor(() -> "Like sent".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(get("600001/likes").contains("100001"));
		comment(v, "Bellissimo");
		assertTrue(get("600001").contains("Bellissimo"));

		// The target path comes from the URL through FileIO. Deleting it first keeps an older file
		// from meeting the length check.
		File out = new File(FileIO.getDownloadFileNameFromUrl("https://graph.facebook.com/standin/media/clip.mp4"));
		out.delete();
		action(v, "save");
		// Save starts DownloadService on the application rather than doing the download in the
		// activity.
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(DownloadService.class.getName(), start.getComponent().getClassName());
		// The first command is given startId 1.
		DownloadService dl = Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1).get();
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// The download is complete at 24,000 bytes, and a notification has been posted.
		Host.waitFor(() -> out.length() == 24000 && !shadowOf(nm).getAllNotifications().isEmpty());
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/clip.mp4")), Files.readAllBytes(out.toPath()));

		// the service that ended its first download takes the next one
		out.delete();
		action(v, "save");
		// The second save goes to the same service instance with startId 2.
		dl.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 2);
		// stopSelf with id 2 shows the service stopped only after its latest command.
		Host.waitFor(() -> shadowOf(dl).getStopSelfId() == 2);
		assertEquals(24000, out.length());
	}
}
