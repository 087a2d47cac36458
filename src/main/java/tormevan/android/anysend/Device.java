package tormevan.android.anysend;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.LinearLayout;

import javax.jmdns.ServiceInfo;

/**
 * A peer found through JmDNS; its display name starts as the service name.
 */
public class Device {
	
	public static final String TAG = Device.class.getSimpleName();
	
	public Bitmap picture;
	public String displayName;
	public int animated;
	//just to keep track of whether the animation for this device happened atleast once.
	public boolean startAnimationHappened = false;
	public LinearLayout layout;
	public String uuid;
	public ServiceInfo sinfo;
	
	//protocol version
	public String version;
	
	public Device(ServiceInfo serInfo, String uuid) {
		this.sinfo = serInfo;
		this.displayName = serInfo.getName();
		this.uuid = uuid;
		animated = 0;
		picture = null;
		startAnimationHappened = false;
		layout = null;
		version = null;
	}
	
	/*
	 * Compares its own version to currently installed application
	 */
	public int compareVersion(Context c) {
    	// A peer whose version is unknown is treated as compatible.
    	if (version == null)
    		return 0;
    	return compareVersion(c, version);
    }
	
	/*
	 * Compares the version provided to currently installed application
	 */
	public static int compareVersion(Context c, String otherVersion) {
		// Versions are compared as floats, so "1.10" counts as lower than "1.9". Text that is not
		// a number throws NumberFormatException. The peer's check takes precedence over our own.
		float otherVerFloat = Float.parseFloat(otherVersion);
		float goodVer = Float.parseFloat(c.getString(R.string.minimum_protocol_version));
		float curVer = Float.parseFloat(c.getString(R.string.current_protocol_version));
		//0 equal or newer.
		int ret = 0;
		//other version lower version
		if (otherVerFloat < goodVer)
			ret = -1;
		//our version lower than minimum
		else if (curVer < goodVer)
			ret = 1;
		return ret;
	}
}
