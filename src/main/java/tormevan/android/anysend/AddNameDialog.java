/*
 * Shows a popup without a title bar asking for the user's real name, with an explanatory text, one
 * input field and OK and Cancel buttons, each using a font from the app's assets. OK with a
 * non-empty name stores it under "pref_real_name" in the default shared preferences, then calls
 * sendPendingFriend on the FriendsAdapter that opened the dialog, and closes. Cancel closes
 * without saving or calling the adapter. The window takes 90% of the display width and a
 * density-scaled fixed height.
 */
package tormevan.android.anysend;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class AddNameDialog extends Dialog {

	/**
	 * Popup dialog to set the user's real name
	 * @param context
	 * @param theme
	 * @param adapter FriendsAdapter that called to popup
	 */
	public AddNameDialog(Activity context, int theme, final FriendsAdapter adapter) {
		super(context, theme);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		Typeface face = Typeface.createFromAsset(context.getAssets(),"fonts/maven.ttf");
		Display display = context.getWindowManager().getDefaultDisplay(); 
		int width = display.getWidth();
		
		this.setContentView(R.layout.add_name_popup);

		TextView tv;

		tv = (TextView) findViewById(R.id.friend_title);
		tv.setTypeface(Typeface.createFromAsset(context.getAssets(),"fonts/maven_bold.ttf"));
		
		tv = (TextView) findViewById(R.id.enter_name_text);
		tv.setTypeface(Typeface.createFromAsset(context.getAssets(),"fonts/maven.ttf"));

		final EditText editName = (EditText) findViewById(R.id.user_name);
		editName.setTypeface(Typeface.createFromAsset(context.getAssets(),"fonts/birthday.ttf"));

		Button okButton = (Button) findViewById(R.id.ok_button);
		okButton.setTypeface(face);

		Button cancelButton = (Button) findViewById(R.id.cancel_button);
		cancelButton.setTypeface(face);
		
		// The editor is created once when the dialog is built and reused by every OK click.
		final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();


		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String name = editName.getText().toString();
				// An empty name is ignored and the dialog stays open.
				if(name.length()>0){
					editor.putString("pref_real_name", name);
					// commit writes synchronously, so the name is stored before sendPendingFriend
					// runs.
					editor.commit();
					adapter.sendPendingFriend();
					cancel();
				}
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancel();
			}
		});

		setCancelable(true);

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(getWindow().getAttributes());

		final float scale = context.getResources().getDisplayMetrics().density;

		lp.width = (int) (width * 0.90);
		// For example, density 1.5 gives 360 px height.
		lp.height = (int) (240*scale);

		getWindow().setAttributes(lp);

	}

}
