package tormevan.android.anysend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.Peer;

public class SendTest extends AppTest {

	/**
	 * The active send row is expected at index 0 of the Devices list.
	 */
	private String sendRow() {
		return rows(devices()).get(0);
	}

	/** Taps the peer and plays the file picker. */
	private void pick(String peer, File file) {
		// Tapping a peer must open a chooser wrapping ACTION_GET_CONTENT. The current ZendActivity
		// is set as the caller, so the reply goes to the activity that shows the list.
		click(devices(), row(devices(), peer));
		Started chooser = outside(Intent.ACTION_CHOOSER);
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		chooser.caller = ZendActivity.getInstance();
		reply(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}

	private void reported(Peer peer, String error) {
		// Only the first report is checked, so a test waits on it before any later send could add
		// another.
		until("the peer gets " + error, () -> !peer.reports.isEmpty() && peer.reports.get(0).optString("error").equals(error));
	}

	/** The peer leaves the network while the file goes: the row still ends and closes. */
	@Test
	public void aPickedFileReachesThePeer() throws Exception {
		launch();
		Peer peer = peer("Alice", 0xCC2222);
		// A 12000000-byte file with a delay of 1000 keeps the transfer going long enough for the
		// peer to leave part way.
		peer.delay = 1000;
		File file = file("DCIM/clip.bin", 12000000);

		pick("Alice", file);
		until("the row waits", () -> sendRow().contains("waiting for approval..."));
		until("the row sends", () -> sendRow().contains("sending..."));
		peer.leave();
		// The peer is dropped from the device list while the transfer goes on. Setting the delay
		// to 0 then lets it finish.
		until("Alice is no longer listed", () -> ZendService.adapter.getListDevices().size() == 1);
		peer.delay = 0;
		until("the row ends", () -> sendRow().contains("Sent Successfully"));
		until("the file arrives", () -> peer.files.containsKey("clip.bin"));
		assertArrayEquals(bytes(file), peer.files.get("clip.bin"));
		// Once ended, the send row leaves the list, so only the own row is left.
		until("the row closes", () -> rows(devices()).size() == 1);
	}

	@Test
	public void aShareAtLaunchGoesToTheTappedPeer() throws Exception {
		File a = file("DCIM/a.jpg", 3000), b = file("DCIM/b.jpg", 0);
		launch(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg").putParcelableArrayListExtra(
				Intent.EXTRA_STREAM, new ArrayList<Uri>(Arrays.asList(Uri.fromFile(a), Uri.fromFile(b)))));
		Peer peer = peer("Alice", 0xCC2222);
		// A launch with shared files puts a prompt row at the top, and one tap on a peer sends all
		// of them.
		assertTrue(rows(devices()).get(0).contains("Who do you want to send to?"));

		click(devices(), row(devices(), "Alice"));
		until("both files arrive", () -> peer.files.size() == 2);
		assertArrayEquals(bytes(a), peer.files.get("a.jpg"));
		// b.jpg has zero bytes and still arrives, as an empty file.
		assertArrayEquals(new byte[0], peer.files.get("b.jpg"));
	}

	@Test
	public void sharesWhileRunningReachThePeer() throws Exception {
		// Provider plays the contacts app: the vCard content Uri has type text/x-vcard and opens
		// this file.
		Provider.file = write(new File("/mnt/sdcard/card"), "BEGIN:VCARD\nFN:Bob\nEND:VCARD\n".getBytes());
		Provider.type = "text/x-vcard";
		Robolectric.setupContentProvider(Provider.class, ContactsContract.AUTHORITY);
		launch();
		Peer peer = peer("Alice", 0xCC2222);

		share(peer, new Intent(Intent.ACTION_SEND).setType("application/octet-stream")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file("DCIM/c.bin", 100))));
		share(peer, new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "a note"));
		share(peer, new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "http://example.org/"));
		share(peer, new Intent(Intent.ACTION_SEND).setType("text/x-vcard")
				.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.android.contacts/contacts/as_vcard/bob")));

		// Plain text arrives as a .txt file, a link as a .url file with a URL= line, and a contact
		// as a .vcf file with the vCard bytes.
		assertEquals(100, received(peer, "c.bin").length);
		assertEquals("a note", new String(received(peer, ".txt")));
		assertTrue(new String(received(peer, ".url")).contains("URL=http://example.org/"));
		assertArrayEquals(bytes(Provider.file), received(peer, ".vcf"));
	}

	/** Another app shares to the running app, and the user taps the peer. */
	private void share(Peer peer, Intent intent) {
		// Counting the files before and waiting for one more lets several shares in a row use the
		// same peer.
		int before = peer.files.size();
		main.newIntent(intent);
		assertTrue(row(devices(), "Who do you want to send to?") >= 0);
		click(devices(), row(devices(), "Alice"));
		until("the share arrives", () -> peer.files.size() == before + 1);
	}

	private static byte[] received(Peer peer, String ending) {
		for (Map.Entry<String, byte[]> file : peer.files.entrySet()) {
			if (file.getKey().endsWith(ending)) return file.getValue();
		}
		// The failure lists the names received, to show which ending was missing.
		throw new AssertionError("no file ending in " + ending + " in " + peer.files.keySet());
	}

	/** A rejected transfer and one to a peer without room each end with their reason, no dialog and no file. */
	@Test
	public void aRefusedTransferSaysWhy() throws Exception {
		launch();
		Peer peer = peer("Alice", 0xCC2222);
		peer.answer = "rejected";

		pick("Alice", file("DCIM/a.bin", 10));
		until("the row says rejected", () -> sendRow().contains("Transfer rejected."));
		peer.answer = "no space";
		pick("Alice", file("DCIM/a.bin", 10));
		until("the row says there is no room", () -> sendRow().contains("The receiver doesn't have enough free space"));
		// Another half second shows that neither answer opens a dialog.
		pump(500);
		assertEquals("", dialogText());
		assertTrue(peer.files.isEmpty());
	}

	@Test
	public void eachOutdatedAnswerOpensTheUpdateDialogForItsPeer() throws Exception {
		launch();
		peer("Alice", 0xCC2222).answer = "outdated";
		peer("Bob", 0x2255CC).answer = "outdated";

		pick("Alice", file("DCIM/a.bin", 10));
		until("the row says outdated", () -> sendRow().contains("Your version not uptodate."));
		// An outdated answer also opens a dialog. The second one, for Bob, must name Bob rather
		// than repeat Alice's text.
		until("the dialog opens", () -> dialogText().contains("You cannot sent a file to Alice. Your version is not uptodate."));
		pick("Bob", file("DCIM/a.bin", 10));
		until("the dialog names Bob", () -> dialogText().contains("You cannot sent a file to Bob."));
	}

	@Test
	public void aPeerBelowTheMinimumVersionIsToldItIsOutdated() throws Exception {
		launch();
		Peer peer = new Peer("Old", 0xCC2222);
		// 0.9 is below the minimum, so the app stops the send itself and reports outdated to the
		// peer without sending the file.
		peer.version = "0.9";
		join(peer);

		pick("Old", file("DCIM/a.bin", 10));
		until("the send stops", () -> sendRow().contains("Old's version not uptodate."));
		reported(peer, "outdated");
		assertTrue(peer.files.isEmpty());
	}

	@Test
	public void aCancelledSendTellsThePeer() throws Exception {
		launch();
		Peer peer = peer("Alice", 0xCC2222);
		peer.delay = 1000;

		pick("Alice", file("DCIM/clip.bin", 12000000));
		until("the row sends", () -> sendRow().contains("sending..."));
		// The cancel button is taken from a fresh view of row 0 while it sends.
		devices().getAdapter().getView(0, null, devices()).findViewById(R.id.cancel_sending_button).performClick();
		until("the row says cancelled", () -> sendRow().contains("File transfer cancelled"));
		reported(peer, "cancelled");
	}

	/** A good send after a broken one: the file arrives and the status icon says received. */
	private void aLaterSendEndsReceived(Peer peer) throws Exception {
		pick("Alice", file("DCIM/b.bin", 10));
		until("the file arrives", () -> peer.files.containsKey("b.bin"));
		// The last foreground notification's icon is the check: it must be anysend_received once
		// the good send has ended.
		until("the icon says received", () -> shadowOf((Service) ZendService.getInstance()).getLastForegroundNotification().icon == R.drawable.anysend_received);
	}

	/** The status icon counts the transfers that run: a cancel before the accept leaves it as it was. */
	@Test
	public void aCancelWhileWaitingForApprovalStopsTheSend() throws Exception {
		launch();
		Peer peer = peer("Alice", 0xCC2222);
		// A delay of 2000 keeps the peer from answering, so the cancel comes while the row still
		// waits for approval.
		peer.delay = 2000;

		pick("Alice", file("DCIM/a.bin", 10));
		until("the row waits", () -> sendRow().contains("waiting for approval..."));
		devices().getAdapter().getView(0, null, devices()).findViewById(R.id.cancel_sending_button).performClick();
		reported(peer, "cancelled");
		// Three seconds after the cancel, no file has reached the peer, even though the delay has
		// run out.
		pump(3000);
		assertTrue(peer.files.isEmpty());

		peer.delay = 0;
		aLaterSendEndsReceived(peer);
	}

	/** A send that breaks off or is cancelled after the wait ends its transfer: the icon follows the next one. */
	@Test
	public void aSendDroppedAfterTheWaitLeavesTheIconRight() throws Exception {
		launch();
		Peer peer = peer("Alice", 0xCC2222);
		// With the answer unknown, the send ends in a Network error. A cancelAfter of 64000 then
		// makes the peer cancel the next transfer part way through.
		peer.answer = "unknown";

		pick("Alice", file("DCIM/clip.bin", 12000000));
		until("the row says so", () -> sendRow().contains("Network error"));
		peer.answer = "accept";
		peer.cancelAfter = 64000;
		pick("Alice", file("DCIM/three.bin", 12000000));
		until("the row says cancelled", () -> sendRow().contains("The receiver cancelled the download"));
		// -1 turns off the peer's cancel for the final good send.
		peer.cancelAfter = -1;
		aLaterSendEndsReceived(peer);
	}

	@Test
	public void aPeerThatNoLongerAnswersGivesANetworkError() throws Exception {
		launch();
		Peer peer = peer("Alice", 0xCC2222);
		// After hangUp the peer no longer answers, so the send must end in a Network error and an
		// Oops dialog naming Alice.
		peer.hangUp();

		pick("Alice", file("DCIM/a.bin", 10));
		until("the row says so", () -> sendRow().contains("Network error"));
		until("the dialog opens", () -> dialogText().contains("Oops"));
		assertTrue(dialogText().contains("Alice could not receive your file."));
	}
}
