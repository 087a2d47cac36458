/*
 * Drives the Wi-Fi state and checks that the Devices list, the wifi_warning view and the
 * foreground service follow it. Each test sets the state with wifi(), sends the matching
 * connectivity broadcast where needed, then waits with until() or pump(), because the app reacts
 * to these events later on the looper.
 */
package tormevan.android.anysend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.Peer;

public class NetworkTest extends AppTest {

	/**
	 * Reads the warning from whatever ZendActivity instance is current on each call, so until()
	 * can poll it.
	 */
	private int warning() {
		return ZendActivity.getInstance().findViewById(R.id.wifi_warning).getVisibility();
	}

	@Test
	public void theListFollowsWifiGoingAndComingBack() throws Exception {
		launch();
		peer("Alice", 0xCC2222);

		wifi(false);
		// The state set by wifi(false) is announced through this broadcast. Afterwards the list
		// must be wholly empty, without even the own row.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		until("the warning shows", () -> warning() == View.VISIBLE);
		assertTrue(rows(devices()).isEmpty());

		wifi(true);
		NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
				0, true, NetworkInfo.State.CONNECTED);
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
		until("the warning hides", () -> warning() == View.GONE);
		// Two rows means the own row again at index 0 and Alice found anew at index 1.
		until("both are listed again", () -> rows(devices()).size() == 2 && row(devices(), "Alice") == 1);
		// The service must still be in the foreground after the outage.
		assertFalse(shadowOf((Service) ZendService.getInstance()).isForegroundStopped());
	}

	@Test
	public void aStartWithoutWifiShowsTheWarningAndFindsNoOne() throws Exception {
		wifi(false);
		launch();
		standIn(new Peer("Alice", 0xCC2222)).join();

		// Three seconds give the joined Alice time to be found, so the empty list shows that
		// nobody is discovered while Wi-Fi is off.
		pump(3000);
		assertEquals(View.VISIBLE, warning());
		assertTrue(rows(devices()).isEmpty());
	}
}
