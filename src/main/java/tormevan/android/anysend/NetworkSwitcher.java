/*
 * Forwards network broadcasts to the running ZendActivity. A connectivity change flagged as having
 * no connectivity reports false, and a Wi-Fi network state change whose network info is connected
 * reports true. Any other broadcast, and any broadcast while no activity instance exists, is
 * ignored.
 */
package tormevan.android.anysend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

public class NetworkSwitcher extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction(); 
		ZendActivity act = ZendActivity.getInstance();
		
		if(act != null) {
			
			boolean noConnection = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false); 
			@SuppressWarnings("unused")
			boolean isFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);		 

			// The connectivity test comes first, so a connectivity action that still has a
			// connection falls through to the Wi-Fi test and does nothing.
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION) && noConnection) {		 
				Log.e("NETWORK", "Network connection lost");
				act.notifyNetworkChange(false);
			} else if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				if(networkInfo.isConnected() == true) {
					Log.d("NETWORK", "Network type: " + networkInfo.getTypeName() + " Network subtype: " + networkInfo.getSubtypeName());
					act.notifyNetworkChange(true);					
				}
			}
		}
	}
}
