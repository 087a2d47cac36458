package tormevan.android.anysend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.robolectric.shadows.ShadowStatFs;

import standin.Peer;

public class ReceiveTest extends AppTest {

	private Peer trustedPeer() throws Exception {
		return trust(peer("Alice", 0xCC2222));
	}

	/** Waits until the Downloads tab shows the file's row receiving, and gives that row's Cancel button. */
	private View cancelButton(String name) {
		// The row reads "name Cancel" while it still receives, and the tab must be Downloads,
		// index 1. The button is taken from a freshly made view of row 0.
		until("the row shows progress", () -> main.get().getTabHost().getCurrentTab() == 1
				&& row(downloadsList(), name + " Cancel") == 0);
		return downloadsList().getAdapter().getView(0, null, downloadsList()).findViewById(R.id.cancel_receiving_button);
	}

	@Test
	public void anAcceptedFileIsSavedAsItWasSent() throws Exception {
		launch();
		Peer peer = peer("Alice", 0xCC2222);
		// The peer's delay slows the 100000 bytes enough that the progress row can be seen before
		// the received row.
		peer.delay = 20;
		FutureTask<String> sending = send(peer, "notes.bin", content(100000));

		PopupActivity popup = popup();
		assertEquals("Alice", ((TextView) popup.findViewById(R.id.popup_sender)).getText().toString());
		// The popup shows the sender's name and picture, so its colour must match the peer's
		// 0xCC2222.
		assertColor(0xCC2222, color((ImageView) popup.findViewById(R.id.popup_picture)));
		popup.findViewById(R.id.ok_button).performClick();
		until("the Downloads tab comes up", () -> main.get().getTabHost().getCurrentTab() == 1);
		until("the row shows progress", () -> row(downloadsList(), "notes.bin Cancel") == 0);
		until("the row says received", () -> row(downloadsList(), "received successfully") == 0);

		assertEquals("done", result(sending));
		assertArrayEquals(content(100000), bytes(new File(downloads(), "notes.bin")));
		// Accepting once stores the sender in the database by uuid, but leaves accept_transfer
		// false.
		User alice = ZendDatabase.getInstance(main.get()).getUser(peer.uuid);
		assertEquals("Alice", alice.name);
		assertFalse(alice.accept_transfer);
		NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notice is posted after the file is saved, so the test waits for it before reading
		// its text.
		until("the notice is posted", () -> shadowOf(notices).getNotification(45875) != null);
		Notification notice = shadowOf(notices).getNotification(45875);
		assertEquals("notes.bin", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void anEmptyFileArrivesEmpty() throws Exception {
		launch();
		FutureTask<String> sending = send(peer("Alice", 0xCC2222), "empty.txt", new byte[0]);

		popup().findViewById(R.id.ok_button).performClick();
		assertEquals("done", result(sending));
		assertTrue(new File(downloads(), "empty.txt").exists());
		// A zero-byte file is still created in downloads, not skipped.
		assertEquals(0, new File(downloads(), "empty.txt").length());
	}

	@Test
	public void alwaysTrustsTheSender() throws Exception {
		launch();
		Peer peer = peer("Alice", 0xCC2222);
		FutureTask<String> sending = send(peer, "a.txt", content(10));
		// The always button both accepts and trusts the sender. The next send from that peer
		// completes with no popup, so the main activity stays on top.
		popup().findViewById(R.id.always_button).performClick();
		assertEquals("done", result(sending));
		assertTrue(ZendDatabase.getInstance(main.get()).isTrusted(peer.uuid));
		until("the popup is gone", () -> top() == main.get());

		assertEquals("done", result(send(peer, "b.txt", content(10))));
		assertSame(main.get(), top());
		assertArrayEquals(content(10), bytes(new File(downloads(), "b.txt")));
	}

	@Test
	public void aRejectedFileIsNotSaved() throws Exception {
		launch();
		FutureTask<String> sending = send(peer("Alice", 0xCC2222), "a.txt", content(10));

		popup().findViewById(R.id.cancel_button).performClick();
		assertEquals("rejected", result(sending));
		openDownloads();
		until("the row says rejected", () -> row(downloadsList(), "You rejected the transfer") == 0);
		// Nothing of a rejected file is left in downloads.
		assertFalse(new File(downloads(), "a.txt").exists());
	}

	@Test
	public void namesThatExistGetTheNextNumber() throws Exception {
		// Existing names are a.txt with copies up to (10), a LICENSE without an extension, and a
		// trip folder. The new a.txt takes the number after the highest, a(11).txt, rather than
		// filling the gap at (3).
		for (String name : new String[] { "a.txt", "a(1).txt", "a(2).txt", "a(9).txt", "a(10).txt", "LICENSE" }) {
			write(new File(downloads(), name), content(1));
		}
		new File(downloads(), "trip").mkdirs();
		launch();
		Peer peer = trustedPeer();

		assertEquals("done", result(send(peer, "a.txt", content(20))));
		assertArrayEquals(content(20), bytes(new File(downloads(), "a(11).txt")));
		// A path inside a folder renames the folder, from trip to trip(1), and keeps the file's
		// own name.
		assertEquals("done", result(send(peer, "trip/trip-notes.txt", content(30))));
		assertArrayEquals(content(30), bytes(new File(downloads(), "trip(1)/trip-notes.txt")));
		// Two LICENSE files in a row become (1) and then (2), so each new name counts the file
		// saved just before. Without an extension, the number goes at the end.
		assertEquals("done", result(send(peer, "LICENSE", content(40))));
		assertEquals("done", result(send(peer, "LICENSE", content(50))));
		assertArrayEquals(content(40), bytes(new File(downloads(), "LICENSE(1)")));
		assertArrayEquals(content(50), bytes(new File(downloads(), "LICENSE(2)")));
	}

	@Test
	public void aReceivedPictureGetsAThumbnail() throws Exception {
		launch();
		assertEquals("done", result(send(trustedPeer(), "photo.jpg", Peer.jpeg(0x2255CC))));

		// The thumbnail keeps the file name, in the folder given by the thumbnail_folder string,
		// and is 100 pixels wide.
		File thumbnail = new File(app.getString(R.string.thumbnail_folder), "photo.jpg");
		assertEquals(100, BitmapFactory.decodeFile(thumbnail.getPath()).getWidth());
	}

	@Test
	public void aCancelledReceptionTellsThePeerAndDropsThePart() throws Exception {
		launch();
		Peer peer = trustedPeer();
		// A bigger delay and 400000 bytes keep the transfer running long enough for Cancel to be
		// tapped part way.
		peer.delay = 50;
		FutureTask<String> sending = send(peer, "clips/long.bin", content(400000));

		cancelButton("long.bin").performClick();
		assertEquals("cancelled", result(sending));
		until("the row says cancelled", () -> row(downloadsList(), "File transfer cancelled.") == 0);
		// The partly received clips folder is removed as well as long.bin.
		assertFalse(new File(downloads(), "clips").exists());
	}

	/** The user taps Cancel as the last bytes arrive: the next transfer is still received. */
	@Test
	public void aLateCancelDoesNotSkipTheNextTransfer() throws Exception {
		launch();
		Peer peer = trustedPeer();
		peer.delay = 20;
		FutureTask<String> sending = send(peer, "a.bin", content(100000));
		// The button is taken while the row receives but clicked only after the peer reports done.
		// The cancel therefore lands after the transfer ended, and the next send must still be
		// saved.
		View cancel = cancelButton("a.bin");
		assertEquals("done", result(sending));
		cancel.performClick();

		assertEquals("done", result(send(peer, "b.txt", content(10))));
		assertArrayEquals(content(10), bytes(new File(downloads(), "b.txt")));
	}

	@Test
	public void tooLittleSpaceRefusesTheFile() throws Exception {
		// External storage is given 100 blocks with none free, so any file is too big. The 2500000
		// bytes appear as 2 MB in the dialog text.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 0, 0);
		launch();

		assertEquals("no space", result(send(peer("Alice", 0xCC2222), "big.bin", content(2500000))));
		until("the dialog opens", () -> dialogText().contains(
				"Alice wants to send you a 2 MB file, but unfortunately you do not have enough space."));
	}

	@Test
	public void versionsAreCheckedBothWays() throws Exception {
		launch();
		Peer peer = new Peer("Old", 0xCC2222);
		// 0.9 is below the minimum protocol version, as RulesTest shows, so the app answers
		// outdated.
		peer.version = "0.9";
		join(peer);

		assertEquals("outdated", result(send(peer, "a.txt", content(10))));
		// The peer then reports outdated back to the app, and the dialog names it.
		peer.report("outdated");
		until("the dialog opens", () -> dialogText().contains("Old is trying to send you a file but your version is not uptodate."));
	}

	@Test
	public void thePendingRowReopensThePopup() throws Exception {
		launch();
		FutureTask<String> sending = send(peer("Alice", 0xCC2222), "a.txt", content(10));
		// Back dismisses the popup without an answer, so the transfer stays pending as a row in
		// Downloads.
		popup().onBackPressed();
		until("the popup is gone", () -> top() == main.get());

		openDownloads();
		// The pending row has a newline before Click to accept, and tapping it opens the popup
		// again.
		until("the row waits", () -> row(downloadsList(), "Alice wants to send you a file.\n Click to accept") == 0);
		click(downloadsList(), 0);
		popup().findViewById(R.id.ok_button).performClick();
		assertEquals("done", result(sending));
		assertTrue(new File(downloads(), "a.txt").exists());
	}

	@Test
	public void aPopupBroadcastActsOnThePendingTransfer() throws Exception {
		launch();
		FutureTask<String> sending = send(peer("Alice", 0xCC2222), "a.txt", content(10));
		PopupActivity first = popup();
		// The first popup's extras identify the pending transfer. Sent again in a POPUP_INTENT
		// broadcast, they open a new popup that can still answer it.
		Intent extras = first.getIntent();
		first.onBackPressed();
		until("the popup is gone", () -> top() == main.get());

		app.sendBroadcast(new Intent(PopupReceiver.POPUP_INTENT).putExtras(extras));
		PopupActivity popup = popup();
		assertEquals("Alice", ((TextView) popup.findViewById(R.id.popup_sender)).getText().toString());
		popup.findViewById(R.id.cancel_button).performClick();
		assertEquals("rejected", result(sending));
	}
}
