package tormevan.android.anysend;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class RulesTest extends AppTest {

	@Test
	public void namesTakeTheNumberAfterTheHighest() throws Exception {
		for (String name : new String[] { "b.txt", "f/x", "f(2)/x", "f(10)/x", "fa/x" }) {
			write(new File(downloads(), name), new byte[1]);
		}

		assertEquals("b(1).txt", Util.getFileName(app, "b.txt"));
		assertEquals("f(11)", Util.getFolderName(app, "f"));
		assertEquals("g(1)", Util.getFolderName(app, "g/"));
	}

	@Test
	public void onlyVersionsBelowTheMinimumAreOutdated() {
		assertEquals(-1, Device.compareVersion(app, "0.9"));
		assertEquals(0, Device.compareVersion(app, app.getString(R.string.minimum_protocol_version)));
		assertEquals(0, Device.compareVersion(app, "2.0"));
	}
}
