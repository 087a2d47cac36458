package tormevan.android.anysend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.SyncServer;

/**
 * Tests the friends screen. contacts fills the contacts provider, realName stores the user's name,
 * and openFriends taps the button and waits for FriendActivity. The invitation tests register a
 * SyncServer and read what it received from its outbox.
 */
public class FriendsTest extends AppTest {

	/** The phone's contacts that have an email. */
	private static void contacts(Object[]... emails) {
		// Each row passed in gives these four columns in order: id, display name, email and photo
		// id.
		Provider.columns = new String[] { ContactsContract.CommonDataKinds.Email._ID,
				ContactsContract.CommonDataKinds.Email.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.DATA,
				ContactsContract.CommonDataKinds.Email.PHOTO_ID };
		Provider.rows = emails;
		// Registers the provider under the contacts authority, so the app's contact queries reach
		// these rows.
		Robolectric.setupContentProvider(Provider.class, ContactsContract.AUTHORITY);
	}

	private void realName(String name) {
		// commit writes at once, so the app reads the name on its next access.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_real_name", name).commit();
	}

	private ListView openFriends() {
		ZendActivity.getInstance().findViewById(R.id.give_away_button).performClick();
		until("the friends open", () -> top() instanceof FriendActivity);
		// The list belongs to the new top activity, which exists only after the wait.
		return (ListView) top().findViewById(R.id.friendsList);
	}

	private static View inviteButton(ListView friends, int position) {
		// Builds a new row, so the button's state comes from the adapter's current data.
		return friends.getAdapter().getView(position, null, friends).findViewById(R.id.friend_button);
	}

	@Test
	public void theListShowsContactsStoredFriendsAndTheAddRow() throws Exception {
		contacts(new Object[] { 1, "Carol", "carol@example.org", 0 }, new Object[] { 2, "Dan", "dan@example.org", 0 });
		launch();
		// Stored after launch but before the list opens, so it still appears.
		ZendDatabase.getInstance(main.get()).insertFriend(new Friend("Erin", "erin@example.org"));

		assertEquals(Arrays.asList("Invite your friends ", "Carol carol@example.org Invite ", "Dan dan@example.org Invite ",
				"Erin erin@example.org Invite ", "+ Add a friend "), rows(openFriends()));
	}

	@Test
	public void theAddRowStoresListsAndInvitesAFriend() throws Exception {
		SyncServer sync = standIn(new SyncServer());
		contacts();
		launch();
		realName("Zoe");
		ListView friends = openFriends();

		// With no contacts, row 0 is the header and row 1 is the add row.
		click(friends, 1);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.friend_name)).setText("Frank");
		dialog.findViewById(R.id.ok_button).performClick();
		// A name alone is not enough: the dialog stays open until an email is given.
		assertTrue(dialog.isShowing());
		((EditText) dialog.findViewById(R.id.friend_email)).setText("frank@example.org");
		dialog.findViewById(R.id.ok_button).performClick();
		assertFalse(dialog.isShowing());

		// The row has no Invite text, because text() skips a button that is not visible.
		assertEquals("Frank frank@example.org ", rows(friends).get(1));
		assertEquals("frank@example.org", ZendDatabase.getInstance(main.get()).getFriends().get(0).email);
		until("the invitation is sent", () -> sync.outbox.size() == 1);
		assertEquals("Frank", sync.outbox.get(0).getJSONObject("to").getString("name"));
	}

	/** A friend added while the name is asked for, and the name dialog closed, can still be invited. */
	@Test
	public void withoutARealNameTheAppAsksForItFirst() throws Exception {
		SyncServer sync = standIn(new SyncServer());
		contacts(new Object[] { 1, "Carol", "carol@example.org", 0 });
		launch();
		ListView friends = openFriends();

		// With one contact, row 2 is the add row.
		click(friends, 2);
		Dialog add = ShadowDialog.getLatestDialog();
		((EditText) add.findViewById(R.id.friend_name)).setText("Frank");
		((EditText) add.findViewById(R.id.friend_email)).setText("frank@example.org");
		add.findViewById(R.id.ok_button).performClick();
		// The dialog shown last is now the name dialog, and it is cancelled.
		ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button).performClick();
		assertEquals("Frank frank@example.org Invite ", rows(friends).get(2));

		inviteButton(friends, 1).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.user_name)).setText("Zoë Łukasz");
		dialog.findViewById(R.id.ok_button).performClick();

		assertEquals("Zoë Łukasz", PreferenceManager.getDefaultSharedPreferences(app).getString("pref_real_name", ""));
		until("the invitation is sent", () -> sync.outbox.size() == 1);
		// Only Carol's invitation is sent, so adding Frank with no name sent nothing.
		assertEquals("Zoë Łukasz", sync.outbox.get(0).getString("from"));
	}

	@Test
	public void aSentInvitationReachesTheServerAndStaysSent() throws Exception {
		SyncServer sync = standIn(new SyncServer());
		contacts(new Object[] { 1, "Carol", "carol@example.org", 0 });
		launch();
		realName("Zoe");
		ListView friends = openFriends();

		inviteButton(friends, 1).performClick();
		until("the invitation is sent", () -> sync.outbox.size() == 1);
		JSONObject invitation = sync.outbox.get(0);
		assertEquals("anysend", invitation.getString("app"));
		assertEquals("{\"name\":\"Carol\",\"address\":\"carol@example.org\"}", invitation.getJSONObject("to").toString());
		assertEquals("Zoe", invitation.getString("from"));
		until("the toast says so", () -> "Your invitation has been sent".equals(ShadowToast.getTextOfLatestToast()));
		// The sent invitation disables the row's button.
		assertFalse(inviteButton(friends, 1).isEnabled());

		top().finish();
		until("the friends close", () -> top() == main.get());
		// The button stays disabled after the screen is closed and opened again.
		assertFalse(inviteButton(openFriends(), 1).isEnabled());
	}

	@Test
	public void aRefusedInvitationCanBeTriedAgain() throws Exception {
		SyncServer sync = standIn(new SyncServer());
		// An email with no address form, which the request fails on.
		contacts(new Object[] { 1, "Carol", "carol at home", 0 });
		launch();
		realName("Zoe");
		ListView friends = openFriends();

		inviteButton(friends, 1).performClick();
		// String.valueOf turns a missing toast into "null", so the check cannot throw before a
		// toast appears.
		until("the failure shows", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Impossible to send the invitation."));
		assertTrue(sync.outbox.isEmpty());
		assertTrue(inviteButton(friends, 1).isEnabled());
		assertEquals(View.VISIBLE, inviteButton(friends, 1).getVisibility());
	}
}
