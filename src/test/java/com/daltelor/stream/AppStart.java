package com.daltelor.stream;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README: mvn -q test -Dtest=AppStart): launches Main as the launcher would, plays
 * Android for each activity it starts for a result, then prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		Host.startStandIns();
		// The intent the launcher would send to open the app.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.daltelor.stream");
		Activity main = Robolectric.buildActivity(Main.class, launcher).setup().get();
		Activity started;
		// Repeats until runForResult gives null, printing each activity it played and that
		// activity's result code.
		while ((started = Host.runForResult(main)) != null)
			System.out.println("Started for a result: " + started.getClass().getSimpleName() + ", result " + org.robolectric.Shadows.shadowOf(started).getResultCode());
		System.out.println("Signed in as " + Utili.getMyName() + " (" + Utili.getMyID() + ")");
		System.out.println("Main screen:");
		print(main.getWindow().getDecorView(), "  ");
	}

	private static void print(View v, String indent) {
		// A view that is not visible is skipped together with all its children.
		if (v.getVisibility() != View.VISIBLE)
			return;
		// Only non-empty texts are printed, all at the same indent whatever their depth.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(indent + "[" + ((TextView) v).getText() + "]");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent);
	}
}
