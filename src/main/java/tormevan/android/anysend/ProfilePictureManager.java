/*
 * Changes the user's profile picture in steps. selectAction opens either the gallery picker or the
 * camera, and the calling activity forwards each result to onActivityResult. That method hands the
 * image to CropImage, which saves it as profile_picture.jpg in the app's files directory. When the
 * crop result arrives, it refreshes the adapter and sends a metadata update. The static mUri
 * carries state between steps: takePhotoAction sets it to the camera output file, and the
 * CAMERA_RESULT branch reads it.
 */
package tormevan.android.anysend;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.droid4you.util.cropimage.CropImage;

import java.io.File;

public class ProfilePictureManager {

	/**
	 * Distinct request codes that route each result in onActivityResult.
	 */
	public static int CAMERA_RESULT = 14586;
	public static int GALLERY_RESULT = 12874;
	public static int CROP_RESULT = 56845;
	private static Uri mUri;
	/**
	 * -1 means no orientation is saved; any other value is restored as the requested orientation
	 * once cropping finishes.
	 */
	private static int rotation = -1;
	
	public static void startCamera(Activity activity)
	{
	}
	
	public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		
		Log.v("ACTIVITY", "Result : " + resultCode);
        if(requestCode == CAMERA_RESULT)
        {
			// Crops the camera output file that takePhotoAction stored in mUri. mUri must still be
			// set, so the result has to be handled in the same process that started the camera.
			File f = new File(activity.getFilesDir(), "profile_picture.jpg");
			Uri newUri = Uri.fromFile(f);
			
        	Intent intent = new Intent(activity, CropImage.class);
            intent.putExtra("image-path", mUri.getPath());
            intent.putExtra("scale", true);
            intent.putExtra("image-save-path", newUri.getPath());
            activity.startActivityForResult(intent, CROP_RESULT);
        }
        else if(requestCode == GALLERY_RESULT)
        {
			File f = new File(activity.getFilesDir(), "profile_picture.jpg");
			Uri newUri = Uri.fromFile(f);

        	// The picker returns a content Uri, which getPath resolves to a file path before it is
        	// handed to CropImage.
        	mUri = data.getData();
			Intent intent = new Intent(activity, CropImage.class);
			intent.putExtra("image-path", getPath(activity, mUri));
			intent.putExtra("scale", true);
			intent.putExtra("image-save-path", newUri.getPath());
			activity.startActivityForResult(intent, CROP_RESULT);
	        // After the crop is started, mUri points at the destination file, and the adapter is
	        // refreshed at once rather than waiting for CROP_RESULT.
	        mUri = newUri;
			ZendService.adapter.updatePicture();
			ZendService.adapter.notifyDataSetChanged();
        }
        else if(requestCode == CROP_RESULT)
        {
        	ZendService.adapter.updatePicture();
        	ZendService.adapter.notifyDataSetChanged();
			FileSender.sendMetaDataUpdate(activity);
			Toast.makeText(activity, "Your profile picture has been changed", Toast.LENGTH_SHORT).show();
			if(rotation != -1)
			{
				activity.setRequestedOrientation(rotation);
				rotation = -1;
			}
        }
        else
        {
			// Any other request code clears the saved orientation.
			rotation = -1;
        }
    }

	private static void takePhotoAction(Activity activity) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The temporary photo goes in the folder named by the thumbnail_folder string resource,
		// resolved through the ZendActivity singleton.
		File f = new File(ZendActivity.getInstance().getString(R.string.thumbnail_folder), "temp_picture.jpg");
		mUri = Uri.fromFile(f);

		if (mUri == null)
		{
			Toast.makeText(activity, "ERROR", Toast.LENGTH_SHORT).show();
		}
		else
		{
		    // With EXTRA_OUTPUT, the camera app writes the full image to mUri.
		    intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, mUri);
		    try
		    {
		    	intent.putExtra("return-data", false);
				activity.startActivityForResult(intent, CAMERA_RESULT);
			}
		    catch (ActivityNotFoundException e)
		    {
				// If no camera app is installed, the trace is printed and no result ever arrives.
				e.printStackTrace();
			}
		}
	}
	
	public static void selectAction(Activity activity, int pos)
	{
		// pos follows the order of the settings dialog items: 0 is Album, 1 is Photo. Any other
		// value starts nothing.
		switch(pos)
		{
			case 0:
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.selection_name)), GALLERY_RESULT);
				break;
			case 1:
				takePhotoAction(activity);
				break;
		}	
	}
	
	private static String getPath(Activity activity, Uri uri)
	{
		String selectedImagePath = null;
		String[] projection = {MediaStore.Images.Media.DATA};
		// Looks up the MediaStore DATA column for the Uri. If the cursor is null, null is returned
		// and sent to CropImage as image-path.
		Cursor cursor = activity.managedQuery(uri, projection, null, null, null);
		if(cursor != null)
		{
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			selectedImagePath = cursor.getString(column_index);
		}
		return selectedImagePath;
	}
}
