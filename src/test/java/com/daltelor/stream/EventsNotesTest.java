/*
 * Robolectric tests of the events, birthdays and notes screens, each starting from a signed-in
 * Main. Lists are checked through rows, which flattens an adapter into one string of names and
 * bracketed captions so that a whole grouping can be compared at once. Screens are followed with
 * Host.open after a click or Host.start from an intent, and loads are awaited with Host.waitFor.
 */
package com.daltelor.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.daltelor.stream.utili.actions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EventsNotesTest {
	private static final String PKG = "com.daltelor.stream";
	private Main main;

	@Before
	public void setUp() throws Exception {
		main = Host.signIn();
	}

	/** The rows of a list as their name texts, [captions], or ... for a row still loading. */
	private static String rows(ListView lv, int nameId) {
		// Each row is built fresh through getView with no recycled view, so its text reflects the
		// adapter's current data.
		ListAdapter a = lv.getAdapter();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < a.getCount(); i++) {
			View row = a.getView(i, null, lv);
			// A row holding the name view counts as an item, a bare TextView as a section caption,
			// and anything else as still loading. Example: a Going caption followed by one event
			// gives [Going]|Cena di classe|.
			sb.append(row.findViewById(nameId) != null ? HomeTest.text(row, nameId)
					: row instanceof TextView ? "[" + ((TextView) row).getText() + "]" : "...").append('|');
		}
		return sb.toString();
	}

	private Eventi myEvents() throws Exception {
		main.findViewById(R.id.BtnEventi).performClick();
		Eventi e = Host.open(main, Eventi.class);
		ListView lv = e.findViewById(R.id.fb_eventi_listeventi);
		// Eight rows: four reply captions, each followed by one event.
		Host.waitFor(() -> lv.getAdapter().getCount() == 8);
		return e;
	}

	@Test
	public void eventsByReplyAndBirthdays() throws Exception {
		Eventi e = myEvents();
		assertEquals("[Going]|Cena di classe|[Not going]|Concerto in piazza|[Maybe]|Torneo di calcetto|[Not replied]|Mostra di fotografia|",
				rows(e.findViewById(R.id.fb_eventi_listeventi), R.id.fb_eventi_name));

		((TabHost) e.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		ListView compl = e.findViewById(R.id.fb_eventi_listcompl);
		// The birthdays tab loads three friends; only two names are checked, and their order is
		// not.
		Host.waitFor(() -> compl.getAdapter().getCount() == 3);
		String birthdays = rows(compl, R.id.fb_compl_name);
		assertTrue(birthdays, birthdays.contains("Giulia Bianchi|") && birthdays.contains("Alessandro Esposito|"));

		// Opens a page's events by id, name and type 2, rather than the user's own events.
		Eventi page = Host.start(new Intent(actions.SHOW_EVENTS).putExtra(PKG + "id", "200001").putExtra(PKG + "name", "Trattoria da Gino")
				.putExtra(PKG + "type", 2), Eventi.class);
		ListView lv = page.findViewById(R.id.fb_eventi_listeventi);
		Host.waitFor(() -> lv.getAdapter().getCount() == 5);
		// Captions stay even when no event falls under them, so these five rows hold four captions
		// and one event.
		assertEquals("[Going]|Concerto in piazza|[Not going]|[Maybe]|[Not replied]|", rows(lv, R.id.fb_eventi_name));
		// A page shows no birthdays tab.
		assertEquals(View.GONE, ((TabHost) page.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1).getVisibility());
	}

	@Test
	public void oneEventWithReplyWallPhotosAndGuests() throws Exception {
		Eventi e = myEvents();
		ListView list = e.findViewById(R.id.fb_eventi_listeventi);
		// Row 1 is the first event, since row 0 is the Going caption.
		list.getAdapter().getView(1, null, list).findViewById(R.id.fb_tb_eventi).performClick();
		Evento ev = Host.open(e, Evento.class);
		// The regex reduces a text containing Bologna, to just that word and leaves any other text
		// whole, so the check passes only once the address holds it.
		Host.waitFor(() -> "Bologna,".equals(HomeTest.text(ev.getWindow().getDecorView(), R.id.fb_evento_ind).replaceAll(".*(Bologna,).*", "$1")));
		assertEquals("Cena di classe", HomeTest.text(ev.getWindow().getDecorView(), R.id.fb_evento_name));
		assertEquals("Giulia Bianchi", HomeTest.text(ev.getWindow().getDecorView(), R.id.fb_evento_org));
		Spinner resp = ev.findViewById(R.id.fb_evento_resp);
		assertEquals(0, resp.getSelectedItemPosition());

		// Picks the second reply and sends it; reopening the same intent must then load that reply
		// back as position 1.
		resp.setSelection(1);
		ev.findViewById(R.id.fb_evento_btninv).performClick();
		Host.waitFor(() -> "Reply sent".equals(ShadowToast.getTextOfLatestToast()));
		Evento again = Host.start(ev.getIntent(), Evento.class);
		Host.waitFor(() -> ((Spinner) again.findViewById(R.id.fb_evento_resp)).getSelectedItemPosition() == 1
				&& HomeTest.text(again.getWindow().getDecorView(), R.id.fb_evento_org).length() > 0);

		TabHost th = again.findViewById(android.R.id.tabhost);
		th.setCurrentTab(1);
		ListView feed = again.findViewById(R.id.fb_evento_listfeed);
		// Waits for two feed rows, with the second no longer of the ignored view type -1, so its
		// message can be read.
		Host.waitFor(() -> feed.getAdapter().getCount() == 2 && feed.getAdapter().getItemViewType(1) != -1);
		assertEquals("Ci vediamo alle 20!", HomeTest.text(feed.getAdapter().getView(1, null, feed), R.id.fbMess));
		th.setCurrentTab(2);
		Host.waitFor(() -> ((GridView) again.findViewById(R.id.fb_evento_GVfoto)).getAdapter().getCount() == 1);
		th.setCurrentTab(3);
		ListView guests = again.findViewById(R.id.fb_evento_listinv);
		// Guests are grouped by reply like the events list, but the third caption reads Maybe
		// going.
		Host.waitFor(() -> rows(guests, R.id.fb_amici_name).equals("[Going]|Giulia Bianchi|[Not going]|[Maybe going]|Luca Verdi|Mario Rossi|[Not replied]|Alessandro Esposito|"));
	}

	@Test
	public void notesListAndOneNote() throws Exception {
		main.findViewById(R.id.BtnNote).performClick();
		Notes notes = Host.open(main, Notes.class);
		ListView lv = notes.findViewById(R.id.fb_note_LV);
		Host.waitFor(() -> lv.getAdapter().getCount() == 2);
		assertEquals("Libri dell'estate", HomeTest.text(lv.getAdapter().getView(0, null, lv), R.id.fb_notes_ogg));
		// Row 1 is the second note, the recipe.
		lv.getAdapter().getView(1, null, lv).performClick();
		Nota nota = Host.open(notes, Nota.class);
		Host.waitFor(() -> HomeTest.text(nota.getWindow().getDecorView(), R.id.fb_nota_mess).contains("Soffritto")
				&& HomeTest.text(nota.getWindow().getDecorView(), R.id.fb_like_lay_likes).length() > 0);
		assertEquals("Ricetta del ragù", HomeTest.text(nota.getWindow().getDecorView(), R.id.fb_nota_subj));
		assertEquals("1 people like this", HomeTest.text(nota.getWindow().getDecorView(), R.id.fb_like_lay_likes));
		nota.findViewById(R.id.fb_nota_from).performClick();
		// Tapping the author starts a screen carrying the author's id.
		assertEquals("100001", shadowOf(nota).getNextStartedActivity().getStringExtra(PKG + "id"));
		ListView comments = nota.findViewById(R.id.fb_nota_LV);
		Host.waitFor(() -> comments.getAdapter().getCount() == 2);
		nota.findViewById(R.id.fb_like_lay_btn).performClick();
		Host.waitFor(() -> "Like sent".equals(ShadowToast.getTextOfLatestToast()));
		MediaTest.comment(nota, "Buonissimo");
		// The comment just sent must add a third row to the two loaded before.
		Host.waitFor(() -> ((ListView) nota.findViewById(R.id.fb_nota_LV)).getAdapter().getCount() == 3);
	}
}
