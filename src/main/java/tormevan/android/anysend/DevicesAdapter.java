/*
 * Feeds a list view with three kinds of row: file-transfer progress rows, an optional header row,
 * and one row per network service, with the local device sorted first. Devices live in a map keyed
 * by service name and are mirrored into a sorted Vector whose order gives the device rows their
 * positions. Transfers live in a map keyed by a random id and are mirrored into their own Vector
 * in the same way. createProgress returns that id, and updateProgress, finishProgress,
 * closeProgress and downloadIsCancelled all take it. Background calls reach the screen through the
 * views stored on Device and Progress objects, or by posting work to the activity's UI thread.
 */
package tormevan.android.anysend;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.UUID;
import java.util.Vector;

import javax.jmdns.ServiceInfo;

public class DevicesAdapter extends BaseAdapter {
	public static final String TAG = DevicesAdapter.class.getSimpleName();
	/**
	 * State of one transfer row. getView stores pb and layout here so that later progress calls
	 * can update the row that is on screen; socket lets the cancel button abort the transfer.
	 */
	private class Progress{
		public boolean started = false;
		protected boolean cancelled = false;
		public boolean ended = false;
		public String message;
		public int transfer_id;
		public String user;
		public int percentage;
		public ProgressBar pb;
		public Device device;
		public View layout;
		public Socket socket;
		public String uid;
		public Progress(String user, int percentage, String uid, int transfer_id, Device d) {
			device=d;
			this.user=user;
			this.percentage=percentage;
			this.uid=uid;
			this.transfer_id=transfer_id;
			pb = null;
			layout = null;
			socket = null;
		}
	}
	/**
	 * Static, so every adapter instance shares the fonts loaded by the most recent constructor.
	 */
	static Typeface maven;
	static Typeface maven_bold;
	private static int animationNumber = 0;
	Activity context;
	LayoutInflater inflater;
	/**
	 * Sorted snapshot of devices.values(). Every add, remove or rename assigns a new Vector and
	 * then sorts it in place.
	 */
	Vector<Device> vector;
	HashMap<String,Device> devices;
	HashMap<String,Progress> sendings;
	/**
	 * Snapshot of sendings.values(). Its order, which is the HashMap's order, decides the
	 * positions of the progress rows.
	 */
	Vector<Progress> sendingVector;
	FileSender fileSender;
	/**
	 * Either 0 or 1. It is the number of header rows counted between the progress rows and the
	 * device rows.
	 */
	int selectionMode = 0;
	Bitmap picture = null;
	DevicesAdapter adapter;
	String localName="";
	DataSetObserver oldObserver = null;
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// Keeps a single observer by dropping the previous one first. On the first call
		// oldObserver is null, and the exception the superclass throws then is ignored.
		try {
			super.unregisterDataSetObserver(oldObserver);
		}catch (Exception e) {};
		super.registerDataSetObserver(observer);
		oldObserver = observer;
		Log.v("REGISTER","NEW OBSERVER");
	}
	public synchronized void startAnimation(int delay) {
		if (vector != null && adapter != null) {
			// Works on a copy so that a concurrent rebuild of vector cannot change the loop. Each
			// device layout must be non-null; addDevice always inflates one.
			Vector<Device> vect = (Vector<Device>) vector.clone();
			for (int i = 0 ; i < vect.size(); i++) {
				Log.v("Animate", "Animate ");
				Animation animation = inFromTopAnimation();
				// Staggers the fades by 150 ms per row. With delay 2, row 0 starts 300 ms from now
				// and row 1 starts 450 ms from now.
				animation.setStartTime(AnimationUtils.currentAnimationTimeMillis() + ((i + delay) * 150));
				vect.elementAt(i).layout.setAnimation(animation);
			}
		}
	}
	private static Animation inFromTopAnimation() {
		Animation inFromTop = new AlphaAnimation(0.0f, 1.0f);
		inFromTop.setDuration(300);
		inFromTop.setFillAfter(true);
		inFromTop.setFillBefore(true);
		inFromTop.setInterpolator(new AccelerateInterpolator());
		return inFromTop;
	}
	/**
	 * Loads the fonts and the round default picture. The device list stays null until addDevice,
	 * clear or removeAll builds it.
	 */
	public DevicesAdapter(Activity c, boolean selectionMode, FileSender fileSender) {
		context=c;
		maven = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/maven.ttf");
		maven_bold = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/maven_bold.ttf");
		this.adapter=this;
		this.fileSender=fileSender;
		if (selectionMode) {this.selectionMode=1;}
		inflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		devices=new HashMap<String, Device>();
		sendings=new HashMap<String, Progress>();
		sendingVector = new Vector<Progress>();
		loadDefaultPicture();
	}
	/**
	 * Finds the device whose name matches the old localName and replaces it with a copy under the
	 * new name. The copy keeps the same type and port and carries over the picture, spinner count
	 * and layout. The map entry is re-keyed and the list is rebuilt from it. localName changes
	 * even if no device matched.
	 */
	public void updateLocalName(String name, String uuid) {
		for (int i=0;i<vector.size();i++) {
			Device oldDevice = vector.elementAt(i);
			if (oldDevice.sinfo.getName().equalsIgnoreCase(localName)) {
				String type = oldDevice.sinfo.getType();
				ServiceInfo newInfo = ServiceInfo.create(type, name, oldDevice.sinfo.getPort() , "");
				Device device = new Device(newInfo, uuid);
				device.picture = oldDevice.picture;
				device.animated = oldDevice.animated;
				device.layout = oldDevice.layout;
				device.startAnimationHappened=oldDevice.startAnimationHappened;
				this.devices.remove(localName);
				this.devices.put(name, device);
				this.vector = new Vector<Device>(devices.values());	
				break;
			}
		}
		localName=name;
		sort();
		notifyDataSetChanged();
		FileSender.sendMetaDataUpdate(context);
	}
	private void sort() {
		Collections.sort(vector, new Comparator<Device>() {
			public int compare(Device lhs, Device rhs) {
				// The local device always sorts first, matched without regard to case. The rest
				// are compared case-sensitively, so with local "carl" the order is carl, Alice,
				// bob.
				if (lhs.sinfo.getName().equalsIgnoreCase(localName)) return -1;
				if (rhs.sinfo.getName().equalsIgnoreCase(localName)) return 1;
				return lhs.sinfo.getName().compareTo(rhs.sinfo.getName());
			}
		});
	}
	public int getCount() {
		// Example: with 2 progress rows, the header shown and 3 devices, the count is 6. Positions
		// 0–1 are progress rows, position 2 is the header, and positions 3–5 map to device indexes
		// 0–2.
		return devices.size()+selectionMode+sendingVector.size();
	}
	@Override
	public int getItemViewType(int position) {
		// Progress rows always come first; the header row, when shown, follows them.
		if (position<sendingVector.size()) {
			return 2;
		}
		if (position<sendingVector.size()+selectionMode) {
			return 0;
		}
		return 1;
	}
	
	/**
	 * Returns the device's ServiceInfo, or null for a progress row or the header row.
	 */
	public Object getItem(int position) {
		if (position<selectionMode+sendingVector.size()) {
			return null;
		}
		Device d=vector.elementAt(position-sendingVector.size()-selectionMode);
		return d.sinfo;
	}
	public String getVersion(int position) {
		if (position<selectionMode) {
			return null;
		}
		Device d=vector.elementAt(position-sendingVector.size()-selectionMode);
		return d.version;
		
	}
	public String getUUID(int position) {
		if (position<selectionMode) {
			return null;
		}
		Device d=vector.elementAt(position-sendingVector.size()-selectionMode);
		// The local device gets no UUID, so callers see null for it.
		if (d.sinfo.getName().equalsIgnoreCase(localName)) {return null;}
		return d.uuid;
	}

	public long getItemId(int position) {
		return position;
	}
	public synchronized View getView(final int position, View convertView, ViewGroup parent) {
		long start = System.currentTimeMillis();
		Log.v("GETVIEW", "GETVIEW");
		LinearLayout layout;
		final int type = getItemViewType(position);
		// The tag set below holds the row type. A recycled view is reused only when its type
		// matches, and otherwise a new one is inflated.
		if (convertView!=null && ((Integer)convertView.getTag()).intValue() == type) {
			layout = (LinearLayout)convertView;
			Log.v("GETVIEW", "USE CONVERTVIEW"+type);
		}
		else {
			Log.v("GETVIEW", "CREATE NEW VIEW"+type);
			if (type==0) {
				layout = (LinearLayout)inflater.inflate(R.layout.who_send_to, null);
				TextView tv = ((TextView)layout.findViewById(R.id.who_send_to_text));
				tv.setTypeface(maven);
			}
			else if (type==1) {
				layout = (LinearLayout)inflater.inflate(R.layout.service_element, null);
			}
			else {
				layout = (LinearLayout)inflater.inflate(R.layout.sending_element, null);
				TextView tv = ((TextView)layout.findViewById(R.id.sending_finished_message));
				tv.setTypeface(maven);
				tv = ((TextView)layout.findViewById(R.id.sending_text));
				tv.setTypeface(maven);
			}
			layout.setTag(new Integer(type));
		}
		if (type==2) {
			TextView tv = ((TextView)layout.findViewById(R.id.sending_finished_message));
			LinearLayout finished_layout = (LinearLayout)layout.findViewById(R.id.sending_finished_layout);
			LinearLayout sending_layout = (LinearLayout) layout.findViewById(R.id.sending_progress_layout);
			final Progress p = sendingVector.elementAt(position);
			if (p.ended) {
				finished_layout.setVisibility(View.VISIBLE);
				sending_layout.setVisibility(View.GONE);
				tv.setText(p.message);
			}
			else {
				finished_layout.setVisibility(View.GONE);
				sending_layout.setVisibility(View.VISIBLE);
			}
			tv = ((TextView)layout.findViewById(R.id.sending_text));
			if (p.started) {
				tv.setText("sending...");
			}
			else {
				tv.setText("waiting for approval...");
			}
			// Records the bar and layout on the Progress so that updateProgress and finishProgress
			// can change this row later from any thread. p.percentage restores the bar after
			// recycling.
			p.pb = (ProgressBar) layout.findViewById(R.id.sending_bar);
			p.pb.setMax(100);
			p.pb.setProgress(p.percentage);
			p.layout=layout;
			Button cancel = (Button) layout.findViewById(R.id.cancel_sending_button);
			// Cancelling hides the notification and sets the flag that downloadIsCancelled
			// reports. If the address lookup above throws, the catch skips every later step.
			cancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						p.device.sinfo.getInetAddresses()[0].getHostAddress();
						p.device.sinfo.getPort();
						ZendService.hideFileSending(p.uid, "File transfer cancelled");
						p.cancelled = true;
						// closing the socket aborts a transfer in progress
						if (p.socket != null) {
							p.socket.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		else if (type==1) {
			// A device row shows the device's own cached layout. It is first detached from
			// whatever row held it before, because a view can have only one parent.
			final Device d = vector.elementAt(position-sendingVector.size()-selectionMode);
			ServiceInfo sinfo = d.sinfo;
			Log.v("TEST", "device :"+d.sinfo.getName());
			ViewParent viewParent = d.layout.getParent();
			if (viewParent != null) {
				((LinearLayout) d.layout.getParent()).removeAllViews();
			}
			layout.removeAllViews();
			layout.addView(d.layout);
			TextView tv = (TextView) layout.findViewById(R.id.text);
			tv.setText(d.displayName);
			// The local device is shown in bold.
			if (sinfo.getName().equalsIgnoreCase(localName)) tv.setTypeface(maven_bold);
			else tv.setTypeface(maven);
			ImageView img = (ImageView) layout.findViewById(R.id.user_picture);
			Bitmap bm = d.picture;
			if (bm==null) img.setImageBitmap(picture);
			else img.setImageBitmap(bm);
			img.invalidate();
			img = (ImageView) layout.findViewById(R.id.spinner);
			// animated counts open transfers to this device; while it is above zero, the spinner
			// rotates.
			if (d.animated>0) {
				Log.v("ISANIMATED", sinfo.getName());
				img.setVisibility(View.VISIBLE);
				Animation  animation = AnimationUtils.loadAnimation(
						context, R.anim.rotate_spinner);
				img.startAnimation(animation);
			}
			else {
				img.clearAnimation();
				img.setVisibility(View.GONE);
			}
		}
		long diff = System.currentTimeMillis()-start;
		Log.v("TEST", "time :"+diff);
		return layout;
	}
	/**
	 * Only hides the header row by setting selectionMode to 0.
	 */
	protected void deleteFile(int position) {
		selectionMode = 0;
	}
	public int getViewTypeCount() {
		return 3;
	}
	/**
	 * Inflates a layout for the service, inserts it and refreshes the list. Afterwards it loads
	 * the service's picture and sorts. A service whose name is already present replaces the
	 * earlier entry.
	 */
	public synchronized void addDevice(ServiceInfo info) {
		boolean isLocal=false;
		
		try {
			// The service is taken as local when it has no port (-1) or its first address equals
			// this device's IP. A service with no addresses throws here, and the service is then
			// treated as remote.
			if (info.getPort()==-1 || info.getInetAddresses()[0].getHostAddress().equalsIgnoreCase(ZendActivity.getLocalIpAddress())) {
				localName=info.getName();
				isLocal=true;
				Log.v("LOCALNAME",localName);
				if (devices.size()==0) ZendActivity.setAlone(true);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		Device d =new Device(info, null);
		d.layout = (LinearLayout)inflater.inflate(R.layout.device_content_layout, null);
		
		// Calls setAlone(false) only while at most one other device is known.
		if (!isLocal && devices.size()<=1) ZendActivity.setAlone(false);
		devices.put(info.getName(), d);
		vector = new Vector<Device>(devices.values());
		notifyDataSetChanged();
		
		Bitmap bm;
		// Remote pictures are read from the cache file named after the hash code of the service
		// name.
		String filename = info.getName().hashCode()+".jpg";
		if (isLocal==false) {
			String path = context.getCacheDir()+"/"+filename;
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// Reads only the dimensions first, and decodes the picture only if both sides are at
			// most 200 px. A 640×480 file leaves bm null, so the row keeps the default picture.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, opts);
			if (opts.outHeight<=200 && opts.outWidth<=200)bm = BitmapFactory.decodeFile(path);
			else bm = null;
		}
		else {
			File f=  new File(context.getFilesDir(),"profile_picture.jpg");
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(f.getAbsolutePath(), opts);
			if (opts.outHeight<=200 && opts.outWidth<=200)bm = BitmapFactory.decodeFile(f.getAbsolutePath());
			else bm = null;
		}
		if (bm!=null) {
			Bitmap picture = getRoundBitmap(bm);
			// getRoundBitmap makes a new bitmap, so the decoded source can be freed.
			bm.recycle();
			d.picture=picture;
		}
		sort();		
		PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_some_devices_remove", false);
	}
	/**
	 * Like removeAll and clear, this does not notify observers, so the caller must refresh the
	 * list.
	 */
	public synchronized void removeDevice(ServiceInfo sinfo) {
		Log.v("REMOVE", sinfo.getName());
		devices.remove(sinfo.getName());
		vector = new Vector<Device>(devices.values());
		sort();
	}
	public synchronized void removeAll() {
		devices.clear();
		vector = new Vector<Device>(devices.values());
	}
	private Bitmap getRoundBitmap(Bitmap bm) {
		Log.v("CREATE", "ROUND BITMAP");
		Canvas canvas = new Canvas();
		// extractThumbnail scales and center-crops both the picture and the mask to 50×50 px so
		// that the two line up pixel for pixel.
		Bitmap mainImage = ThumbnailUtils.extractThumbnail(bm, 50, 50);
	    Bitmap m = BitmapFactory.decodeResource(context.getApplicationContext().getResources(), R.drawable.mask);
	    Bitmap mask = ThumbnailUtils.extractThumbnail(m, 50, 50);
	    Bitmap newPicture = Bitmap.createBitmap(mainImage.getWidth(),mainImage.getHeight(),Bitmap.Config.ARGB_8888);
	    canvas.setBitmap(newPicture);
	    Paint paint = new Paint();
	    paint.setFilterBitmap(false);
	    canvas.drawBitmap(mainImage, 0, 0, paint);
	    // DST_IN keeps the drawn picture only where the mask is opaque, which cuts it to the
	    // mask's shape. The caller keeps ownership of bm.
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
	    canvas.drawBitmap(mask,0, 0, paint);
	    paint.setXfermode(null);
	    mainImage.recycle();
	    mask.recycle();
	    m.recycle();
	    return newPicture;
	}
	/**
	 * Looks the device up by service name. It falls back to the default picture for an unknown
	 * name or a device without a picture.
	 */
	public Bitmap getPicture(String username) {
		Device d = this.devices.get(username);
		Bitmap result;
		if (d!=null) {
			result = d.picture;
			if (result == null) result = picture;
		}
		else result = picture;
		return result;
	}
	public void loadDefaultPicture() {
		Bitmap bm = BitmapFactory.decodeResource(context.getApplicationContext().getResources(), R.drawable.unknown);
		picture = getRoundBitmap(bm);
		bm.recycle();
	}
	public void updatePicture() {
		Log.v("UPDATE", "UPDATE PICTURE "+localName);
		boolean recycle = true;
		File f=  new File(context.getApplicationContext().getFilesDir(),"profile_picture.jpg");
		Bitmap bm = BitmapFactory.decodeFile(f.getAbsolutePath());
		// With no profile file, the bundled image is used. That resource bitmap is not recycled.
		if (bm==null) {
			bm = BitmapFactory.decodeResource(context.getApplicationContext().getResources(), R.drawable.unknown);
			recycle = false;
		}
		Bitmap newPicture = getRoundBitmap(bm);
		if (recycle) bm.recycle();
		// Requires the local device to be in devices. The list is not refreshed here.
		Device d = devices.get(localName);
		d.picture = newPicture;
	}
	/**
	 * Matches by UUID and renames only the displayed text; oldName is only logged. Devices without
	 * a UUID are skipped.
	 */
	public void updateDeviceName(String oldName, String newName, String uuid) {
		Log.i(TAG, "updateDeviceName"+oldName+"new name: " + newName);
		for (int i=0;i<vector.size();i++) {
			final Device d = vector.elementAt(i);
			if (d.uuid==null) continue;
			if (d.uuid.equals(uuid)) {
				d.displayName=newName;
				break;
			}
		}
	}
	/**
	 * Takes ownership of bm: it is rounded into a new bitmap and then recycled. An unknown
	 * username is ignored, and nothing is recycled in that case.
	 */
	public void updateDevice(Bitmap bm, String username, String display_name, String version) {
		Device d = this.devices.get(username);
		if (d!=null) {
			d.version = version;
			if (bm!=null) {
				Bitmap newPicture = getRoundBitmap(bm);
				bm.recycle();
				d.picture = newPicture;
			}
		}
	}
	public void addFiles(ArrayList<Uri> listSelectedUris) {
		// An empty selection leaves the header state unchanged.
		if (listSelectedUris.size()>0) {
			selectionMode=1;
		}
	}
	public boolean isLocalUser(int position) {
		if (position<selectionMode+sendingVector.size()) {
			return false;
		}
		Device d=vector.elementAt(position-sendingVector.size()-selectionMode);
		ServiceInfo sInfo = d.sinfo;
		return sInfo.getName().equalsIgnoreCase(localName);
	}
	public void clearFiles() {
		selectionMode = 0;
	}
	/**
	 * Replaces both collections without notifying, whereas removeAll empties the existing map.
	 */
	public void clear() {
		devices=new HashMap<String,Device>();
		vector = new Vector<Device>();
	}
	/**
	 * Registers a transfer to the named device and starts that device's spinner by raising its
	 * count. Returns the id that the other progress methods expect.
	 */
	public synchronized String createProgress(String user, int transferID) {
		// The user must already be in devices.
		final String uid = UUID.randomUUID().toString();
		Device d =devices.get(user);
		d.animated++;
		final Progress p = new Progress(user, 0, uid, transferID, d);
		sendings.put(uid, p);
		context.runOnUiThread(new Runnable() {
			public void run() {
				// Starting a transfer hides the header row. Both change on the UI thread because
				// getCount and getView read them there.
				selectionMode=0;
				synchronized (DevicesAdapter.this) {
					sendingVector = new Vector<Progress>(sendings.values());
				}
				notifyDataSetChanged();
			}
		});
		return uid;
	}
	/**
	 * Attaches the transfer's socket so that the cancel button can close it. An unknown id is
	 * ignored.
	 */
	public synchronized void defineProgressSocket(String uuid, Socket socket) {
		Progress p = sendings.get(uuid);
		if (p!=null) {
			p.socket = socket;
		}
	}
	/**
	 * Marks the transfer as started, switches the row label on the UI thread and stores the
	 * percentage. It moves the bar directly if a row has been bound. An unknown id is ignored.
	 */
	public synchronized void updateProgress(String uid, int percent) {
		final Progress p = sendings.get(uid);
		if (p!=null) {
			p.started=true;
			if (p.layout!=null) {
				context.runOnUiThread(new Runnable() {
					public void run() {
						((TextView)p.layout.findViewById(R.id.sending_text)).setText("sending...");
					}
				});
			}
			p.percentage = percent;
			if (p.pb!=null) {
				p.pb.setProgress(percent);
				p.pb.postInvalidate();
			}
		}
		
	}
	public synchronized void finishProgress(final String uid, final String message) {
		final Progress p = sendings.get(uid);
		// An id that was already closed falls through to closeProgress, which finds nothing to do.
		if (p == null) {
			closeProgress(uid);
		} else if (!p.ended) {
			p.ended = true;
			p.message = message;
			if (p.layout != null) {
				final LinearLayout finished_layout = (LinearLayout) p.layout.findViewById(R.id.sending_finished_layout);
				final LinearLayout sending_layout = (LinearLayout) p.layout.findViewById(R.id.sending_progress_layout);
				final TextView tv = ((TextView) p.layout.findViewById(R.id.sending_finished_message));
				context.runOnUiThread(new Runnable() {
					public void run() {
						tv.setText(message);
						sending_layout.setVisibility(View.GONE);
						finished_layout.setVisibility(View.VISIBLE);
					}
				});
			}
			context.runOnUiThread(new Runnable() {
				public void run() {
					// The Handler is created on the UI thread, so the delayed close also runs
					// there. The row shows the finish message for 2000 ms and then disappears.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						public void run() {
							closeProgress(uid);
						}
					}, 2000);
				}
			});
		}
	}
	/**
	 * Lowers the device's spinner count, never below zero, and drops the row. The row count
	 * changes on the next refresh, which is posted to the UI thread.
	 */
	public synchronized void closeProgress(String uuid) {
		Progress p = sendings.get(uuid);
		if (p!=null) {
			// The progress keeps its device, which may have left the list since.
			Device d = p.device;
			if (d==null) return;
			d.animated--;
			if (d.animated<0) d.animated=0;
			sendings.remove(uuid);
			sendingVector = new Vector<Progress>(sendings.values());
			context.runOnUiThread(new Runnable() {
				public void run() {
					notifyDataSetChanged();
				}
			});
			ZendService.closeTransfer(TabZendActivity.isRunning);
		}
	}
	/**
	 * Requires networkName to be a key in devices. It sets the UUID that the lookups below search
	 * for.
	 */
	public void updateUUID(String uuid,String networkName, String displayName) {
		final Device d = this.devices.get(networkName);
		d.displayName = displayName;
		d.uuid = uuid;
	}
	/**
	 * Switches to a new activity and sender and sets the header state, without refreshing the
	 * list.
	 */
	public synchronized void updateContent(ZendActivity zendActivity,
			boolean isSelected, FileSender fileSender) {
		this.context=zendActivity;
		this.fileSender=fileSender;
		if (isSelected) {
			selectionMode = 1;
		}
		else {
			selectionMode = 0;
		}
	}
	public void setSelectedMode(boolean isSelected) {
		if (isSelected) {
			selectionMode = 1;
		}
		else {
			selectionMode = 0;
		}
		notifyDataSetChanged();
	}
	/**
	 * Returns the current Vector object itself. addDevice, removeDevice and removeAll assign a new
	 * one, so a reference held by the caller stops following them.
	 */
	public Vector<Device> getListDevices() {
		return vector;
	}
	/**
	 * Linear search by UUID, skipping devices that have none. Returns null when nothing matches;
	 * the two lookups that follow work the same way.
	 */
	public ServiceInfo getDevice(String uuid) {
		for (int i=0;i<vector.size();i++) {
			final Device d = vector.elementAt(i);
			if (d.uuid==null) {continue;}
			if (d.uuid.equals(uuid)) {
				return d.sinfo;
			}
		}
		return null;
	}
	public String getDeviceName(String uuid) {
		for (int i=0;i<vector.size();i++) {
			final Device d = vector.elementAt(i);
			if (d.uuid==null) {continue;}
			if (d.uuid.equals(uuid)) {
				return d.sinfo.getName();
			}
		}
		return null;
	}

	public String getDeviceVersion(String uuid) {
		for (int i=0;i<vector.size();i++) {
			final Device d = vector.elementAt(i);
			System.out.println(d.toString());
			if (d.uuid==null) {continue;}
			if (d.uuid.equals(uuid)) {
				return d.version;
			}
		}
		return null;
	}
	
	public synchronized boolean downloadIsCancelled(String sendingID) {
		// an unknown or already closed transfer counts as cancelled
		Progress p = sendings.get(sendingID);
		return p == null || p.cancelled;
	}
}
