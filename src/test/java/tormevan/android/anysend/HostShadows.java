package tormevan.android.anysend;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

/**
 * Robolectric's own shadows of the tab classes only record the tab intents. These empty ones put
 * the real framework back, so TabHost creates the tab activities as Android does; the others mend
 * what Robolectric leaves out on that path.
 */
public class HostShadows {

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivity {
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ShadowActivity {
	}

	/** Robolectric's shadow asks onCreateDialog(int) alone; the framework's showDialog is kept. */
	@Implements(Activity.class)
	public static class RealDialogs extends ShadowActivity {
		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			return Reflector.reflector(Dialogs.class, realActivity).showDialog(id, args);
		}

		@ForType(Activity.class)
		interface Dialogs {
			@Direct
			boolean showDialog(int id, Bundle args);
		}
	}

	/** Robolectric makes the lock without the binder that the real toString reads. */
	@Implements(WifiManager.MulticastLock.class)
	public static class NamedMulticastLock extends ShadowWifiManager.ShadowMulticastLock {
		@Implementation
		public String toString() {
			return "MulticastLock";
		}
	}

	/** The real check reads a context that the tab activities do not have here. */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSdkSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}
}
