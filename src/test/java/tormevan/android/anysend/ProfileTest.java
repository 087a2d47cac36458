/*
 * Changes the own profile and checks that the change reaches every place that shows or stores it.
 * The name is changed through a dialog; the picture comes from the gallery, the camera or the
 * preferences screen. The own row, the stored preference or profile_picture.jpg, and a joined Peer
 * must all get the change. ownRow() walks the menus on the own row. album() and the camera test
 * play the outside apps through Provider and reply(). assertNewPicture() waits for the toast and
 * for the peer's picture update, then compares bytes.
 */
package tormevan.android.anysend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Peer;

public class ProfileTest extends AppTest {

	private File profilePicture() {
		return new File(app.getFilesDir(), "profile_picture.jpg");
	}

	/** Taps the own row and picks an entry of each menu that opens. */
	private void ownRow(int... items) {
		click(devices(), 0);
		// Each click opens the next dialog, so items are given in menu order. For example, (1, 0)
		// picks the second entry and then the first entry of the dialog it opens, which is how the
		// gallery is reached.
		for (int item : items) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	/** Plays the gallery: the picture it returns, of a camera's size, is a file that the media provider knows. */
	private void album(int rgb) throws Exception {
		// At 640 by 480 the photo is larger than the 200-pixel width the saved profile picture
		// ends with, so the tests can see it scaled.
		Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xFF000000 | rgb);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		// The query answers with a single DATA column holding the written file's path, which is
		// how the app maps the returned media Uri to a file.
		Provider.columns = new String[] { MediaStore.Images.Media.DATA };
		Provider.rows = new Object[][] { { write(new File("/mnt/sdcard/DCIM/photo.jpg"), jpeg.toByteArray()).getPath() } };
		Robolectric.setupContentProvider(Provider.class, MediaStore.AUTHORITY);
		Started gallery = outside(Intent.ACTION_CHOOSER);
		assertEquals("image/*", ((Intent) gallery.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		reply(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
	}

	/** The crop's picture is the profile picture: shown, told of, and sent to the peer. */
	private void assertNewPicture(Peer peer, int rgb) throws Exception {
		until("the toast says so", () -> "Your profile picture has been changed".equals(ShadowToast.getTextOfLatestToast()));
		assertColor(rgb, pictureColor(devices(), 0));
		until("the peer gets it", () -> !peer.updatePictures.isEmpty());
		// The peer must receive exactly the bytes saved as profile_picture.jpg, not the larger
		// source photo.
		assertArrayEquals(bytes(profilePicture()), peer.updatePictures.get(0));
	}

	@Test
	public void changeUsernameRenamesTheOwnRowAndTellsThePeers() throws Exception {
		// A picture is stored before launch, so the name update sent below also carries that
		// picture to the peer.
		write(profilePicture(), Peer.jpeg(0x2EA043));
		launch();
		Peer peer = peer("Alice", 0xCC2222);

		ownRow(0);
		AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
		EditText name = (EditText) input.findViewById(R.id.input_text);
		assertEquals(Build.MODEL, name.getText().toString());
		name.setText("Phone B");
		input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pump(100);

		assertEquals("Phone B", PreferenceManager.getDefaultSharedPreferences(app).getString("pref_user_name", ""));
		// The own row's text is the new name followed by a space.
		assertEquals("Phone B ", rows(devices()).get(0));
		until("the peer gets the update", () -> !peer.updates.isEmpty());
		assertEquals("Phone B", peer.updates.get(0).getString("name"));
		assertArrayEquals(bytes(profilePicture()), peer.updatePictures.get(0));
	}

	@Test
	public void anAlbumPictureBecomesTheProfilePicture() throws Exception {
		launch();
		Peer peer = peer("Alice", 0xCC2222);

		ownRow(1, 0);
		album(0x2255CC);
		assertNewPicture(peer, 0x2255CC);
		// The saved picture is 200 pixels wide, scaled down from the 640-pixel album photo.
		assertEquals(200, BitmapFactory.decodeFile(profilePicture().getPath()).getWidth());
	}

	@Test
	public void aPhotoBecomesTheProfilePicture() throws Exception {
		launch();
		Peer peer = peer("Alice", 0xCC2222);

		// Provider is registered before the camera opens, so the app's call on it sets
		// Provider.file to the temp picture path that is checked next.
		Robolectric.setupContentProvider(Provider.class, MediaStore.AUTHORITY);
		ownRow(1, 1);
		Started camera = outside(MediaStore.ACTION_IMAGE_CAPTURE);
		assertEquals("temp_picture.jpg", Provider.file.getName());
		// The test plays the camera by writing a JPEG through the EXTRA_OUTPUT Uri the app handed
		// out.
		OutputStream photo = app.getContentResolver().openOutputStream((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		photo.write(Peer.jpeg(0x2255CC));
		photo.close();
		// The reply carries no data Intent: the camera's answer is the file written above.
		reply(camera, Activity.RESULT_OK, null);
		assertNewPicture(peer, 0x2255CC);
	}

	@Test
	public void thePreferencesPickAPictureToo() throws Exception {
		launch();
		Peer peer = peer("Alice", 0xCC2222);
		SettingsActivity settings = openPreferences();

		// The preference opens the same picture-source dialog, where item 0 leads to the gallery.
		settings.findPreference("pref_pick_picture").performClick(settings.getPreferenceScreen());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		album(0x2255CC);
		assertNewPicture(peer, 0x2255CC);
	}
}
