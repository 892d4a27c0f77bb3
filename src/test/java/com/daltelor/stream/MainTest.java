package com.daltelor.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.daltelor.stream.utili.MySession;
import com.daltelor.stream.utili.actions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	@Before
	public void setUp() throws Exception {
		Host.startStandIns();
		Host.signOut();
	}

	private static Main launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.daltelor.stream");
		return Robolectric.buildActivity(Main.class, launcher).setup().get();
	}

	@Test
	public void firstStartSignsInAndOpensScreens() throws Exception {
		Main main = launch();
		Activity login = Host.runForResult(main);
		assertEquals(Login.class, login.getClass());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals("100001", Utili.getMyID());
		assertEquals("Mario Rossi", Utili.getMyName());
		assertFalse(Utili.session.isEmpty());
		main.findViewById(R.id.BtnHome).performClick();
		assertEquals(actions.SHOW_HOME, shadowOf(main).getNextStartedActivity().getAction());
	}
}
