package tormevan.android.anysend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.Peer;

/**
 * Tests the Downloads tab. Each test writes files into the downloads folder before launch, opens
 * the tab, and checks what the list shows through rows() and what the app asks other apps to do
 * through outside().
 */
public class DownloadsTest extends AppTest {

	private static int visibility(DownloadsActivity downloads, int id) {
		return downloads.findViewById(id).getVisibility();
	}

	private static void back(DownloadsActivity downloads) {
		// Sends only the down event.
		downloads.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private void open(String folder) {
		// Taps the first row whose text contains the folder name.
		click(downloadsList(), row(downloadsList(), folder));
	}

	@Test
	public void theListShowsTheFolderNewestFirstWithIcons() throws Exception {
		// Times 1e9, 2e9 and 3e9 ms are set in the reverse of the expected order, so a
		// newest-first list must put the photo first.
		write(new File(downloads(), "old.txt"), new byte[1]).setLastModified(1000000000L);
		new File(downloads(), "album").mkdirs();
		new File(downloads(), "album").setLastModified(2000000000L);
		write(new File(downloads(), "photo.jpg"), Peer.jpeg(0x2255CC)).setLastModified(3000000000L);
		launch();
		// The list is opened only after the thumbnail exists, so the photo row shows the picture's
		// colour.
		until("the thumbnail is made", () -> new File(app.getString(R.string.thumbnail_folder), "photo.jpg").exists());
		DownloadsActivity downloads = openDownloads();

		assertEquals(Arrays.asList("photo.jpg ", "album ", "old.txt "), rows(downloadsList()));
		assertColor(0x2255CC, color((ImageView) downloadsList().getAdapter().getView(0, null, downloadsList()).findViewById(R.id.typeImage)));
		// Row 1 is the folder; its icon is checked against a fixed colour.
		assertColor(0xE8B93C, color((ImageView) downloadsList().getAdapter().getView(1, null, downloadsList()).findViewById(R.id.typeImage)));
		assertEquals(View.GONE, visibility(downloads, R.id.layout_no_file));
		assertEquals(View.GONE, visibility(downloads, R.id.warningUSB));
	}

	@Test
	public void panelsTellOfAnEmptyOrMissingFolder() throws Exception {
		launch();
		DownloadsActivity downloads = openDownloads();
		assertEquals(View.VISIBLE, visibility(downloads, R.id.layout_no_file));

		delete(downloads());
		main.get().findViewById(R.id.downloads_button).performClick();
		// A second tap on the tab button, with the folder deleted, brings up the warning panel.
		assertEquals(View.VISIBLE, visibility(downloads, R.id.warningUSB));

		// The storage goes away while the app is away, then comes back with a folder.
		delete(new File("/mnt/sdcard"));
		// An empty file takes the storage directory's path, so nothing can be made under it while
		// the app is paused.
		write(new File("/mnt/sdcard"), new byte[0]);
		main.pause().resume();
		delete(new File("/mnt/sdcard"));
		write(new File(downloads(), "album/inner.txt"), new byte[1]);
		// The second resume finds the folder written with its content while the app was away.
		main.pause().resume();
		open("album");
		assertEquals(Arrays.asList("album Folder ", "inner.txt "), rows(downloadsList()));
	}

	/** Back shows the folder above, after other folders were opened and left, or the notification went to the top. */
	@Test
	public void aFolderOpensWithItsTitleAndBackReturns() throws Exception {
		// album, at 2e9, is newer than trip, at 1e9, so album is row 0.
		write(new File(downloads(), "album/inner.txt"), new byte[1]).getParentFile().setLastModified(2000000000L);
		write(new File(downloads(), "trip/day/x.txt"), new byte[1]).getParentFile().getParentFile().setLastModified(1000000000L);
		launch();
		DownloadsActivity downloads = openDownloads();

		click(downloadsList(), 0);
		// The first tap opens album. The second hits its title row, and the next assertion shows
		// that the folder stays open.
		click(downloadsList(), 0);
		assertEquals(Arrays.asList("album Folder ", "inner.txt "), rows(downloadsList()));
		back(downloads);
		assertEquals(Arrays.asList("album ", "trip "), rows(downloadsList()));

		open("trip");
		open("day");
		back(downloads);
		// Back leaves day for trip, not for the top folder.
		assertEquals(Arrays.asList("trip Folder ", "day "), rows(downloadsList()));

		back(downloads);
		open("album");
		// The notification intent brings the list back to the top folder, and later back presses
		// must still follow the new path.
		main.newIntent(new Intent("LAUNCH_FROM_NOTIF").setClass(app, TabZendActivity.class));
		assertEquals(Arrays.asList("album ", "trip "), rows(downloadsList()));
		open("trip");
		open("day");
		back(downloads);
		assertEquals(Arrays.asList("trip Folder ", "day "), rows(downloadsList()));
	}

	@Test
	public void aTapOpensTheFileOrTheLinkItHolds() throws Exception {
		File photo = write(new File(downloads(), "photo.jpg"), Peer.jpeg(0x2255CC));
		// A .url file holds its address in a URL= line, and a tap opens that address rather than
		// the file.
		write(new File(downloads(), "link.url"), "[InternetShortcut]\nURL=http://example.org/page\n".getBytes());
		launch();
		openDownloads();

		click(downloadsList(), row(downloadsList(), "photo.jpg"));
		Intent view = outside(Intent.ACTION_VIEW).intent;
		assertEquals(Uri.fromFile(photo), view.getData());
		assertEquals("image/jpeg", view.getType());
		click(downloadsList(), row(downloadsList(), "link.url"));
		assertEquals(Uri.parse("http://example.org/page"), outside(Intent.ACTION_VIEW).intent.getData());

		// No other app takes pictures now.
		shadowOf(app).checkActivities(true);
		click(downloadsList(), row(downloadsList(), "photo.jpg"));
		assertEquals("No application can open this file.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deleteRemovesAFileOrAFolderWithAllItHolds() throws Exception {
		File file = write(new File(downloads(), "a.txt"), new byte[1]);
		File inner = write(new File(downloads(), "album/inner.txt"), new byte[1]);
		launch();
		DownloadsActivity downloads = openDownloads();

		for (String name : new String[] { "a.txt", "album" }) {
			downloads.onContextItemSelected(contextItem(downloads, downloadsList(), row(downloadsList(), name), R.id.delete));
			// Waits, since the row leaves the list in a later step.
			until(name + " leaves the list", () -> row(downloadsList(), name) < 0);
		}
		assertFalse(file.exists());
		assertFalse(inner.getParentFile().exists());
	}

	@Test
	public void shareOffersTheFileToOtherApps() throws Exception {
		File file = write(new File(downloads(), "a.txt"), new byte[1]);
		launch();
		DownloadsActivity downloads = openDownloads();

		downloads.onContextItemSelected(contextItem(downloads, downloadsList(), 0, R.id.share));
		// The share goes through a chooser, whose EXTRA_INTENT holds the real send.
		Intent send = outside(Intent.ACTION_CHOOSER).intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}
}
