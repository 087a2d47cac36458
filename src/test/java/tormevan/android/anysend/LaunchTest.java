/*
 * Launches the app and checks its first screen: the Devices tab is current, and the only row is
 * the own device, whose stored default name is Build.MODEL.
 */
package tormevan.android.anysend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.preference.PreferenceManager;

import org.junit.Test;

public class LaunchTest extends AppTest {

	@Test
	public void launchShowsTheOwnRowInTheDevicesTab() {
		TabZendActivity activity = launch();
		until("the own row shows", () -> rows(devices()).size() == 1);

		assertEquals(0, activity.getTabHost().getCurrentTab());
		String name = PreferenceManager.getDefaultSharedPreferences(app).getString("pref_user_name", "");
		assertEquals(Build.MODEL, name);
		assertTrue(rows(devices()).get(0).contains(name));
	}
}
