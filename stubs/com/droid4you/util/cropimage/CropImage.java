/*
 * Small working replacement for the crop screen library, which no registry serves. It has no
 * screen: it crops the picture at "image-path" to its centred square, scaled down to 200 pixels
 * when "scale" is set, writes it as a JPEG to "image-save-path" and returns RESULT_OK; a picture it
 * cannot read or write returns RESULT_CANCELED.
 */
package com.droid4you.util.cropimage;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.FileOutputStream;
import java.io.IOException;

public class CropImage extends Activity {

	private static final int SCALED_SIZE = 200;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		Bitmap source = BitmapFactory.decodeFile(getIntent().getStringExtra("image-path"));
		if (source != null) {
			int side = Math.min(source.getWidth(), source.getHeight());
			Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - side) / 2,
					(source.getHeight() - side) / 2, side, side);
			if (getIntent().getBooleanExtra("scale", false) && side > SCALED_SIZE) {
				square = Bitmap.createScaledBitmap(square, SCALED_SIZE, SCALED_SIZE, true);
			}
			try {
				FileOutputStream out = new FileOutputStream(getIntent().getStringExtra("image-save-path"));
				square.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.close();
				setResult(RESULT_OK);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		finish();
	}
}
