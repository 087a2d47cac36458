/*
 * Stands in for another app's ContentProvider, with every answer taken from static fields. The
 * fields are static so a test can set them before Robolectric creates the instance for an
 * authority such as MediaStore's or ContactsContract's. query(), getType() and openFile() read
 * those fields for any Uri. call() writes Provider.file, so a later openFile() opens the path the
 * app gave. insert, delete and update change nothing.
 */
package tormevan.android.anysend;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Another app's content, as a test sets it: the rows that a query gives, and the type and the file
 * behind a Uri. As the media provider does, a scan call puts a file behind a Uri.
 */
public class Provider extends ContentProvider {

	static String[] columns = {};
	static Object[][] rows = {};
	static String type;
	static File file;

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		// Projection, selection and order are ignored: every query returns all rows under the set
		// columns, so each row must have one value per column.
		MatrixCursor cursor = new MatrixCursor(columns);
		for (Object[] row : rows) cursor.addRow(row);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return type;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Every Uri opens the same file, in whatever mode the caller asked for.
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public Bundle call(String method, String path, Bundle extras) {
		// The path passed to call() becomes the file that later opens use, for example the
		// temp_picture.jpg that ProfileTest checks. The answer is always the same media Uri.
		file = new File(path);
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://" + MediaStore.AUTHORITY + "/external/images/media/1"));
		return out;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
