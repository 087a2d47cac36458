/*
 * Shows a prompt that asks the user to accept or reject an incoming transfer, built from the
 * intent's sender, infoNumber, uuid and receiving_id extras. While resumed, the instance is
 * registered in a static map under its uuid, so closePopUp can finish it from elsewhere; pausing
 * removes the entry. Each button finishes the popup, passes the decision to the ZendActivity
 * singleton with infoNumber and receivingID, and stores the sender through ZendDatabase. The last
 * insertUser argument is true only for the always button.
 */
package tormevan.android.anysend;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

public class PopupActivity extends Activity
{
	private String sender;
	private int infoNumber;
	private String uuid;
	private String receivingID;
	private Activity activity;
	
	/**
	 * Holds the popup that is currently resumed for each uuid. A second popup with the same uuid
	 * replaces the first entry, and a missing uuid extra is stored under the null key.
	 */
	private static HashMap<String, PopupActivity> map = new HashMap<String, PopupActivity>();
	private boolean actionExecuted = false;
	
	public void onResume()
	{
		super.onResume();
		map.put(uuid,this);	
	}
	
	protected void onPause()
	{
		super.onPause();
		// Because the entry is removed on pause, closePopUp cannot finish a popup that is paused
		// or stopped.
		map.remove(uuid);
	}
	
	/**
	 * Finishes the resumed popup registered for this uuid, and does nothing if there is none.
	 */
	public static void closePopUp(String uuid)
	{
		PopupActivity activity = map.get(uuid);
		if (activity != null)
			activity.finish();
	}
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popup_accept_transfer);
		int rotation = getWindowManager().getDefaultDisplay().getRotation();
		
        // Rotations 90 and 270 use popup_accept_transfer; rotations 0 and 180 use
        // popup_accept_transfer_horizontal.
        if (rotation != Surface.ROTATION_0 && rotation != Surface.ROTATION_180)
        {
            setContentView(R.layout.popup_accept_transfer);
        }
        else
        {
        	setContentView(R.layout.popup_accept_transfer_horizontal);
        }
        
		Display display = getWindowManager().getDefaultDisplay(); 
		// The window takes 90% of the display width and 80% of its height, truncated: a 1080x1920
		// display gives 972x1536.
		int width = (int)(display.getWidth()*0.9); 
		int height = (int)(display.getHeight()*0.8); 
	
		getWindow().setLayout(width, height);
		Intent intent = getIntent();
		sender = intent.getStringExtra("sender");
		// If the extra is absent, infoNumber is 0.
		infoNumber = intent.getIntExtra("infoNumber", 0);
		uuid = intent.getStringExtra("uuid");
		receivingID = intent.getStringExtra("receiving_id");
		activity = this;
		Button ok_button = (Button) findViewById(R.id.ok_button);
		Button cancel_button = (Button) findViewById(R.id.cancel_button);
		Button always_button = (Button) findViewById(R.id.always_button);
		Typeface maven = Typeface.createFromAsset(getAssets(), "fonts/maven.ttf");
		ok_button.setTypeface(maven);
		cancel_button.setTypeface(maven);
		always_button.setTypeface(maven);
		
		ImageView imgv = (ImageView) findViewById(R.id.popup_picture);
		imgv.setImageBitmap(ZendService.getUserPicture(sender));
		
		
		TextView tv = (TextView) findViewById(R.id.popup_sender);
		tv.setText(sender);
		tv.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/maven_bold.ttf"));
		TextView tv1 = (TextView) findViewById(R.id.popup_text);
		tv1.setTypeface(maven);
		TextView tv2 = (TextView) findViewById(R.id.popup_accept);
		tv2.setTypeface(maven);
		
		final ZendDatabase db = ZendDatabase.getInstance(this);
		
		ok_button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				activity.finish();
				// The sender name fills both name arguments of insertUser; false as the last
				// argument separates this choice from the always button.
				ZendActivity.getInstance().acceptFile(infoNumber, receivingID);
				actionExecuted = true;
				db.insertUser(uuid, sender, sender, false);
            }
        });
				
				
		always_button.setOnClickListener(new View.OnClickListener()
		{
			@Override
            public void onClick(View v)
			{
				activity.finish();
				ZendActivity.getInstance().acceptFile(infoNumber, receivingID);
				actionExecuted = true;
				// Same as OK except that true is stored as the last argument.
				db.insertUser(uuid, sender, sender, true);
			}
		});
		
		
		cancel_button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				activity.finish();
				// The sender is recorded even when the transfer is rejected.
				ZendActivity.getInstance().rejectFile(infoNumber, receivingID);
				actionExecuted = true;
				db.insertUser(uuid, sender, sender, false);
			}
		});
		
	}
	
}
