/*
 * Hosts a two-tab screen: a devices tab running ZendActivity with the files shared in, and a
 * downloads tab running DownloadsActivity. Two custom buttons switch the tabs because the stock
 * indicators are hidden. onCreate and onNewIntent both pass the launching intent through
 * loadFilesFromIntent, which builds a static URI list and, for a new intent, schedules a notice
 * fetch keyed by the stored UUID. A received notice's icon is saved as PNG, written into a .url
 * shortcut in the download folder, then acknowledged by a POST. A background thread makes 100x100
 * thumbnails for changed images under the download folder.
 */
package tormevan.android.anysend;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.Random;
import java.util.UUID;

import org.json.JSONObject;

public class TabZendActivity extends TabActivity {

	/**
	 * Set in onCreate to the latest instance. switchToDownload reaches the tab host through it, so
	 * it is null until the first onCreate has run.
	 */
	public static TabZendActivity activity;
	
	/**
	 * Tab index, 0 for devices and 1 for downloads. It is static, so a recreated activity
	 * reapplies the last choice through loadCorrectTab.
	 */
	private static int selectedTab = 0;
	/**
	 * Last intent handled by loadFilesFromIntent. When an equal intent arrives again it is not
	 * reparsed, the start count is not bumped, and notices are not fetched again.
	 */
	private static Intent previousIntent = new Intent();
	/**
	 * URIs of the current share. Each SEND or SEND_MULTIPLE replaces the list rather than
	 * appending to it, and any other new action empties it.
	 */
	private static ArrayList<Uri> listSelectedUris;
	/**
	 * True only between onResume and onPause.
	 */
	public static boolean isRunning = false;
	/**
	 * Static and cleared by the first onCreate in the process. Later creations skip the splash and
	 * its 100 ms delay.
	 */
	private static boolean firstLoad = true;

	/**
	 * Static so switchToDownload can restyle them. They always point at the views of the latest
	 * onCreate.
	 */
	private static Button devicesButton;
	private static Button downloadsButton;
	private static Button titleButton;
	private static Button dotsButton;

	public static final String TAG = TabZendActivity.class.getSimpleName();
	/**
	 * Set by listener and read by loadPictureListener once the icon arrives. A second response
	 * that comes before the download finishes replaces it.
	 */
	private static Advertisement currentAd;

	//Show the splash screen on the first load only
	private boolean splash = false;
	
	private int randomID = new Random().nextInt();
	
	/**
	 * API levels 11 to 13 get the no-menu layout, with a dots button that opens HCMenuActivity.
	 * Every other level uses the options menu.
	 */
	private boolean hasMenu(){
		int apiVersion = android.os.Build.VERSION.SDK_INT;
		if(apiVersion == 12 || apiVersion == 11 || apiVersion == 13){
			return false;
		} else{
			return true;
		}
	}
	
	
	/**
	 * Receives the result of the seen-notice POST. All three callbacks are empty, so the outcome
	 * of the ack has no effect.
	 */
	HTTPListener postAdvertisementAckListener = new HTTPListener() {
		
		@Override
		public void onSuccess(String response, int code) {
		}

		@Override
		public void onFinish() {
			
		}

		@Override
		public void onFailure(int code) {
			
		}
	};
	
	
	/**
	 * Second step of the notice flow, which runs after listener has set currentAd.
	 */
	PictureLoader.DownloadPictureListener loadPictureListener = new PictureLoader.DownloadPictureListener() {

		@Override
		public void onDownloadComplete(Bitmap bitmap) {
			try {
				Log.v("DOWNLOAD", "COMPLETE");
				// The random suffix keeps saved icons apart. The folder string is used as a plain
				// prefix, so it must end with a separator.
				File f = new File(getString(R.string.thumbnail_folder) + "ad" + new Random().nextInt() + ".png");
				OutputStream outStream = new FileOutputStream(f);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
				outStream.flush();
		        outStream.close();
		        bitmap.recycle();
		        // showAdvertisement catches its own exceptions, so the ack below is still posted
		        // even when the shortcut could not be written.
		        showAdvertisement(currentAd, f.getAbsolutePath());
		        //Send the ack request
		        JSONObject result = new JSONObject();
				// The body is a JSON object holding the notice id under "seen". It is posted to
				// the same per-UUID path the notice was fetched from.
				result.put("seen",currentAd.id);
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(TabZendActivity.this);
				HTTPLoader.httpPost("https://sync.example/sync/v2/notices/" + pref.getString("pref_uuid", ""), result.toString(), postAdvertisementAckListener);
			} catch (Exception e) {
				// An exception at any earlier step skips the rest, so no ack is posted after a
				// failed icon save.
				e.printStackTrace();
			}
		}

		// A failed download writes no shortcut and sends no ack, but currentAd stays set.
		@Override
		public void onDownloadFailed(Bitmap bitmap) {
			
		}
	};
	
	/**
	 * Handles the notice fetch that loadFilesFromIntent schedules.
	 */
	HTTPListener listener = new HTTPListener() {
		
		@Override
		public void onSuccess(String response, int code) {
			try {
				Log.v("response",response);
				JSONObject obj = new  JSONObject(response);
				PreferenceManager.getDefaultSharedPreferences(TabZendActivity.this);
				
				// A response that fails to parse is only logged, and no icon download starts.
				currentAd = Advertisement.fromJSONObject(obj);
				PictureLoader.downloadPicture(currentAd.destination_icon, loadPictureListener);
				
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}

		@Override
		public void onFinish() {
		}

		@Override
		public void onFailure(int code) {
			// A failed fetch shows its HTTP code in a short toast.
			Toast.makeText(TabZendActivity.this, "Failed " + code, Toast.LENGTH_SHORT).show();
		}
	};
	
	/**
	 * Writes a shortcut file in the InternetShortcut layout, with extra AD_ICON and AD_TITLE keys
	 * carrying the saved icon path and the notice text. It then hands the file to
	 * DownloadsActivity.
	 */
	private void showAdvertisement(Advertisement ad, String iconPath){
		File outputFile = null;
		String ext = ".url";
		File outputDir = new File(getString(R.string.download_folder));
		
		try {
			// createTempFile puts a unique part between the prefix and ".url", so shortcuts never
			// overwrite each other. It throws if the download folder is missing, and onResume
			// creates that folder.
			outputFile = File.createTempFile("advertisement", ext, outputDir);
			if (outputFile != null) {
				String newline = System.getProperty("line.separator");
				FileWriter fw = new FileWriter(outputFile.getPath());
				BufferedWriter bwr = new BufferedWriter(fw);
				bwr.write("[InternetShortcut]"+newline);
				bwr.write("URL="+ad.destination+newline);
				bwr.write("AD_ICON="+iconPath+newline);
				bwr.write("AD_TITLE="+ad.content+newline);
				bwr.flush();
				bwr.close();
			}
			DownloadsActivity.notifyAdvertisement(ad.content, outputFile);
		} catch (Exception e) {
			e.printStackTrace();
			// On failure the file is removed, so no half-written shortcut stays in the download
			// folder.
			if(outputFile!=null){
				outputFile.delete();
			}
		}
	}
	
	/**
	 * Both folders are checked on every resume, not only at create, so they exist before shortcuts
	 * or thumbnails are written into them.
	 */
	@Override
	public void onResume(){
		super.onResume();
	
		//Create Anysend download folder 
		File folder = new File(getString(R.string.download_folder));
		if (!folder.exists()) folder.mkdirs();
		
		File thumbnailDir = new File(getString(R.string.thumbnail_folder));
		if (!thumbnailDir.exists()) thumbnailDir.mkdirs();
		
		isRunning = true;
		DownloadsActivity.refreshContent();
		ZendService.resetIcon();
	}
	
	/**
	 * Static entry point that shows the downloads tab and scrolls it to the top. It needs activity
	 * and both buttons set by onCreate, and it always uses the menu-layout drawable for the
	 * downloads button.
	 */
	public static void switchToDownload(){
		selectedTab = 1;
		activity.getTabHost().setCurrentTab(1);
				DownloadsActivity.updateAdapter();
				DownloadsActivity.scrollToTop();
				devicesButton.setBackgroundResource(R.drawable.devices_button_unselected);
				downloadsButton.setBackgroundResource(R.drawable.arrow_button_selected);
	}
	
	/**
	 * Clearing isRunning here pairs with setting it in onResume.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		isRunning = false;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Opens an analytics session for each visible period; onStop closes it.
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Runs when the existing instance is relaunched. ZendActivity.getInstance() must already exist
	 * to take the new list. Received files select the devices tab, and a notification launch with
	 * no files selects downloads and scrolls it to the top. Any other action keeps the previous
	 * selectedTab.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		Log.v("INTENT", "ONNEWINTENT");
		loadFilesFromIntent(intent);
		ZendActivity.getInstance().updateFiles(listSelectedUris);
		//If files just received == load zend tab, else load download tab
		boolean showDownload = false;
		if(listSelectedUris.size()>0){
			selectedTab = 0;
		} else if(intent.getAction().equalsIgnoreCase("LAUNCH_FROM_NOTIF")){
			selectedTab = 1;
			showDownload = true;
		}
		loadCorrectTab(selectedTab, showDownload);
	}

	/**
	 * The first creation posts the splash handler after 100 ms. Later creations post it with no
	 * delay and hide the splash at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		int delay = 0;
		if(firstLoad==true){
			splash = true;
			delay = 100;
			firstLoad = false;
		}
		activity = this;
		//Keep wifi on while the screen is off
		Settings.System.putInt(getContentResolver(), 
			       Settings.System.WIFI_SLEEP_POLICY, 
			       Settings.System.WIFI_SLEEP_POLICY_NEVER);
		
		super.onCreate(savedInstanceState);
		
		// The layout must match hasMenu(), because only the no-menu layout supplies dotsButton.
		if(!hasMenu()){
			setContentView(R.layout.tab_layout_nomenu);
		} else	setContentView(R.layout.tab_layout);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = pref.edit();
		
		// HTTPLoader is initialised before loadFilesFromIntent schedules its GET.
		HTTPLoader.init(getApplicationContext());
		
		listSelectedUris = new ArrayList<Uri>();

		devicesButton = (Button) findViewById(R.id.devies_button);
		downloadsButton = (Button) findViewById(R.id.downloads_button);
		titleButton = (Button) findViewById(R.id.title_button);
		dotsButton = (Button) findViewById(R.id.dots_button);

		// Passing false applies the XML defaults only if they were never applied before.
		PreferenceManager.setDefaultValues(this, R.layout.preferences, false);
		
		Log.v("CREATE", "CREAT TABACTIVITY");
		// On the first run the device model becomes the default user name.
		if(pref.getBoolean("first_load", true)==true){
			editor.putString("pref_user_name", android.os.Build.MODEL);
			editor.putBoolean("first_load", false);
			editor.commit();
		}
		// A random UUID is made once and kept. It keys both the notice fetch and the ack paths.
		if(pref.getString("pref_uuid", "").equalsIgnoreCase("")){
			String uuid = UUID.randomUUID()+"";
			editor.putString("pref_uuid", uuid);
			editor.commit();
		} 

		final TabHost tabHost = getTabHost();

		Intent intent = getIntent();
		boolean showDownload = false;
		// The notification check comes first, so a launch that also carries files still ends on
		// the devices tab.
		if(intent.getAction().equalsIgnoreCase("LAUNCH_FROM_NOTIF")){
			selectedTab = 1;
			showDownload = true;
		} 

		// The returned intent becomes the devices tab content. ZendActivity starts with the
		// share's URIs and action, or with "NOACTION" for a repeated intent.
		intent = loadFilesFromIntent(intent);
		if(listSelectedUris.size()>0){
			selectedTab = 0;
		}
		
		TabHost.TabSpec spec = tabHost.newTabSpec("devices").setIndicator("Devices", null).setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, DownloadsActivity.class);  
		spec = tabHost.newTabSpec("downloads").setIndicator("Downloads", null).setContent(intent);
		tabHost.addTab(spec);
		// The stock indicators are hidden, and the two buttons switch tabs instead.
		tabHost.getTabWidget().getChildAt(0).setVisibility(View.GONE);
		tabHost.getTabWidget().getChildAt(1).setVisibility(View.GONE);
		
		// dotsButton exists only in the no-menu layout, hence the null check.
		if(!hasMenu() && dotsButton !=null	){
			dotsButton.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(TabZendActivity.this, HCMenuActivity.class);
					startActivity(intent);
				}
			});
		}
		
		devicesButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				tabHost.setCurrentTab(0);
				selectedTab = 0;
				if(hasMenu()){
					devicesButton.setBackgroundResource(R.drawable.devices_button_selected);
				} else	devicesButton.setBackgroundResource(R.drawable.devices_button_selected2);
				downloadsButton.setBackgroundResource(R.drawable.arrow_button_unselected);
			}
		});

		downloadsButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// The SD card is checked before the downloads tab is shown and its adapter is
				// refreshed.
				DownloadsActivity.checkSDCard();
				tabHost.setCurrentTab(1);
				selectedTab = 1;
				DownloadsActivity.updateAdapter();
				if(hasMenu()){
					downloadsButton.setBackgroundResource(R.drawable.arrow_button_selected);
				} else	downloadsButton.setBackgroundResource(R.drawable.arrow_button_selected2);
				devicesButton.setBackgroundResource(R.drawable.devices_button_unselected);
			}
		});

		//Set correct tab
		loadCorrectTab(selectedTab, showDownload);

		// Thumbnails are built on a separate thread, in parallel with the rest of onCreate.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				updateThumbnails();
			}
		});

		thread.start();

		DownloadsActivity.init(this);

		final LinearLayout splashscreen = (LinearLayout) findViewById(R.id.splashscreen);
		final Handler handler = new Handler();
		// On a first launch the splash stays about 100 + 3000 ms, then fades out over 500 ms.
		// Otherwise it is hidden as soon as the handler runs.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(splash){
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							Animation fadeOut = fadeOutAnimation();
							fadeOut.setAnimationListener(new Animation.AnimationListener() {
								
								@Override
								public void onAnimationStart(Animation animation) {
								}
								
								@Override
								public void onAnimationRepeat(Animation animation) {
									
								}
								
								@Override
								public void onAnimationEnd(Animation animation) {
									// Rotation follows the sensor only after the fade ends.
									TabZendActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
								}
							});
							splashscreen.startAnimation(fadeOut);
						}
					}, 3000);
					
					firstLoad = false;
				}
				else splashscreen.setVisibility(View.GONE);
			}
		}, delay);
		printMemory();
	}
	
	/**
	 * Logs native heap sizes in megabytes, as bytes divided by 1E06. For example, 8,000,000 bytes
	 * logs 8.0.
	 */
	public static void printMemory(){
		double total = Debug.getNativeHeapSize();
		total /= 1E06;
		double free = Debug.getNativeHeapFreeSize();
		free /= 1E06;
		double used = Debug.getNativeHeapAllocatedSize();
		used /= 1E06;
		Log.v("TOTAL ", total+"");
		Log.v("FREE", free+"");
		Log.v("USED", used+"");
		Log.v("oooo", "_______________________");
	}

	/**
	 * Alpha runs from 1 to 0 over 500 ms, accelerating. setFillAfter keeps the view invisible
	 * afterwards, since the splash path never sets it to GONE.
	 */
	private static Animation fadeOutAnimation(){
		AlphaAnimation fadeOut = new AlphaAnimation(1,0);
		fadeOut.setDuration(500);
		fadeOut.setFillAfter(true);
		fadeOut.setFillBefore(true);
		fadeOut.setInterpolator(new AccelerateInterpolator());
		return fadeOut;
	}

	/**
	 * The parameter shadows the static field. showDownload matters only for the downloads tab,
	 * where it scrolls the list to the top.
	 */
	protected void loadCorrectTab(int selectedTab, boolean showDownload){
		TabHost tabHost = getTabHost();
		if(selectedTab == 0){
			tabHost.setCurrentTab(0);
			if(hasMenu()){
				devicesButton.setBackgroundResource(R.drawable.devices_button_selected);
			} else devicesButton.setBackgroundResource(R.drawable.devices_button_selected2);
			downloadsButton.setBackgroundResource(R.drawable.arrow_button_unselected);
		} else{
			tabHost.setCurrentTab(1);
			if(showDownload){
				DownloadsActivity.scrollToTop();
			}
			devicesButton.setBackgroundResource(R.drawable.devices_button_unselected);
			if(hasMenu()){
				downloadsButton.setBackgroundResource(R.drawable.arrow_button_selected);
			} else	downloadsButton.setBackgroundResource(R.drawable.arrow_button_selected2);
		}
	}

	/**
	 * Returns the intent for the devices tab and, as a side effect, replaces listSelectedUris.
	 * Only a new intent bumps the start count and schedules the notice fetch.
	 */
	protected Intent loadFilesFromIntent(Intent intent){
		Intent zendIntent;
		if(intent.equals(previousIntent)){
			Log.v("INTENT", "SAME INTENT");
			zendIntent =  new Intent().setClass(this, ZendActivity.class);
			zendIntent.setAction("NOACTION");
		} else {
			final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = pref.edit();

			//Increment the number of times an intent has been loaded
			int nbStarts = pref.getInt("pref_nb_starts", 0);
			// Counts every new intent handled, not every app start.
			editor.putInt("pref_nb_starts", nbStarts+1);
			editor.commit();
			
			final Handler handler = new Handler();
			// The GET runs 1000 ms later on the main thread's handler, using the UUID read when it
			// fires.
			handler.postDelayed(new Runnable() {
			    @Override
			    public void run() {
			       HTTPLoader.httpGet("https://sync.example/sync/v2/notices/" + pref.getString("pref_uuid", ""), listener);
			    }
			}, 1000);
			
			Log.v("INTENT", "NEW INTENT");
			previousIntent = intent;
			String action = intent.getAction();
			Log.v("LOADFROMINTENT","LOAD FROM INTENT" );
			// Launching intents are expected to carry an action, because equalsIgnoreCase is
			// called on it directly.
			if(intent.getAction().equalsIgnoreCase(Intent.ACTION_SEND)){
				Log.v("ACTION", "SEND");
				// A new share replaces the files of an earlier one.
				listSelectedUris = new ArrayList<Uri>();
				Bundle extras = intent.getExtras();
				Uri selectedUri = (Uri)extras.get(Intent.EXTRA_STREAM);
				String selectedText = extras.getString(Intent.EXTRA_TEXT);
				if(selectedText!=null) {
					File outputFile = null;
					if(selectedText.startsWith("http://") || selectedText.startsWith("https://")){
						outputFile = createTempURLFile(selectedText, "URL");
					} else {
						outputFile = createTempTextFile(selectedText, "TextFile", ".txt");
					}
					if(outputFile!=null) {
						listSelectedUris.add(Uri.fromFile(outputFile));
						Log.v("SELECTEDTEXT", selectedText);
					}
				}
				if(selectedUri!=null){
					String type = getContentResolver().getType(selectedUri);
					// Only vCards are copied to a file. Every other stream URI is added as it
					// came.
					if(type !=null && type.equalsIgnoreCase("text/x-vcard")){
						try {
							FileInputStream inputStream = getContentResolver().openAssetFileDescriptor(selectedUri, "r").createInputStream();
							StringBuffer vCardBuff = new StringBuffer("");

							// The vCard stream is copied into the external cache folder, so the list
							// holds a file URI instead of the content URI, outside the private data
							// folder that initiateSendFile leaves out.
							File outputFile = File.createTempFile("ContactCard", ".vcf", getExternalCacheDir());
							// The copy becomes a file URI, so initiateSendFile, which leaves out
							// the private data folder, does not skip it.
							FileOutputStream fos = new FileOutputStream(outputFile.getPath());
							BufferedOutputStream bos = new BufferedOutputStream(fos);

							byte[] reader = new byte[2000];
							while( true){
								// Copies in 2000-byte chunks until read returns -1.
								int bytesRead = inputStream.read(reader, 0, 2000);
								if (bytesRead == -1) break;
								bos.write(reader, 0, bytesRead);
								bos.flush();
							}
							bos.close();
							inputStream.close();
							// If the copy fails, the card is left out of the list.
							listSelectedUris.add(Uri.fromFile(outputFile));
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else listSelectedUris.add(selectedUri);
				}
			}
			else if(intent.getAction().equalsIgnoreCase(Intent.ACTION_SEND_MULTIPLE)) {
				Bundle extras = intent.getExtras();
				// The list is taken straight from the extras and replaces the previous one.
				listSelectedUris = (ArrayList<Uri>) extras.get(Intent.EXTRA_STREAM);
				Log.v("SELECTED IMAGES", listSelectedUris.toString());
			} else{
				// Any other action leaves the devices tab with no files.
				listSelectedUris = new ArrayList<Uri>();
			}
			zendIntent =  new Intent().setClass(this, ZendActivity.class);
			zendIntent.putExtra(Intent.EXTRA_STREAM, listSelectedUris);
			zendIntent.setAction(action);
		}
		return zendIntent;
	}
	
	/**
	 * Returns the file, or null if createTempFile throws. A failure while writing still returns
	 * the created file.
	 */
	private File createTempTextFile(String text, String filename, String ext){
		File outputFile = null;
		File outputDir = getExternalCacheDir();
		try {
			outputFile = File.createTempFile(filename, ext, outputDir);
			if (outputFile != null) {
				FileWriter fw = new FileWriter(outputFile.getPath());
				BufferedWriter bwr = new BufferedWriter(fw);
				bwr.write(text);
				bwr.flush();
				bwr.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return outputFile;
	}

	/**
	 * Same pattern as createTempTextFile, but it writes only the header and the URL line, without
	 * the icon or title keys.
	 */
	private File createTempURLFile(String url, String filename){
		File outputFile = null;
		String ext = ".url";
		File outputDir = getExternalCacheDir();
		try {
			outputFile = File.createTempFile(filename, ext, outputDir);
			if (outputFile != null) {
				String newline = System.getProperty("line.separator");
				FileWriter fw = new FileWriter(outputFile.getPath());
				BufferedWriter bwr = new BufferedWriter(fw);
				bwr.write("[InternetShortcut]"+newline);
				bwr.write("URL="+url+newline);
				bwr.flush();
				bwr.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return outputFile;
	}

	/**
	 * Walks the download folder breadth-first, mirrors its subfolders under the thumbnail folder,
	 * and thumbnails images modified after the stored time. Folders ending in .app are not
	 * entered; their "app" extension has no image type, so they are skipped.
	 */
	private void updateThumbnails() {	
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = pref.edit();

		long lastModif = pref.getLong("pref_last_modif", 0);
		long newLastModif = lastModif;

		String downloadFolder = getString(R.string.download_folder);
		File[] children = new File(downloadFolder).listFiles();
		if (children == null) return;
		LinkedList<File> list = new LinkedList<File>(Arrays.asList(children));
		MimeTypeMap mime = MimeTypeMap.getSingleton();
		while (!list.isEmpty()) {
			try{
				File f = list.poll();
				if(f.isDirectory() && !f.getName().endsWith(".app") && !f.getName().endsWith(".APP")){
					list.addAll(Arrays.asList(f.listFiles()));
					// Strips the download folder prefix to get the relative path. If that folder
					// ends in a separator, "<downloads>trip/a.jpg" gives "trip/a.jpg".
					String filename = f.getAbsolutePath().substring(downloadFolder.length());
					File thumnailFolder = new File(ZendActivity.getInstance().getString(R.string.thumbnail_folder)	+ filename);
					if (!thumnailFolder.exists()){
						thumnailFolder.mkdirs();
					}
				} else if(f.lastModified() > lastModif){
					int index = f.getName().lastIndexOf('.');
					// Files without an extension are skipped.
					if(index == -1) continue;
					String ext = f.getName().substring(index+1);
					String type = mime.getMimeTypeFromExtension(ext);
					//Skip tiff images
					if(type != null && type.startsWith("image") && type.indexOf("tiff") == -1){
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = true;
						// This first decode reads only the dimensions.
						BitmapFactory.decodeFile(f.getPath(), options);

						int srcWidth = options.outWidth;
						int srcHeight = options.outHeight;
						// Only scale if the source is big enough. This code is just trying to fit a image into a certain width.
						int desiredWidth = 100;
						// Images narrower than 100 px keep their own width as the target.
						if(desiredWidth > srcWidth) desiredWidth = srcWidth;

						// Calculate the correct inSampleSize/scale value. This helps reduce memory use. It should be a power of 2
						int inSampleSize = 1;
						// Halves until the next halving would go under the target. For a width of
						// 1000: 500, 250, then 125, giving inSampleSize 8. A width of 80 keeps 1.
						while(srcWidth / 2 > desiredWidth){
							srcWidth /= 2;
							srcHeight /= 2;
							inSampleSize *= 2;
						}

						float desiredScale = (float) desiredWidth / srcWidth;

						// Decode with inSampleSize
						options.inJustDecodeBounds = false;
						// The second decode reads real pixels, subsampled, unscaled and in
						// ARGB_8888.
						options.inDither = false;
						options.inSampleSize = inSampleSize;
						options.inScaled = false;

						options.inPreferredConfig = Bitmap.Config.ARGB_8888;

						Bitmap bm = BitmapFactory.decodeFile(f.getPath(), options);
						// Center-crops to exactly 100x100 px.
						Bitmap mini = ThumbnailUtils.extractThumbnail(bm, 100, 100);
						bm.recycle();

						if ( bm != null && mini != null) {
							ExifInterface exif = new ExifInterface(f.getAbsolutePath());
    						int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
							Log.v("EXIF", String.valueOf(exif.getAttribute(ExifInterface.TAG_ORIENTATION)));
							String filename = f.getAbsolutePath().substring(downloadFolder.length());
							OutputStream outStream = new FileOutputStream(new File(ZendActivity.getInstance().getString(R.string.thumbnail_folder)	+ filename));
							int angle = 0;
				            // EXIF rotations of 90, 180 and 270 map to angles. Any other tag
				            // leaves the thumbnail unrotated.
				            if(orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				                angle = 90;
				            } else if(orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				                angle = 180;
				            } else if(orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				                angle = 270;
				            }

				            if(angle!=0){
				                Matrix matrix = new Matrix();
				                matrix.postScale(1, 1); //if you want to scale pic
				                matrix.postRotate(angle);
				                Bitmap resizedBitmap = Bitmap.createBitmap(mini, 0, 0, mini.getWidth(), mini.getHeight(), matrix, true);
				                mini.recycle();
				                mini = resizedBitmap;
				            }
				            
							mini.compress(Bitmap.CompressFormat.PNG, 100, outStream);
							outStream.flush();
							outStream.close();
							mini.recycle();
							bm.recycle();
							// The current time is stored, not the file's time. A run that makes no
							// thumbnail keeps the old value.
							newLastModif = (new Date()).getTime();
							Log.v("NEWMODIF", f.getAbsolutePath());
						}
					}
				}
			} catch(Exception e){
				// An error on one file is logged, and the walk goes on.
				e.printStackTrace();
			}
		}
		editor.putLong("pref_last_modif", newLastModif);
		editor.commit();
	}

	/**
	 * Inflates the general menu, which holds Preferences and Quit.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_general, menu);
		return super.onCreateOptionsMenu(menu);
	}


	/**
	 * Set only by quit and read by onDestroy.
	 */
	private boolean totalKill = false;

	/**
	 * Preferences opens SettingsActivity, and Quit runs quit(). Other items go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		Intent intent;
		switch (item.getItemId()) {
		case R.id.preferences:
			intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
			handled = true;
			break;
		case R.id.general_quit:
			quit();
			handled = true;
			break;

		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * The Quit entry of the options menu and of HCMenuActivity.
	 */
	public void quit() {
			// Fixes the orientation to the current display rotation, mapping each Surface rotation
			// to its fixed orientation. It then stops the service through ZendActivity.
			totalKill = true;
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay();
			final int rotation = display.getRotation();
			Log.v("Rotation", "Rotation = " + rotation);
			if (rotation == Surface.ROTATION_0) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else if (rotation == Surface.ROTATION_90) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else if (rotation == Surface.ROTATION_180) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			} else if (rotation == Surface.ROTATION_270) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			}
			ZendActivity.getInstance().stopService();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The process ends only if quit() ran before this destroy.
		if (totalKill) {
			// Quit the whole app
			System.exit(0);
		}
	}

	/**
	 * Only RESULT_OK results are forwarded to ProfilePictureManager; cancelled results are
	 * dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			Log.v("SENDING", "RESULT OK");
			ProfilePictureManager.onActivityResult(this, requestCode, resultCode, data);
		}
	}
}
