/*
 * Downloads bitmaps from URLs, at most five at a time, and delivers them to ImageViews and an
 * optional listener. Each URL maps to one Picture that stays in a static map, holding its bitmap,
 * the views waiting for it and its listener. setPicture either shows a cached bitmap at once or
 * queues the picture and records the view. loadFromStack starts a download thread while under the
 * limit. Each thread decodes the image and calls finishLoading, which notifies the listener, posts
 * the bitmap to the waiting views on the UI thread, frees a slot and starts the next queued
 * picture. The map, queue and counter are touched only inside synchronized static methods.
 */
package tormevan.android.anysend;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Vector;

public class PictureLoader {

	private static final int BUFFER_IO_SIZE = 8000;
	private static final int MAX_DOWNLOADS = 5;
	
	static interface DownloadPictureListener {
		public void onDownloadComplete(Bitmap picture);
		public void onDownloadFailed(Bitmap picture);
	}
		
	static class Picture {
		
		public Vector<ImageView> views;
		public Bitmap bitmap;
		public String url;
		public DownloadPictureListener listener;
		
		public Picture(String url) {
			this.views = new Vector<ImageView>();
			this.bitmap = null;
			this.url = url;
			this.listener = null;
		}
	};
	
	private static HashMap<String, Picture> pictures = new HashMap<String, Picture>();
	private static Queue<Picture> queue = new LinkedList<Picture>();
	
	private static int nbDownloads = 0;
	
	public synchronized static void downloadPicture(String url, DownloadPictureListener listener) {
		setPicture(null, url, null, listener);
	}

	public synchronized static boolean setPicture(String oldUrl, String url, ImageView img) {
		return setPicture(oldUrl, url, img, null);
	}
	
	/**
	 * Returns true only when a cached bitmap was set on a non-null view right away. The view is
	 * first detached from oldUrl's picture so a reused view is not given the old image. A listener
	 * is recorded only when the URL is first seen.
	 */
	public synchronized static boolean setPicture(String oldUrl, String url, ImageView img, DownloadPictureListener listener) {
		
		Picture oldPic = pictures.get(oldUrl);
		if(oldPic != null && oldUrl != null)
			oldPic.views.remove(img);
		
		Picture pic = pictures.get(url);
		if(pic != null) {
			
			if(pic.bitmap != null) {
				
				if(img != null) {
					img.setImageBitmap(pic.bitmap);
					return true;
				}
			}
		} else {
			pic = new Picture(url);
			pic.listener = listener;
			pictures.put(url, pic);
		}
		
		// Keeps a picture from waiting in the queue twice.
		if(!queue.contains(pic))
			queue.add(pic);
		
		if(img != null)
			pic.views.add(img);
		
		loadFromStack();
		return false;
	}
	
	public synchronized static void loadFromStack() {
		
		// Starts at most one download per call; finishLoading calls it again, so with five
		// downloads running a sixth waits until one finishes and the counter drops to four.
		if(!(nbDownloads < MAX_DOWNLOADS) || queue.isEmpty())
			return;
		
		++nbDownloads;
		Picture p = queue.poll();
		loadPicture(p);
	}

	private synchronized static void finishLoading(final Picture p) {
		
		if(p.bitmap != null) {
			if(p.listener != null)
				p.listener.onDownloadComplete(p.bitmap);
		} else {
			if(p.listener != null)
				p.listener.onDownloadFailed(p.bitmap);
		}
		
		if(p.bitmap != null && p.views.size() > 0) {
			
			Activity activity = ZendActivity.getInstance();
			// The copy is taken and the list cleared under the lock, so the UI-thread loop works
			// on its own list; ZendActivity must have a live instance here.
			final Vector<ImageView> v = (Vector<ImageView>)p.views.clone();
			
			p.views.clear();
			activity.runOnUiThread(new Runnable() {
				public void run() {
					for(int i=0;i<v.size();++i) {
						v.elementAt(i).setImageBitmap(p.bitmap);
					}
				}
			});
		}
		
		nbDownloads--;

		loadFromStack();
	}
	
	public static void loadPicture(final Picture p) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				p.bitmap = loadImageFromUrl(p.url);
				finishLoading(p);
			}
		}).start();
	}

	/**
	 * Returns null after an IOException, and BitmapFactory also returns null for bytes it cannot
	 * decode.
	 */
	public static Bitmap loadImageFromUrl(String url) {
		Bitmap bitmap;
		URL addressURL;

		try {
			addressURL = new URL(url);
			URLConnection connection = addressURL.openConnection();

			connection.connect();

			InputStream is = connection.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is,
					BUFFER_IO_SIZE);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			BufferedOutputStream bos = new BufferedOutputStream(baos,
					BUFFER_IO_SIZE);

			copy(bis, bos);
			bis.close();

			bos.flush();

			bitmap = BitmapFactory.decodeByteArray(baos.toByteArray(), 0,
					baos.size());
		} catch (IOException e) {
			e.printStackTrace();
			bitmap = null;
		}

		return bitmap;
	}
	
	private static void copy(InputStream bis, OutputStream baos)
			throws IOException {
		byte[] buf = new byte[256];
		while (true) {
			int l = bis.read(buf);
			if (l < 0)
				break;
			baos.write(buf, 0, l);
		}
	}
}
