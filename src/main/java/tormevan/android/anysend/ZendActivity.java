/*
 * Shows the peers found on the local network and lets the user send files to one, edit the local
 * profile, or mark a peer trusted through a long-press menu. onCreate stores the running instance
 * in a static field and picks up files handed over by a share intent. The first time through, it
 * creates the download and thumbnail folders and starts the two background services; the static
 * started flag keeps later recreations from repeating that. Tapping a peer stores its address,
 * port, name, uuid and version in static fields, then either sends the pending shared files at
 * once or opens a file chooser whose result reaches onActivityResult, and both paths end in
 * initiateSendFile. Incoming transfers come through displayPopUp, which keeps the socket and
 * service in popupInfos under the receiving id until acceptFile or rejectFile consumes the entry.
 */
package tormevan.android.anysend;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

import javax.jmdns.ServiceInfo;

import org.apache.http.conn.util.InetAddressUtils;

/*
 * Peers panel activity.
 * This activity is also responsible to store references of objects that are used at different places
 */

public class ZendActivity extends Activity {

	/*
	 * STATIC vars
	 */

	private final static int SELECT_FILE = 1264;
	/**
	 * Most recently created instance, set in onCreate; the static helpers reach the UI through it,
	 * and some of them check it for null in case no instance has been created yet.
	 */
	private static ZendActivity context;
	private static Intent zendService;
	private static Intent comService;
	/**
	 * Static, so it survives activity recreation within the process and the services and folders
	 * are set up only once; stopService sets it back to false so the next onCreate starts
	 * everything again.
	 */
	private static boolean started = false;
	/**
	 * Details of the tapped peer, written in the item click handler before initiateSendFile or the
	 * file chooser runs and read again when the send thread starts.
	 */
	private static String selectedHost;
	private static String selectedUUID;
	private static String selectedVersion;
	private static String selectedName;
	private static int selectedPort;
	/**
	 * Replaced as a whole by a share intent in onCreate or by updateFiles, and cleared after a
	 * send; while it is non-empty, a tap on a peer sends these files instead of opening the
	 * chooser.
	 */
	private static ArrayList<Uri> listSelectedUris = new ArrayList<Uri>();	//selected files when user uses share option
	private static FileSender fileSender;
	/**
	 * Static so the no-wifi banner is restored when the activity is recreated; isConnected reports
	 * its negation.
	 */
	private static boolean showWifiWarning = false;							//show "no wifi" message
	private static LinearLayout wifiWarning;
	public static boolean receiving = false;
	public static boolean sending = false;
	/**
	 * Read by updateAlone to choose the height of the list layout; changed through setAlone.
	 */
	public static boolean isAlone = false;
	private static ListView list;
	private final static int STOP_SERVICE_DIALOG = 99;
	/**
	 * Incremented once per popup shown and passed to PopupActivity as infoNumber; acceptFile and
	 * rejectFile look entries up by receiving id, not by this number.
	 */
	private static int currentMapIndex = 0;
	/**
	 * Pending incoming transfers keyed by receiving id; a second popup with the same id overwrites
	 * the first entry.
	 */
	private static HashMap<String,PopupInfo> popupInfos = new HashMap<String,PopupInfo>();
	public static int SERVICE_PORT = 12345;

	/*
	 * ACCESSORS
	 */

	public static ZendActivity getInstance() {
		return context;
	}

	/*
	 * CONTEXT MENU VARS
	 */

	private String selectedContextMenuUUID = null;
	/**
	 * Set in onCreateContextMenu for the row that was long-pressed and read in
	 * onContextItemSelected; both are null when that row has no uuid or no service info.
	 */
	private ServiceInfo selectedContextMenuSinfo = null;

	public final static String TAG = ZendActivity.class.getSimpleName();
	/**
	 * Set in onStart and cleared in onDestroy.
	 */
	private static boolean isActive = false;

	@Override
	protected void onDestroy() {
		isActive = false;
		super.onDestroy();
		Log.v("ONDESTROY","ONDESTROY");
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		Log.v("ONCREATE","ONCREATE");
		setContentView(R.layout.main);
		// Must be set before updateAdapter and updateAlone below, which reach this activity
		// through the static field.
		context = this;

		// Each creation resets the device-removal preferences.
		cleanPrefs();

		wifiWarning = (LinearLayout) findViewById(R.id.wifi_warning);
		if (showWifiWarning) {
			wifiWarning.setVisibility(View.VISIBLE);
		} else {
			wifiWarning.setVisibility(View.GONE);
		}

		//FILES SHARED FROM ANOTHER APP
		Intent intent = getIntent();
		if (intent != null) {
			if (intent.getAction() != null) {
				// Both single and multiple shares read EXTRA_STREAM as a list of uris; the list
				// replaces any earlier selection.
				if (intent.getAction().equalsIgnoreCase(Intent.ACTION_SEND) || intent.getAction().equalsIgnoreCase(Intent.ACTION_SEND_MULTIPLE)) {
					Log.v("ACTION",intent.getAction());
					Bundle extras = getIntent().getExtras();
					listSelectedUris = (ArrayList<Uri>)extras.get(Intent.EXTRA_STREAM);
					Log.v("SELECTED IMAGES",listSelectedUris.toString());
				}
			}
		}

		list = ((ListView)findViewById(R.id.listServices));
		Button giveAwayButton;
		Typeface birthdayFont = Typeface.createFromAsset(context.getAssets(), "fonts/birthday.ttf");
		Typeface mavenFont = Typeface.createFromAsset(context.getAssets(), "fonts/maven.ttf");

		TextView tv = (TextView) findViewById(R.id.no_wifi_text1);
		tv.setTypeface(birthdayFont);
		tv = (TextView) findViewById(R.id.no_wifi_text2);
		tv.setTypeface(birthdayFont);

		tv = (TextView) findViewById(R.id.so_lonely);
		tv.setTypeface(birthdayFont);
		tv = (TextView) findViewById(R.id.no_one_on_the_network);
		tv.setTypeface(mavenFont);

		giveAwayButton = (Button) findViewById(R.id.give_away_button);
		giveAwayButton.setTypeface(mavenFont);

		//screen orientation
		Display display = context.getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		int orientation = display.getRotation();
		LinearLayout ll = (LinearLayout)context.findViewById(R.id.aloneLayout);
		float scale = context.getResources().getDisplayMetrics().density;
		Button button = (Button)ll.findViewById(R.id.give_away_button);
		LinearLayout.LayoutParams p = (LinearLayout.LayoutParams)button.getLayoutParams();
		
		// tv now points at the no_one_on_the_network text, so these are that view's margins.
		LinearLayout.LayoutParams ptv = (LinearLayout.LayoutParams)tv.getLayoutParams();
		Log.v("AAABBB","width:"+width+" height:"+height+" orientation:"+orientation);
		// Portrait or square screens get the first background and larger margins; with density 2.0
		// the button gets 30*2=60 px above and 20 px below and the text 20 px above, while
		// landscape gives 20, 0 and 10 px.
		if (width <= height){
			ll.setBackgroundResource(R.drawable.lonely_background);
			p.topMargin = Math.round(30*scale);
			p.bottomMargin = Math.round(10*scale);
			ptv.topMargin = Math.round(10*scale);
		}else{
			ll.setBackgroundResource(R.drawable.lonely_background2);
			p.topMargin = Math.round(10*scale);
			ptv.topMargin = Math.round(5*scale);
			p.bottomMargin = Math.round(0*scale);
		}
		button.setLayoutParams(p);
		tv.setLayoutParams(ptv);

		giveAwayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ZendActivity.this, FriendActivity.class);
				startActivity(intent);
			}
		});

		// Selection mode is on when shared files are waiting; on the very first creation
		// fileSender is still null here because it is created in the start block below.
		ZendService.updateAdapter(ZendActivity.this, listSelectedUris.size() > 0, fileSender);

		//START APP
		if (!started) {
			Log.v("STARTING","STARTING");
			//CREATE ANYSEND FOLDER IF NOT EXIST
			File folder = new File(getString(R.string.download_folder));
			if (!folder.exists()) {
				folder.mkdirs();
			}
			//CREATE ANYSEND THUMBNAIL FOLDER IF NOT EXIST
			folder = new File(getString(R.string.thumbnail_folder));
			if (!folder.exists()) {
				folder.mkdirs();
			}

			fileSender = new FileSender();

			comService = new Intent(context.getApplicationContext(), CommunicationService.class);
			startService(comService);
			zendService = new Intent(context.getApplicationContext(), ZendService.class);
			startService(zendService);
			started = true;
		}

		// The adapter belongs to ZendService, so the list keeps its peers across activity
		// recreation.
		list.setAdapter(ZendService.getAdapter());
		registerForContextMenu(list);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.i(TAG,"position"+position);
				// The row for the local user opens the profile dialog instead of a send.
				boolean mySelf = ZendService.adapter.isLocalUser(position);
				if (!mySelf) {
					//SEND FILE
					ServiceInfo sinfo = (ServiceInfo) ZendService.adapter.getItem(position);
					Log.i(TAG, "sinfo"+sinfo);
					if (sinfo != null) {
						// Only the first address the service reports is used as the target host.
						selectedHost = sinfo.getInetAddresses()[0].getHostAddress();
						selectedName = sinfo.getName(); 
						selectedPort = sinfo.getPort();
						selectedUUID = ZendService.adapter.getUUID(position);
						selectedVersion = ZendService.adapter.getVersion(position);

						// Pending shared files are sent at once and then cleared, so the next tap
						// opens the chooser; setSelection(0) scrolls the list back to the top.
						if (listSelectedUris.size() > 0) {
							initiateSendFile(listSelectedUris);

							list.setSelection(0);

							listSelectedUris.clear();
						} else {
							Intent intent = new Intent();
							intent.setType("*/*");
							intent.setAction(Intent.ACTION_GET_CONTENT);
							// The chosen file comes back to onActivityResult under the SELECT_FILE
							// request code.
							startActivityForResult(Intent.createChooser(intent, getString(R.string.selection_name)), SELECT_FILE);
						}
					}
				} else {
					//CUSTOMIZE LOCAL PROFILE
					CharSequence[] items = {"Change Username", "Change Profile Picture"};
					
					AlertDialog.Builder builder = new AlertDialog.Builder(ZendActivity.context);
					builder.setTitle("Customize My Profile"); //TODO use xml
					
					builder.setItems(items, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int pos) {
					    	// Index 0 is the username entry; any other index opens the picture
					    	// choice.
					    	if (pos == 0)
					    		changeName();
					    	else
					    		changePicture();
					    }
					});
					
					AlertDialog dialog = builder.create();
					dialog.show();
					
				}
			}
		});

		updateAlone();
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle paramBundle) {
	  Dialog dialog;
	  
	  if (id == STOP_SERVICE_DIALOG) {
		  dialog = new ProgressDialog(this);
		  dialog.setTitle("");
		  ((ProgressDialog)dialog).setMessage(context.getString(R.string.stop_service_message));
		  ((ProgressDialog)dialog).setIndeterminate(true);
		  dialog.setCancelable(false);
	  } else {
		String param1 = paramBundle.getString("param1");
		String param2 = paramBundle.getString("param2");
		String param3 = paramBundle.getString("param3");
		
		dialog = new CustomDialog(this, R.style.Theme_Toto, id, param1, param2, param3);
	  }

	  return dialog;
	}

	/**
	 * Hands the chosen index (0 for Album, 1 for Photo) to ProfilePictureManager with
	 * TabZendActivity.activity as the host, not this activity.
	 */
	private void changePicture() {
		CharSequence[] items = {"Album", "Photo"};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Set a profile picture"); //TODO use xml
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int pos) {
		    	ProfilePictureManager.selectAction(TabZendActivity.activity, pos);
		    }
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * The field is prefilled with the stored name; OK commits whatever text is there, even empty,
	 * to pref_user_name and updates the local row of the adapter, while Cancel does nothing.
	 */
	private void changeName() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final SharedPreferences.Editor editor = prefs.edit();
		
		LayoutInflater initDialogLayout = LayoutInflater.from(this);
		final View textEntryView = initDialogLayout.inflate(R.layout.input_dialog, null);
		final EditText input = (EditText) textEntryView.findViewById(R.id.input_text);
		input.setText(prefs.getString("pref_user_name", ""));
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle("Your user name :");
		adb.setView(textEntryView);
		adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					editor.putString("pref_user_name", input.getText().toString());
					editor.commit();
					ZendService.adapter.updateLocalName(input.getText().toString(), "");
				}
		});
		
		adb.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		adb.create().show();
	}

	/**
	 * The entry is found by receivingID alone; the socket is handed to the service for reception,
	 * the entry is removed so it cannot be accepted twice, and the tab switches to downloads.
	 */
	public synchronized void acceptFile(int infoNumber, String receivingID) {
		PopupInfo info = popupInfos.get(receivingID);

		info.service.initiateFileReception(info.socket, info.uuid, receivingID);
		popupInfos.remove(receivingID);
		TabZendActivity.switchToDownload();
	}

	/**
	 * Same as above but for a transfer never stored in popupInfos, so there is nothing to remove.
	 */
	public void acceptFile(CommunicationService service, Socket socket, String uuid, String receivingID) {
		service.initiateFileReception(socket, uuid, receivingID);
		TabZendActivity.switchToDownload();
	}

	/**
	 * Answers the peer with "rejected", the same code showSendingError recognises, hides the
	 * download row and drops the entry.
	 */
	public synchronized void rejectFile(int infoNumber, String receivingID) {
		PopupInfo info = popupInfos.get(receivingID);

		CommunicationService.errorResponse(info.socket, "rejected");
		DownloadsActivity.hideFileReceiving(receivingID, "You rejected the transfer");
		popupInfos.remove(receivingID);

		Log.v("ZEND", "REJECT_FILE");
	}

	/**
	 * Shows a stored popup again without vibrating; an unknown id does nothing.
	 */
	public static void displayPopUp(String uid) {
		PopupInfo info = popupInfos.get(uid);

		if (info != null) {
			displayPopUp(info.service, info.socket, info.sender, info.uuid, false, info.id);
		}
	}
	
	/**
	 * The Handler is created on the calling thread, so that thread needs a looper; after 100 ms
	 * the entry is stored and PopupActivity is started. Nothing happens while no instance exists,
	 * and the phone vibrates for 1000 ms only when add is true.
	 */
	public static synchronized void displayPopUp(final CommunicationService service, final Socket s, final String sender,final String uuid, final boolean add, final String receivingID) {
		if (context != null) {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					PopupInfo info = new PopupInfo();
					info.service = service;
					info.socket = s;
					info.sender = sender;
					info.uuid = uuid;
					info.id = receivingID;
					popupInfos.put(receivingID, info);
					Intent intent = new Intent(context, PopupActivity.class);
					intent.putExtra("sender", sender);
					intent.putExtra("infoNumber", currentMapIndex);
					intent.putExtra("uuid", uuid);
					intent.putExtra("receiving_id", receivingID);
					context.startActivity(intent);
					currentMapIndex++;

					if (add) {
						Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
						v.vibrate(1000);
					}
				}
			}, 100);
		}
	}

	public static String getLocalIpAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						String ipv4 = inetAddress.getHostAddress();
						if (InetAddressUtils.isIPv4Address(ipv4)) {
							return ipv4;
						}
					}
				}
			}
		} catch (SocketException ex) {
			ex.printStackTrace();
		}

		return null;
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful SELECT_FILE result with data is handled; a result without a uri shows
		// a toast and sends nothing.
		if (resultCode == RESULT_OK) {
			Log.v("SENDING","RESULT OK");
			if (requestCode == SELECT_FILE && data != null) {
				Uri imageUri = data.getData();
				if (imageUri != null) {
					ArrayList<Uri> arraylist = new ArrayList<Uri>();
					arraylist.add(imageUri);
					initiateSendFile(arraylist);
					list.setSelection(0);
				} else {
					Toast.makeText(context, "This file is not accessible", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Each uri is turned into a path, first through the media column and else from the uri itself.
	 * Only files that exist and lie outside this app's data directory are kept. When none remain
	 * nothing is sent; otherwise FileSender runs on a new thread with the selected peer.
	 */
	private void initiateSendFile(final ArrayList<Uri> listSelectedUris) {
		final ArrayList<File> fileArray = new ArrayList<File>();
		String path;
		for (int i = 0; i < listSelectedUris.size(); i++) {
			path = getPath(listSelectedUris.get(i));
			
			// fall back to the raw uri path when the content resolver gives none
			if (path == null){
				path = listSelectedUris.get(i).getPath();
			}
			File file = new File(path);
			if (file.exists() && !isInPrivateDataDir(file)) {
				fileArray.add(file);
			}
		}
		if (!fileArray.isEmpty()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					fileSender.sendFile(ZendActivity.this, selectedName, selectedHost, selectedPort, fileArray, selectedVersion);
				}
			}).start();
		}
	}

	/**
	 * Canonical paths resolve links and ".." first; matching the directory itself or the directory
	 * plus a separator keeps a sibling such as dataDir2 from counting as inside. If a path cannot
	 * be resolved the file is treated as inside and skipped.
	 */
	private boolean isInPrivateDataDir(File file) {
		try {
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.equals(dataDir) || filePath.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			return true;
		}
	}

	/**
	 * Reads the media DATA column for the uri; returns null when the query gives no cursor, the
	 * column is absent or the query throws. The cursor comes from managedQuery, so the activity
	 * manages it.
	 */
	private String getPath(Uri uri) {
		String[] projection = { MediaStore.MediaColumns.DATA };
		try {
			Cursor cursor = managedQuery(uri, projection, null, null, null);
			if (cursor != null) {
				int column_index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
				if (column_index == -1) {
					return null;
				}
				cursor.moveToFirst();
				return cursor.getString(column_index);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}


	/**
	 * Everything displayPopUp needs to show a popup again and acceptFile or rejectFile need to
	 * answer the peer.
	 */
	private static class PopupInfo {
		public CommunicationService service;
		public Socket socket;
		public String sender;
		public String uuid;
		public String id;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
		isActive = true;
	}

	/**
	 * Clears the record of removed devices.
	 */
	private void cleanPrefs() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("is_some_devices_remove", false);
		editor.putString("removed_devices", "");
		editor.commit();
	}

	/**
	 * The progress dialog is posted to the UI thread first; the services are stopped on a worker
	 * thread, started is reset so the next onCreate restarts them, and close then finishes the
	 * activity.
	 */
	public void stopService() {
		cleanPrefs();

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showDialog(STOP_SERVICE_DIALOG, null) ;
			}
		});

		new Thread(new Runnable() {
			@Override
			public void run() {
				ZendService.stopService(true, true);
				stopService(zendService);
				stopService(comService);
				started = false;
				close();
			}
		}).start();
	}

	/**
	 * Posted to the UI thread because it is called from the worker thread in stopService.
	 */
	private void close() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (context != null) {
					context.finish();
				}
			}
		});
	}

	/**
	 * Changes views directly, so it must run on the UI thread. Losing the network shows the banner
	 * and clears the peer list; regaining it hides the banner and restarts discovery.
	 */
	public void notifyNetworkChange(boolean connected) {
		if (!connected) {
			showWifiWarning = true;
			wifiWarning.setVisibility(View.VISIBLE);
			ZendService.clear();
		} else {
			wifiWarning.setVisibility(View.GONE);
			ZendService.restart(true);
			showWifiWarning = false;
		}
	}

	/** Create a notification */
	private void sendFilePendingNotification() {
		// Tapping the notification opens TabZendActivity and then clears it; sound and vibration
		// are added only when their preferences are on, and both default to off.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int icon = R.drawable.icon;
		CharSequence tickerText = null;
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, tickerText, when);

		Context context = getApplicationContext();
		CharSequence contentTitle = "File transfer pending...";
		CharSequence contentText = "";
		Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
		notificationIntent.setClass(context, TabZendActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

		notification.flags = Notification.FLAG_AUTO_CANCEL;

		if (prefs.getBoolean("pref_notification_sound", false)) {
			notification.defaults |= Notification.DEFAULT_SOUND;
		}

		if (prefs.getBoolean("pref_notification_vibrate", false)) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}

		NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
		// The fixed id means a later notification replaces an earlier one.
		mNotificationManager.notify(123478, notification);
	}

	/**
	 * Rows without a uuid or service info get an empty menu; otherwise only trust or untrust is
	 * offered, depending on what the database holds for that uuid.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		String uuid = ZendService.adapter.getUUID(info.position);
		selectedContextMenuSinfo = (ServiceInfo) ZendService.adapter.getItem(info.position);
		inflater.inflate(R.menu.menu_users, menu);

		if ((uuid == null) || (selectedContextMenuSinfo == null)) {
			selectedContextMenuUUID = null;
			menu.clear();
		} else {
			selectedContextMenuUUID = uuid;
			boolean trusted = ZendDatabase.getInstance(this).isTrusted(uuid);
			if (trusted) {
				menu.removeItem(R.id.trust);
			} else {
				menu.removeItem(R.id.untrust);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean ret = true;
		if ((selectedContextMenuSinfo == null) || (selectedContextMenuUUID == null)) {
			Toast.makeText(context, "Impossible to add the user to the trusted list", Toast.LENGTH_SHORT).show();
			ret = false;
		} else {
			String name = selectedContextMenuSinfo.getName();
			// The stored user is read before insertUser so the name check compares against the
			// value held before this change.
			User user = ZendDatabase.getInstance(this).getUser(selectedContextMenuUUID);
			switch (item.getItemId()) {
			case R.id.trust:
				// The trust flag is stored through insertUser, which creates a user never stored.
				// A stored name is refreshed only when it differs, ignoring case.
				ZendDatabase.getInstance(this).insertUser(selectedContextMenuUUID, name, name, true);
				if (user != null && !name.equalsIgnoreCase(user.name)) {
					ZendDatabase.getInstance(this).updateUser(name, selectedContextMenuUUID);
				}
			    Toast.makeText(context, "This user is now in your trusted list", Toast.LENGTH_SHORT).show();
			    break;
	
			case R.id.untrust: 
				ZendDatabase.getInstance(this).insertUser(selectedContextMenuUUID, name, name, false);
				if (user != null && !name.equalsIgnoreCase(user.name)) {
					ZendDatabase.getInstance(this).updateUser(name, selectedContextMenuUUID);
				}
				Toast.makeText(context, "This has been removed from your trusted list", Toast.LENGTH_SHORT).show();
				break;
	
			default: ret = super.onContextItemSelected(item);
			}
		}
	    return ret;
	}

	/**
	 * Also sets the static flag, so isConnected returns false and a recreated activity shows the
	 * banner again.
	 */
	public void showWifiWarning() {
		wifiWarning.setVisibility(View.VISIBLE);
		showWifiWarning = true;
	}

	/**
	 * Replaces the pending list and puts the adapter into selection mode when it is non-empty.
	 */
	public void updateFiles(ArrayList<Uri> listSelectedUris) {
		ZendActivity.listSelectedUris = listSelectedUris;
		ZendService.adapter.setSelectedMode(listSelectedUris.size() > 0);
	}

	/**
	 * Both helpers need an existing instance, since they go through the static context.
	 */
	public static void hideListView() {
		context.findViewById(R.id.listServices).setVisibility(View.INVISIBLE);
	}

	public static void showListView() {
		context.findViewById(R.id.listServices).setVisibility(View.VISIBLE);
	}

	/**
	 * STOP_SERVICE_DIALOG is ignored here; it is only shown from stopService. The bundle keys must
	 * match those read in onCreateDialog, which builds the dialog anew for each call.
	 */
	public static void showDialog(final int type, String param1, String param2, String param3) {
		if (type != STOP_SERVICE_DIALOG) {
			final Bundle b = new Bundle();
			b.putString("param1", param1);
			b.putString("param2", param2);
			b.putString("param3", param3);
		
			// Posted to the UI thread so callers on any thread can use it; removeDialog makes
			// onCreateDialog run again with the new bundle.
			context.runOnUiThread(new Runnable() {
			    @Override
			    public void run() {
			    	context.removeDialog(type);
			    	context.showDialog(type, b);
			    }
			});
		}
	}

	/**
	 * Maps peer error codes to messages. Unknown codes are ignored. "outdated" also opens the
	 * TOO_OLD dialog with param.
	 */
	public static void showSendingError(String sendingID, String error, String param) {
		Log.i(TAG, "error:"+error);
		if (error.equals("cancelled")) {
			ZendService.hideFileSending(sendingID, "The receiver cancelled the download");
		} else if (error.equals("rejected")) {
			ZendService.hideFileSending(sendingID, "Does not want the file at the moment");
		} else if (error.equals("no space")) {
			ZendService.hideFileSending(sendingID, "The receiver doesn't have enough free space");
		} else if (error.equals("version-")) {
			ZendService.hideFileSending(sendingID, "Receiver version of AnySend is too old.");
		} else if (error.equals("outdated")) {
			ZendService.hideFileSending(sendingID, "Your version of AnySend is too old");
			// The TOO_OLD dialog receives param as param1 and "sender" as param2.
			showDialog(CustomDialog.TOO_OLD, param, "sender", null);
		}
	}

	/**
	 * When alone, the list layout is 90 dp tall, so with density 1.5 it is 135 px; otherwise it
	 * fills its parent.
	 */
	public static void updateAlone() {
		if (context != null) {
			LinearLayout ll = (LinearLayout)context.findViewById(R.id.listLayout);
			LinearLayout.LayoutParams p = (LinearLayout.LayoutParams)ll.getLayoutParams();  
			float scale = context.getResources().getDisplayMetrics().density;
			if (isAlone) { 
				p.height = Math.round(90*scale);
			} else  {
				p.height = ViewGroup.LayoutParams.FILL_PARENT;
			}		
			ll.setLayoutParams(p);
		}
	}
	
	/**
	 * Records the flag and resizes the list layout at once.
	 */
	public static void setAlone(boolean alone) {
		isAlone = alone;
		Log.v("SETALONE", "-> "+isAlone);
		updateAlone();
	}

	/**
	 * Reflects the last network notice or banner shown, not a live check of the connection.
	 */
	public static boolean isConnected() {
		return !showWifiWarning;
	}
}
