package tormevan.android.anysend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.SyncServer;

public class NoticesTest extends AppTest {

	/**
	 * Counting these files is how the tests tell whether a notice was stored once, twice or not at
	 * all.
	 */
	private File[] notices() {
		return downloads().listFiles((dir, name) -> name.startsWith("advertisement") && name.endsWith(".url"));
	}

	@Test
	public void aNoticeIsListedNotifiedAndAcknowledged() throws Exception {
		SyncServer sync = standIn(new SyncServer());
		sync.hold("n1", "http://example.org/offer", "Try the offer", 0x2EA043);
		launch();
		openDownloads();
		String uuid = PreferenceManager.getDefaultSharedPreferences(app).getString("pref_uuid", "");
		pump(800);
		// After 800 ms nothing has reached the server, so the acknowledgement checked below
		// follows the notice rather than the launch itself.
		assertTrue(sync.profiles.isEmpty());

		// At first the notice's title shows in two rows, each ending in a space. Row 1 is the one
		// whose icon colour is checked, and one of the two rows goes away before the test ends.
		until("the notice shows", () -> rows(downloadsList()).equals(Arrays.asList("Try the offer ", "Try the offer ")));
		until("the app acknowledges it", () -> sync.seen.contains(uuid));
		JSONObject counts = new JSONObject(sync.profiles.get(uuid)).getJSONObject("count");
		// One start and no transfers are the counts a fresh install reports with its
		// acknowledgement.
		assertEquals("{\"nb_starts\":1,\"files_received\":0,\"files_sent\":0}", counts.toString());
		// The first line of the saved file is not checked. The next three hold the URL, the
		// AD_ICON path and the AD_TITLE, in that order.
		List<String> lines = Files.readAllLines(notices()[0].toPath());
		assertEquals("URL=http://example.org/offer", lines.get(1));
		assertTrue(new File(lines.get(2).substring("AD_ICON=".length())).exists());
		assertEquals("AD_TITLE=Try the offer", lines.get(3));
		assertColor(0x2EA043, color((ImageView) downloadsList().getAdapter().getView(1, null, downloadsList()).findViewById(R.id.typeImage)));
		// The notification is looked up by the id the app posts it under. Its text is the notice's
		// title, and its content intent opens the notice's URL.
		Notification notice = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(45875);
		assertEquals("Try the offer", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(Uri.parse("http://example.org/offer"), shadowOf(notice.contentIntent).getSavedIntent().getData());
		until("the finished row goes", () -> rows(downloadsList()).size() == 1);

		// A second start must not store the notice again: after a new main intent and three
		// seconds, exactly one file remains.
		main.newIntent(new Intent(Intent.ACTION_MAIN));
		pump(3000);
		assertEquals(1, notices().length);
	}

	@Test
	public void aTapOnTheNoticeOpensItsDestination() throws Exception {
		standIn(new SyncServer()).hold("n1", "http://example.org/offer", "Try the offer", 0x2EA043);
		launch();
		openDownloads();
		until("the notice is listed", () -> notices().length == 1 && rows(downloadsList()).size() == 1);

		click(downloadsList(), 0);
		assertEquals(Uri.parse("http://example.org/offer"), outside(Intent.ACTION_VIEW).intent.getData());
	}

	@Test
	public void withTheServerDownNothingIsAdded() throws Exception {
		launch();

		// Without a SyncServer the fetch fails, and the only sign is a toast starting with Failed.
		// No notice file appears even a second later.
		until("the failure shows", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Failed"));
		pump(1000);
		assertEquals(0, notices().length);
	}
}
