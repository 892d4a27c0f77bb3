/*
 * Robolectric tests of the check-in screens, each starting from a signed-in Main. They cover
 * browsing the list and one check-in with its likes and comments, opening a check-in with no data
 * or with bare data, and publishing a check-in after a simulated GPS fix. Screens are reached by
 * clicking buttons and followed through Host.open, and each asynchronous load is awaited with a
 * Host.waitFor condition.
 */
package com.daltelor.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ListView;

import com.daltelor.stream.utili.actions;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CheckinsTest {
	private Main main;

	@Before
	public void setUp() throws Exception {
		main = Host.signIn();
	}

	@Test
	public void checkinsListAndOneCheckin() throws Exception {
		main.findViewById(R.id.BtnCheckin).performClick();
		Checkins list = Host.open(main, Checkins.class);
		ListView lv = list.findViewById(R.id.fb_checkins_lv);
		// The list fills asynchronously, so its single row is read only once the adapter holds it.
		Host.waitFor(() -> lv.getAdapter().getCount() == 1);
		android.view.View row = lv.getAdapter().getView(0, null, lv);
		assertTrue(HomeTest.text(row, R.id.fb_compl_name).contains("Piazza Maggiore"));
		row.findViewById(R.id.fb_compl_name).performClick();
		Checkin c = Host.open(list, Checkin.class);
		// Waits on the likes text before asserting the other fields.
		Host.waitFor(() -> HomeTest.text(c.getWindow().getDecorView(), R.id.fb_like_lay_likes).length() > 0);
		assertEquals("Piazza Maggiore", HomeTest.text(c.getWindow().getDecorView(), R.id.fbName));
		assertEquals("In piazza con Mario", HomeTest.text(c.getWindow().getDecorView(), R.id.fbMess));
		assertEquals("1 people like this", HomeTest.text(c.getWindow().getDecorView(), R.id.fb_like_lay_likes));
		MediaTest.comment(c, "Che bello!");
		// The comment must end up stored under the check-in's id, CK1, as read through
		// PublishTest.
		assertTrue(PublishTest.get("CK1").toString().contains("Che bello!"));

		main.findViewById(R.id.BtnProf).performClick();
		Profilo me = Host.open(main, Profilo.class);
		// Menu item 6 of the user's own profile opens the same Checkins list, which must show that
		// one check-in there as well.
		Host.menu(me, 6);
		ListView mine = Host.open(me, Checkins.class).findViewById(R.id.fb_checkins_lv);
		Host.waitFor(() -> mine.getAdapter().getCount() == 1);
	}

	@Test
	public void checkinWithoutDataOrTags() throws Exception {
		Checkin none = Host.start(new Intent(actions.SHOW_CHECKIN), Checkin.class);
		((EditText) none.findViewById(R.id.fb_post_edit)).setText("Ciao");
		none.findViewById(R.id.fb_post_btncomm).performClick();
		// With no check-in given, sending a comment leaves the edit box enabled.
		assertTrue(none.findViewById(R.id.fb_post_edit).isEnabled());
		String bare = "{\"id\":\"CK1\",\"from\":{\"id\":\"100001\",\"name\":\"Mario Rossi\"},\"place\":{\"id\":\"700001\",\"name\":\"Piazza Maggiore\"}}";
		Checkin c = Host.start(new Intent(actions.SHOW_CHECKIN).putExtra("com.daltelor.streamcheckin", bare), Checkin.class);
		// This JSON has no message and no tags, so the tagged-people button must open no dialog.
		c.findViewById(R.id.fbWithN).performClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void publishACheckinNearby() throws Exception {
		LocationManager lm = (LocationManager) Utili.cont.getSystemService(Context.LOCATION_SERVICE);
		// Enables GPS on the shadow location service, so a location request from the publish
		// screen finds a provider.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		main.findViewById(R.id.BtnCheckin).performClick();
		Checkins list = Host.open(main, Checkins.class);
		MediaTest.action(list, "checkin");
		// the screen is turned before the first fix comes
		org.robolectric.android.controller.ActivityController<Pubb_checkin> turned = Robolectric.buildActivity(Pubb_checkin.class, shadowOf(list).getNextStartedActivity()).setup();
		Pubb_checkin p = turned.recreate().get();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(44.30);
		here.setLongitude(10.75);
		here.setTime(System.currentTimeMillis());
		// The fix is delivered after the recreate, so the screen returned by recreate must receive
		// it for its send button to become enabled.
		shadowOf(lm).simulateLocation(here);
		Host.waitFor(() -> p.findViewById(R.id.fb_pub_check_btnsend).isEnabled());
		// The place field is filled with a place near 44.30, 10.75.
		assertEquals("Rifugio del Corno", ((EditText) p.findViewById(R.id.fb_pub_check_place)).getText().toString());
		((EditText) p.findViewById(R.id.fb_pub_check_mess)).setText("In cima!");
		p.findViewById(R.id.fb_pub_check_btntags).performClick();
		// Picks the friend at index 0, whose id, 100005, is asserted in the tags below.
		FriendsTest.pickFriends(p, 0);
		p.findViewById(R.id.fb_pub_check_btnsend).performClick();
		Host.waitFor(() -> "Checked in".equals(ShadowToast.getTextOfLatestToast()));
		// The new check-in is read back as the first item of me/checkins through PublishTest.
		JSONObject mine = PublishTest.get("me/checkins").getJSONArray("data").getJSONObject(0);
		assertEquals("In cima!", mine.getString("message"));
		assertEquals("Rifugio del Corno", mine.getJSONObject("place").getString("name"));
		assertEquals("100005", mine.getJSONObject("tags").getJSONArray("data").getJSONObject(0).getString("id"));
	}
}
