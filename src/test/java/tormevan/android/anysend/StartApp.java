package tormevan.android.anysend;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;

import standin.SyncServer;

/**
 * The start, not a test: the app as Android runs it, on a network with the peer stand-in and with
 * the sync stand-in up, until the Devices tab lists the peer; then target/screen.png shows the
 * screen. README: mvn test -Dtest=StartApp
 */
public class StartApp extends AppTest {

	@Test
	public void start() throws Exception {
		// Set before launch(), so the property is already in place for every view the app creates.
		System.setProperty("robolectric.useRealDrawTraversals", "true");
		standIn(new SyncServer()).hold("welcome", "http://example.org/", "Welcome to file sharing", 0x2EA043);
		launch();
		peer("Peer stand-in", 0xCC2222);
		// Rows 0 and 1 of the Devices list are compared, and the wait ends once row 1's picture
		// colour differs from row 0's, taken as the sign that the peer's own picture is shown.
		until("its picture arrives", () -> pictureColor(devices(), 1) != pictureColor(devices(), 0));
		// Rebinds every row, so the views about to be drawn carry the picture that just arrived.
		ZendService.adapter.notifyDataSetChanged();
		pump(4000);

		// Frames: the first starts the splash's fade, the last shows the screen once it is gone.
		View window = main.get().getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screen));
		window.invalidate();
		pump(1000);
		window.draw(new Canvas(screen));
		// A relative path, so the file lands under target/ of the working directory, which is the
		// project root when Maven runs the test.
		FileOutputStream out = new FileOutputStream("target/screen.png");
		screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
