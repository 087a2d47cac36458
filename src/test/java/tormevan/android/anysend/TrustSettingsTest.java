package tormevan.android.anysend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.Peer;

public class TrustSettingsTest extends AppTest {

	/**
	 * A click toggles a checkbox preference, so tapping the same key twice restores it, which the
	 * notification test relies on; a key that is not on the screen makes findPreference return
	 * null and this throws.
	 */
	private static void tap(PreferenceScreen screen, String key) {
		screen.findPreference(key).performClick(screen);
	}

	/**
	 * The notification posted under the fixed id 45875, or null when none was; a null result is
	 * how the test shows that a received file raised no notification.
	 */
	private Notification received() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(45875);
	}

	@Test
	public void trustSkipsThePopupAndUntrustUndoesIt() throws Exception {
		launch();
		Peer peer = peer("Alice", 0xCC2222);
		ZendActivity devices = ZendActivity.getInstance();
		int alice = row(devices(), "Alice");

		// While Alice is untrusted, the context menu offers only the trust item, so looking up
		// untrust gives null.
		assertNull(contextItem(devices, devices(), alice, R.id.untrust));
		devices.onContextItemSelected(contextItem(devices, devices(), alice, R.id.trust));
		assertEquals("This user is now in your trusted list", ShadowToast.getTextOfLatestToast());
		// A trusted peer's transfer ends in "done" while the main activity stays on top, so no
		// popup was shown to accept it.
		assertEquals("done", result(send(peer, "a.txt", content(10))));
		assertSame(main.get(), top());

		assertNull(contextItem(devices, devices(), alice, R.id.trust));
		devices.onContextItemSelected(contextItem(devices, devices(), alice, R.id.untrust));
		assertFalse(ZendDatabase.getInstance(main.get()).isTrusted(peer.uuid));
		// The result is left unchecked here; popup() then expects the question that trust had
		// skipped.
		send(peer, "b.txt", content(10));
		popup();
	}

	@Test
	public void preferencesRenameAndChooseTheNotifications() throws Exception {
		launch();
		Peer peer = trust(peer("Alice", 0xCC2222));
		SettingsActivity settings = openPreferences();

		EditTextPreference name = (EditTextPreference) settings.findPreference("pref_user_name");
		// The preference saves the text only after its listener returns, and the peers may hear first.
		assertTrue(name.getOnPreferenceChangeListener().onPreferenceChange(name, "Phone B"));
		until("the peer hears of it", () -> !peer.updates.isEmpty());
		assertEquals("Phone B", peer.updates.get(0).getString("name"));
		// Calling the listener directly does not store the text, so it is set here before the list
		// is read.
		name.setText("Phone B");
		// The first row of the Devices list shows the new name; the expected text includes its
		// trailing space.
		assertEquals("Phone B ", rows(devices()).get(0));

		// Notifications start enabled, so this first tap turns them off and the transfer that
		// follows posts nothing.
		tap(settings.getPreferenceScreen(), "pref_notification");
		assertEquals("done", result(send(peer, "a.txt", content(10))));
		assertNull(received());

		// This tap turns notifications back on, and sound and vibrate, which start unchecked, are
		// each tapped once to turn them on, so the defaults become DEFAULT_SOUND |
		// DEFAULT_VIBRATE, that is 1 | 2 = 3.
		tap(settings.getPreferenceScreen(), "pref_notification");
		tap(settings.getPreferenceScreen(), "pref_notification_sound");
		tap(settings.getPreferenceScreen(), "pref_notification_vibrate");
		assertEquals("done", result(send(peer, "b.txt", content(10))));
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, received().defaults);
	}

	@Test
	public void theTrustedUsersScreenShowsAndStoresTrust() throws Exception {
		launch();
		ZendDatabase db = ZendDatabase.getInstance(main.get());
		db.insertUser("u1", "Alice", "Alice", true);
		db.insertUser("u2", "Bob", "Bob", false);
		// A second insert for the same uuid "u2" does not add a row: the screen lists 2 users, the
		// title is the later name "Bobby", and the summary keeps the first name, "added as Bob".
		db.insertUser("u2", "Bobby", "Bobby", false);
		PreferenceScreen preferences = openPreferences().getPreferenceScreen();
		// Walks each top-level entry as a group and clicks any child whose intent opens
		// SettingsTrustedUsers; children() casts each entry, so a top-level preference that is not
		// a group would throw ClassCastException.
		for (int i = 0; i < preferences.getPreferenceCount(); i++) {
			for (Preference entry : children(preferences.getPreference(i))) {
				Intent intent = entry.getIntent();
				if (intent != null && intent.getComponent().getClassName().equals(SettingsTrustedUsers.class.getName())) {
					entry.performClick(preferences);
				}
			}
		}
		until("the trusted users open", () -> top() instanceof SettingsTrustedUsers);
		PreferenceScreen users = ((SettingsTrustedUsers) top()).getPreferenceScreen();

		assertEquals(2, users.getPreferenceCount());
		CheckBoxPreference alice = (CheckBoxPreference) users.getPreference(0);
		CheckBoxPreference bobby = (CheckBoxPreference) users.getPreference(1);
		assertEquals("Alice", alice.getTitle());
		assertTrue(alice.isChecked());
		// Alice's name never changed, so her entry has no "added as" summary.
		assertNull(alice.getSummary());
		assertEquals("Bobby", bobby.getTitle());
		assertFalse(bobby.isChecked());
		assertEquals("added as Bob", bobby.getSummary());
		// Clicking the checkbox stores the trust in the database straight away, with no separate
		// save step.
		bobby.performClick(users);
		assertTrue(db.isTrusted("u2"));
	}

	private static Preference[] children(Preference category) {
		PreferenceGroup group = (PreferenceGroup) category;
		Preference[] children = new Preference[group.getPreferenceCount()];
		for (int i = 0; i < children.length; i++) children[i] = group.getPreference(i);
		return children;
	}

	@Test
	public void quitStopsDiscoveryListeningAndTheApp() throws Exception {
		launch();
		Peer peer = peer("Alice", 0xCC2222);

		optionsItem(main.get(), R.id.general_quit);
		assertQuits(peer);
	}

	/**
	 * Checks run in order: the stop dialog, the peer's service list emptying (the peer drops the
	 * app's service once it is unregistered), and the activity finishing; only after these is the
	 * port probed.
	 */
	private void assertQuits(Peer peer) throws Exception {
		until("the stop dialog shows", () -> dialogText().contains("Stopping..."));
		until("the peer sees the phone leave", () -> peer.services.isEmpty());
		until("the app finishes", () -> main.get().isFinishing());
		try {
			// An accepted connection means something still listens, so the test fails; a refused
			// one throws ConnectException, which is the passing case, and any other IOException
			// propagates and fails the test.
			new Socket(InetAddress.getLoopbackAddress(), ZendActivity.SERVICE_PORT).close();
			throw new AssertionError("the app still listens");
		} catch (ConnectException e) {
			// closed, as it should be
		}
	}

	@Test
	public void theHoneycombMenuOpensPreferencesAndQuits() throws Exception {
		launch();
		Peer peer = peer("Alice", 0xCC2222);

		// HCMenuActivity is started directly with an intent rather than through the options menu.
		main.get().startActivity(new Intent(main.get(), HCMenuActivity.class));
		until("the menu opens", () -> top() instanceof HCMenuActivity);
		top().findViewById(R.id.settings).performClick();
		until("the preferences open", () -> top() instanceof SettingsActivity);
		// Waiting until main is back on top before opening the menu again ensures that the next
		// top() check sees the new menu and not the preferences still closing.
		top().finish();
		until("the preferences close", () -> top() == main.get());

		main.get().startActivity(new Intent(main.get(), HCMenuActivity.class));
		until("the menu opens", () -> top() instanceof HCMenuActivity);
		top().findViewById(R.id.close).performClick();
		assertQuits(peer);
	}
}
