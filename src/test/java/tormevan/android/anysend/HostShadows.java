/*
 * Replaces some of Robolectric's shadows for the host in AppTest. Empty shadows for TabHost,
 * TabSpec, TabActivity and ActivityGroup let the framework code run. RealActivity sends dialogs,
 * getParent and finish back to the framework, so that tab activities nested in TabZendActivity act
 * as on a device. The last two shadows each return a fixed value where the real code would read
 * state that this host never sets up.
 */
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

	/**
	 * An empty ViewGroup shadow, so TabHost's own code runs.
	 */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealActivity {
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends RealActivity {
	}

	/**
	 * Robolectric's shadow asks onCreateDialog(int) alone and removes only its own dialogs, hides a
	 * tab activity's TabActivity and finishes a tab activity without it: the framework's ways are
	 * kept.
	 */
	@Implements(Activity.class)
	public static class RealActivity extends ShadowActivity {
		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			// @Direct calls the framework's method instead of this shadow, so onCreateDialog(int,
			// Bundle) is used.
			return Reflector.reflector(Framework.class, realActivity).showDialog(id, args);
		}

		@Implementation
		protected void removeDialog(int id) {
			Reflector.reflector(Framework.class, realActivity).removeDialog(id);
		}

		@Implementation
		protected Activity getParent() {
			// Returns the real parent, so a tab activity sees its TabActivity.
			return Reflector.reflector(Framework.class, realActivity).getParent();
		}

		@Implementation
		protected void finish() {
			// A tab activity asks its parent to finish it, as the framework does. Only an activity
			// with no parent uses the shadow's finish, which step then sees as isFinishing.
			if (getParent() == null) super.finish();
			else getParent().finishFromChild(realActivity);
		}

		@ForType(Activity.class)
		interface Framework {
			@Direct
			boolean showDialog(int id, Bundle args);

			@Direct
			void removeDialog(int id);

			@Direct
			Activity getParent();
		}
	}

	/** Robolectric makes the lock without the binder that the real toString reads. */
	@Implements(WifiManager.MulticastLock.class)
	public static class NamedMulticastLock extends ShadowWifiManager.ShadowMulticastLock {
		@Implementation
		public String toString() {
			// Always returns the same fixed text.
			return "MulticastLock";
		}
	}

	/** The real check reads a context that the tab activities do not have here. */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSdkSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			// Always false, so no intent is treated as an SDK sandbox activity.
			return false;
		}
	}
}
