/*
 * Caches icon drawables by key in a static map of soft references, which the garbage collector may
 * clear. get tries the extension key first and the MIME type only when that key is absent,
 * returning null on a miss or a cleared entry.
 */
package tormevan.android.anysend;

import android.graphics.drawable.Drawable;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class IconContainer {
	private static HashMap<String, SoftReference<Drawable>> pictures
	        = new HashMap<String, SoftReference<Drawable>>();
	
	public static void add(String mimeType, Drawable dr) {
		pictures.put(mimeType, new SoftReference<Drawable>(dr));
	}
	
	public static Drawable get(String extension, String mimeType) {
		SoftReference<Drawable> ref = pictures.get(extension);
		if(ref == null) {
			ref = pictures.get(mimeType);
			return (ref == null) ? null : ref.get();
		} else {
			return ref.get();
		}
	}
}
