/*
 * Runs the background service that advertises this device over multicast DNS with JmDNS and
 * discovers peers of the same service type, feeding them into a static DevicesAdapter. When an
 * activity exists, onCreate takes Wi-Fi and wake locks, starts setUp on a worker thread if Wi-Fi
 * is connected, and puts the service in the foreground. Each resolved peer is added to the adapter
 * and then asked over TCP for a zero-terminated JSON header followed by picture bytes, which are
 * cached and shown on the UI thread. Static transfer counters pick the notification icon, and
 * restart and stopService tear down or rebuild JmDNS through the static context.
 */
package tormevan.android.anysend;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ListAdapter;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import org.apache.http.conn.util.InetAddressUtils;
import org.json.JSONObject;

public class ZendService extends Service {
	
	/**
	 * Runs every two seconds while names wait in toResove, retrying each one. It holds the service
	 * monitor so that serviceAdded and serviceResolved cannot change the list mid-loop.
	 */
	class RefreshResolutionTask extends TimerTask {
		public void run() {
			Log.v("RESOLUTIONTASK", "TASK");
			synchronized(ZendService.this) {
				for (int i = 0; i < toResove.size(); i++) {
					Log.v("URESOLVE", "AGAIN " + toResove.elementAt(i));
					resolvePort(toResove.elementAt(i));
				}
			}
		}
	}

	private static final int NOTIFICATION_NUMBER = 15463;
	private static final String NOTIFICATION_TITLE = "Any Send";
	private static final String NOTIFICATION_MESSAGE = "Easy file sharing";
	public static DevicesAdapter adapter;

	private static Thread bonjourThread = null;
	private static WifiManager.MulticastLock lock = null;
	private PowerManager.WakeLock wakeLock;
	private WifiManager.WifiLock wifiLock;

	Timer resolutionTimer;

	private static SharedPreferences pref = null;
	private static String DEVICE_NAME = Build.MODEL;
	private static String type = "_zend._tcp.local.";
    
	private static JmDNS jmdns = null;
	private ServiceInfo serviceInfo;
	private static ServiceListener listener = null;
	private static boolean isRunning = false;
	private static boolean isStarted = false;

	private static ZendService context;

	/**
	 * Holds names that were added but not yet resolved; the listener and stopService change it
	 * only while holding the service monitor.
	 */
	private static Vector<String> toResove = new Vector<String>();

	public static final String TAG = ZendService.class.getSimpleName();

	/**
	 * Does the lookup on its own thread so the caller is not held up, and discards the returned
	 * info.
	 */
	private class resolveThread extends Thread
	{
		private String name;
		public resolveThread(ServiceEvent e) {
			name = e.getName();
		}

		public resolveThread(String s) {
			name = s;
		}

		public void run() {
			jmdns.getServiceInfo(type, name);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    // With START_NOT_STICKY, the system does not recreate the service after killing it unless
	    // start commands are pending.
	    return Service.START_NOT_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// setUp and the Wi-Fi warning both post to the activity's UI thread, so without an
		// activity nothing is set up: the locks stay null and context is not updated.
		if ( ZendActivity.getInstance() != null ) {
			nbTransfer = 0;
			nbOpen = 0;
			isStarted = true;
			context = this;
			pref = PreferenceManager.getDefaultSharedPreferences(this);
			DEVICE_NAME = pref.getString("pref_user_name", "Android Device");
			// These keep Wi-Fi and the CPU running with the screen off, and onDestroy releases
			// them.
			wifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "MyWifiLock");
			wifiLock.acquire();
	
			PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"My Lock");
			wakeLock.acquire();
	
			Log.v("ZEND","ZEND SERVICE STARTING"); 
			ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo.State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
			// Without a connected Wi-Fi link no JmDNS is created, but the idle notification is
			// still posted below.
			if (wifi == NetworkInfo.State.CONNECTED) {
				// start jmdns thread
				bonjourThread = new Thread() {
					public void run() {
						setUp();
					}
				};
				bonjourThread.start();
	
			}
			else {//show warning
				ZendActivity.getInstance().showWifiWarning();
			}
			sendNotification(0);
		}
	}

	/**
	 * This array is indexed by sendNotification's state: 0 idle, 1 transferring, 2 received, 3
	 * error. Any other value throws ArrayIndexOutOfBoundsException.
	 */
	private static int[] anysend_icons = { 
		R.drawable.anysend_normal,
		R.drawable.anysend_transfer,
		R.drawable.anysend_received,
		R.drawable.anysend_error
	};

	/**
	 * nbTransfer counts running transfers and nbOpen counts open connections. Apart from the reset
	 * in onCreate, they change only inside the synchronized static methods below.
	 */
	private static int nbTransfer = 0;
	private static int nbOpen = 0;
	/**
	 * Does nothing before onCreate has set context. Each call builds the ongoing notification with
	 * the chosen icon and passes it to startForeground under the same id, which replaces the one
	 * shown; tapping it opens TabZendActivity.
	 */
	public static void sendNotification(int state) {
		if ( context != null ) {
			int icon = anysend_icons[state];        // icon from resources
			CharSequence tickerText = null;              // ticker-text
			long when = System.currentTimeMillis();         // notification time
			Notification notification = new Notification(icon, tickerText, when);
			CharSequence contentTitle = NOTIFICATION_TITLE;
			CharSequence contentText = NOTIFICATION_MESSAGE;
			Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
			notificationIntent.setClass(context, TabZendActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			notification.flags |= Notification.FLAG_NO_CLEAR;
			notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
			context.startForeground(NOTIFICATION_NUMBER, notification);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// the locks only exist if onCreate found a running activity
		if (wifiLock != null)
			wifiLock.release();
		if (wakeLock != null)
			wakeLock.release();
	}

	public static void requestDeviceInfo(String name)
	{
		//resolve port
		Log.i(TAG, "resovle " + name + "again ");
		// Requires context from onCreate; a call before that throws NullPointerException.
		context.resolvePort(name);
	}

	private void resolvePort(String name)
	{
		new resolveThread(name).start();
	}

	/**
	 * Copies up to size picture bytes from the socket into a cache file named after networkName's
	 * hash, then closes the socket, decodes the file and updates the adapter on the UI thread.
	 * When size is 0, no file is written and any existing file of that name is decoded. Every
	 * exception is printed and dropped.
	 */
	public static void readMetaData(Socket socket, String networkName, String displayName, String receivedUUID, int size, String version) 
	{
		try 
		{
			InputStream is = socket.getInputStream();
			//compute name
			String filename = String.valueOf(networkName.hashCode()) + ".jpg";
			if ( size > 0 )
			{
				byte[] aByte = new byte[1024];
				int left = size;
				int bytesRead;
				int total = 0;
				FileOutputStream fos = new FileOutputStream(context.getCacheDir() + "/" + filename);
				BufferedOutputStream bos = new BufferedOutputStream(fos);
				// The read size is capped at the bytes still expected, so no data past the picture
				// is consumed. For size 2500, full reads take 1024, 1024 and then 452.
				int toRead = Math.min(left, 1024);
				do
				{
					bytesRead = is.read(aByte, 0, toRead);
					if (bytesRead == -1)
						break;
					total += bytesRead;
					left = size - total;
					toRead = Math.min(left, 1024);
					bos.write(aByte, 0, bytesRead);
				}
				while(left != 0);
				bos.flush();
				bos.close();
			}
			is.close();
			socket.close();
			//create bitmap
			//display picture
			String path = context.getCacheDir() + "/" + filename;
			BitmapFactory.Options  opts= new BitmapFactory.Options();
			// This first decode only fills opts with the image bounds and returns no pixels.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path,opts);     
			final Bitmap bm = BitmapFactory.decodeFile(path); 
			Log.v("RECEIVEDDATA", "RECEIVED FILE " + path);
			ZendActivity.getInstance().runOnUiThread(new Runnable() {
				public void run(){
					adapter.updateDevice(bm, networkName, displayName, version);
					adapter.notifyDataSetChanged();
				}
			});
		}
		catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Works on a new thread because serviceResolved calls it from the UI thread. It connects to
	 * the first resolved address with a 5000 ms timeout, writes the JSON request and a zero byte,
	 * and reads a zero-terminated JSON reply. It then hands the same socket to readMetaData to
	 * read photo_size bytes of picture.
	 */
	public static void sendMetaDataRequest(ServiceInfo info)
	{
		final String my_uuid = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_uuid", "");
		new Thread(new Runnable() {
			public void run() {
				try {
					InetAddress address = info.getInetAddresses()[0];
					String host = info.getInetAddresses()[0].getHostAddress();
					int port = info.getPort();
					JSONObject jsonHeader = new JSONObject();
					jsonHeader.put("type", "metadata-request");
					jsonHeader.put("device",context.getString(R.string.device_type));
					jsonHeader.put("version",context.getString(R.string.current_protocol_version));
					jsonHeader.put("uuid",my_uuid);
					Socket socket = new Socket();
					socket.connect(new InetSocketAddress(address, port), 5000);
					Log.v("HOSTPORT", host + " " + port);
					BufferedOutputStream outputStream = new BufferedOutputStream(socket.getOutputStream());
					byte[] jsonBytes = jsonHeader.toString().getBytes();
					outputStream.write(jsonBytes, 0, jsonBytes.length);
					outputStream.write(0);
					outputStream.flush();
					//receive server response
					byte[] aByte = new byte[2000];
					InputStream is = socket.getInputStream();

					// Reads one byte at a time until a zero byte or end of stream (-1); a header
					// that reaches 2000 bytes throws instead of overflowing the buffer.
					int pos = 0;
					int code = is.read();
					aByte[pos++] = (byte) code;
					while (code > 0)
					{
						if (pos >= aByte.length)
							throw new IOException("metadata header too long");
						code = is.read();
						aByte[pos++] = (byte) code; 
					}

					String tmp = new String(aByte);
					// The buffer starts zero-filled, so indexOf(0) finds the terminator or the
					// first unused slot.
					String str  = tmp.substring(0, tmp.indexOf(0));
					Log.v("RECEIVED","JSON :" + pos + " " + str);
					JSONObject jsonObj = new JSONObject(str);
					int size = jsonObj.getInt("photo_size");
					String networkName = info.getName();
					String receivedUUID = null;
					String displayName = networkName;
					// uuid and name are optional: if uuid is missing, both keep their defaults; if
					// uuid is present but name is missing, displayName stays networkName and
					// updateUUID is skipped.
					try {
						receivedUUID = jsonObj.getString("uuid");
						displayName = jsonObj.getString("name");
						if ( receivedUUID != null ) {
							updateUUID(receivedUUID, networkName, displayName);
						}
					}
					catch (Exception e1) {
						Log.v("ERROR", "NO UID received for " + networkName);
					}

					String version = null;
					try {
						version = jsonObj.getString("version");
					}
					catch (Exception e1) {
						e1.printStackTrace();
					}
					readMetaData(socket, networkName, displayName, receivedUUID, size, version);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	private int min(int first, int second) {
		return (first < second) ? first : second;
	}

	/**
	 * Returns the first non-loopback IPv4 address over all interfaces, or null when none exists or
	 * enumeration fails.
	 */
	private InetAddress getLocalAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						String ipv4 = inetAddress.getHostAddress();
						if (InetAddressUtils.isIPv4Address(ipv4)) {
							return inetAddress;
						}
					}
				}
			}
		} catch (SocketException ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Adds the local device to the adapter and takes the multicast lock, which Android needs
	 * before Wi-Fi delivers multicast packets. It then creates JmDNS, sets the flags, attaches the
	 * listener and finally advertises this device on ZendActivity.SERVICE_PORT.
	 */
	private void setUp() {	

		ZendActivity.getInstance().runOnUiThread(new Runnable() {
			public void run(){
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ZendService.this);
				String name = pref.getString("pref_user_name", Build.MODEL);
				ServiceInfo info = ServiceInfo.create("", name, -1, ""); 
				adapter.localName = name;
				adapter.addDevice(info);
			}
		});

		lock = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).createMulticastLock("mylockthereturn");
		// With reference counting, each acquire needs its own release, so the release in
		// stopService must pair with this acquire before restart calls setUp again.
		lock.setReferenceCounted(true);
		lock.acquire();
		Log.v("LOCK", "LOCK AQUIRED " + lock.toString());


		try {	

			// create a JmDNS instance
			jmdns = JmDNS.create(getLocalAddress());
			isRunning = true;
			isStarted = true;
			// Add a service listener
			jmdns.addServiceListener(type, listener = new ServiceListener() {

				@Override
				public void serviceResolved(final ServiceEvent ev) {
					Log.v(TAG, "RESOLVED " + ev.getName() + "---" + Arrays.toString(ev.getInfo().getInet4Addresses()));

					synchronized(ZendService.this)
					{
						// removeElement drops only the first match, so a name added twice stays
						// queued once.
						toResove.removeElement(ev.getName());
						if ( toResove.isEmpty() && resolutionTimer != null )
						{
							resolutionTimer.cancel();
							// a cancelled timer cannot be rescheduled, recreate it on the next add
							resolutionTimer = null;
						}
					}

					ZendActivity.getInstance().runOnUiThread(new Runnable() {
						public void run(){
							InetAddress [] adresses = ev.getInfo().getInetAddresses();
							// Only services with at least one address are added and queried,
							// because sendMetaDataRequest connects to index 0.
							if ( adresses.length > 0 ) {
								adapter.addDevice(ev.getInfo());
								sendMetaDataRequest(ev.getInfo());
							}
							Log.i(TAG, "devices " + ev.getInfo().getPort());
						}
					});
				}

				@Override
				public void serviceRemoved(final ServiceEvent ev) {
					ZendActivity.getInstance().runOnUiThread(new Runnable() {
						public void run(){
							adapter.removeDevice(ev.getInfo());
							adapter.notifyDataSetChanged();
							Log.v("REMOVED", "REMOVED " + ev.getName());
						}
					});
				}

				@Override
				public void serviceAdded(ServiceEvent event) {

					Log.v(TAG, "ADDED " + event.getName() + " --- " + event.getInfo().getPort());
					// Resolution is requested here, by the timer's retries and by the
					// resolveThread below; serviceResolved ends the retries.
					jmdns.requestServiceInfo(event.getType(), event.getInfo().getName());


					synchronized(ZendService.this)
					{
						toResove.addElement(event.getName());	
						// The timer is created when the first name is queued and first fires 2000
						// ms later.
						if (resolutionTimer == null)
						{
							resolutionTimer = new Timer();
							resolutionTimer.schedule(new RefreshResolutionTask(), 2000, 2000);
						}
					}

					new resolveThread(event).start();
				}
			});

			serviceInfo = ServiceInfo.create(type, DEVICE_NAME, ZendActivity.SERVICE_PORT, "Android Zend Application");
			jmdns.registerService(serviceInfo);
		}catch (IOException e) {
			e.printStackTrace();
			// stopService releases the lock only for a running discovery.
			if (!isRunning)
				lock.release();
		}
	}

	/**
	 * Does nothing unless isStarted. If discovery is running, it stops it without leaving the
	 * foreground and sets it up again; otherwise it only runs setUp. Both branches reread the
	 * device name on a worker thread.
	 */
	public static void restart(boolean stop) {
		Log.v("RESTARTSERVICE", "ZEND SERVICE RESTART"); 
		if (isStarted)
		{
			if (isRunning)
			{
				Log.v("isrunning", "isrunning"); 
				new Thread(new Runnable() {
					public void run() {
						DEVICE_NAME = pref.getString("pref_user_name", "Android Device");
						// The service stays in the foreground while discovery restarts.
						stopService(false, true);
						context.setUp();
					}
				}).start();
			}
			else {
				new Thread(new Runnable() {
					public void run() {
						DEVICE_NAME = pref.getString("pref_user_name", "Android Device");
						context.setUp();
					}
				}).start();
			}
		}
	}

	public static void stopService(boolean stopForeground, boolean clearAdapter) {
		// The flag is captured before it is cleared, because only a discovery that got past JmDNS
		// creation holds a lock acquire to release.
		boolean wasRunning = isRunning;
		Log.v("ZEND"," ZEND SERVICE STOP");

		if ( jmdns != null)
		{
			isRunning = false;
			isStarted = false;

			if ( listener != null )
			{
				jmdns.removeServiceListener(type, listener);
				listener = null;
			}
			//send signal for unregistered !!!
			jmdns.unregisterAllServices();
			try {
				jmdns.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			jmdns = null;
			// Names still waiting belonged to this JmDNS, so their retries stop with it.
			synchronized(context) {
				toResove.clear();
				if (context.resolutionTimer != null) {
					context.resolutionTimer.cancel();
					context.resolutionTimer = null;
				}
			}
		}
		// The list changes on the UI thread, since restart and quit stop from worker threads.
		if (clearAdapter)
			ZendActivity.getInstance().runOnUiThread(new Runnable() {
				public void run() {
					clear();
				}
			});
		//release lock
		if (wasRunning)
		{
			lock.release();
			Log.v("LOCK", "LOCK RELEASED " + lock.toString());
			if (stopForeground)
				context.stopForeground(true);
		}
	}

    /**
     * Only the first of concurrent transfers switches to the transferring icon.
     */
    public synchronized static void startTransfer()
	{
    	nbOpen++;
    	if (nbTransfer++ == 0)
    		sendNotification(1);
	}

    /**
     * Returns to the idle icon when the last open connection closes and the caller passes true.
     */
    public synchronized static void closeTransfer(boolean isRunning)
	{
		if (--nbOpen == 0 && isRunning)
			sendNotification(0);	
	}
    
	/**
	 * The received or error icon appears only when the last running transfer ends: after two
	 * starts, one clean stop changes nothing, and an error on the second shows the error icon.
	 */
	public synchronized static void stopTransfer(boolean error)
	{
		if (--nbTransfer == 0)
		{
			if (error)
				sendNotification(3);
			else
				sendNotification(2);
		}
	}

	/**
	 * Returns to the idle icon only when no transfer and no connection remains.
	 */
	public synchronized static void resetIcon()
	{
		if (nbTransfer == 0 && nbOpen == 0)
			sendNotification(0);
	}

	public static ListAdapter getAdapter() {
		return adapter;
	}

	/**
	 * The adapter is created once and later rebound to the new activity, so discovered devices
	 * survive the activity being recreated.
	 */
	public static void updateAdapter(ZendActivity zendActivity, boolean sendSelected, FileSender fileSender) {
		if (adapter == null)
			adapter = new DevicesAdapter(zendActivity, sendSelected, fileSender);
		else
			adapter.updateContent(zendActivity, sendSelected, fileSender);
	}

	public static String showFileSending(String name, int TransferID) {
		return adapter.createProgress(name, TransferID);
	}

	public static void hideFileSending(String uid, String message) {
		adapter.finishProgress(uid, message);		
	}

	public static void setSendingProgress(String uid, int percent) {
		adapter.updateProgress(uid, percent);	
	}
	
	public static void adapterDefineSocket(String sendingID, Socket socket) {
		adapter.defineProgressSocket(sendingID, socket);
	}
	
	public static Bitmap getUserPicture(String username) {
		return adapter.getPicture(username);
	}

	public static void updateUUID(String uuid, String networkName, String displayName) {
		adapter.updateUUID(uuid, networkName, displayName);
	}

	public static void clear() {
		// Does nothing before updateAdapter has created the adapter.
		if (adapter != null) {
			adapter.clear();
			adapter.notifyDataSetChanged();
		}
	}

	public static Context getInstance() {
		return ZendService.context;
	}
}
