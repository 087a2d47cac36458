package tormevan.android.anysend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.Peer;

public class PeersTest extends AppTest {

	@Test
	public void aJoiningPeerIsListedWithItsNameAndPicture() throws Exception {
		launch();
		peer("Alice", 0xCC2222);

		assertEquals(2, rows(devices()).size());
		assertTrue(ZendService.adapter.isLocalUser(0));
		assertTrue(rows(devices()).get(1).contains("Alice"));
		until("the picture arrives", () -> pictureColor(devices(), 1) != pictureColor(devices(), 0));
		assertColor(0xCC2222, pictureColor(devices(), 1));
	}

	@Test
	public void aPeerThatLeavesIsNoLongerListed() throws Exception {
		launch();
		Peer peer = peer("Alice", 0xCC2222);

		peer.leave();
		until("Alice is gone", () -> row(devices(), "Alice") < 0);
		assertEquals(1, rows(devices()).size());
	}

	@Test
	public void aMetadataUpdateRenamesAndRepaintsThePeer() throws Exception {
		launch();
		Peer peer = peer("Alice", 0xCC2222);
		until("the picture arrives", () -> pictureColor(devices(), 1) != pictureColor(devices(), 0));

		peer.name = "Alice B";
		peer.picture = Peer.jpeg(0x2255CC);
		peer.sendUpdate();
		until("the new name shows", () -> row(devices(), "Alice B") == 1);
		// A blue channel above 0x80 tells the new 0x2255CC picture from the old red one before the
		// exact colour check.
		until("the new picture shows", () -> (pictureColor(devices(), 1) & 0xFF) > 0x80);
		assertColor(0x2255CC, pictureColor(devices(), 1));
	}
}
