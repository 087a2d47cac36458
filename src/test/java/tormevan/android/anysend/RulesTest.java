/*
 * Checks two rules directly. Util names a new file or folder in downloads with the number after
 * the highest existing copy. Device.compareVersion gives -1 below minimum_protocol_version and 0
 * at or above it.
 */
package tormevan.android.anysend;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class RulesTest extends AppTest {

	@Test
	public void namesTakeTheNumberAfterTheHighest() throws Exception {
		// f has copies (2) and (10), so the next is f(11); fa/x is not counted as a copy of f. h
		// with only h(1) gives h(2), g/ loses its trailing slash, and a + in the name matches
		// literally.
		for (String name : new String[] { "b.txt", "c(1).txt", "d+.txt", "d+(1).txt", "f/x", "f(2)/x", "f(10)/x", "fa/x",
				"h(1)/x", "k+/x", "k+(1)/x" }) {
			write(new File(downloads(), name), new byte[1]);
		}

		assertEquals("b(1).txt", Util.getFileName(app, "b.txt"));
		assertEquals("c(2).txt", Util.getFileName(app, "c.txt"));
		assertEquals("d+(2).txt", Util.getFileName(app, "d+.txt"));
		assertEquals("f(11)", Util.getFolderName(app, "f"));
		assertEquals("g(1)", Util.getFolderName(app, "g/"));
		assertEquals("h(2)", Util.getFolderName(app, "h"));
		assertEquals("k+(2)", Util.getFolderName(app, "k+"));
	}

	@Test
	public void onlyVersionsBelowTheMinimumAreOutdated() {
		assertEquals(-1, Device.compareVersion(app, "0.9"));
		assertEquals(0, Device.compareVersion(app, app.getString(R.string.minimum_protocol_version)));
		assertEquals(0, Device.compareVersion(app, "2.0"));
	}
}
