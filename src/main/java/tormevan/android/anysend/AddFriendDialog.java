/*
 * Shows a popup without a title bar for adding a friend, with a name field, an email field and OK
 * and Cancel buttons, each given a font loaded from the app's assets. OK builds a Friend from the
 * two fields, passes it to FriendActivity.addFriend and closes the dialog. Cancel only closes it.
 * The window is sized to 90% of the display width and a fixed height in density-scaled pixels.
 */
package tormevan.android.anysend;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class AddFriendDialog extends Dialog {

	/**
	 * Popup dialog to add friend (friends tab)
	 * @param context
	 * @param theme
	 */
	public AddFriendDialog(Activity context, int theme) {
		super(context, theme);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Loaded once and shared by both buttons, while the other views each load their own
		// typeface.
		Typeface face = Typeface.createFromAsset(context.getAssets(),"fonts/maven.ttf");
		Display display = context.getWindowManager().getDefaultDisplay(); 
		int width = display.getWidth();
		
		this.setContentView(R.layout.add_friend_popup);

		TextView tv;

		tv = (TextView) findViewById(R.id.friend_title);
		tv.setTypeface(Typeface.createFromAsset(context.getAssets(),"fonts/maven_bold.ttf"));

		final EditText editName = (EditText) findViewById(R.id.friend_name);
		editName.setTypeface(Typeface.createFromAsset(context.getAssets(),"fonts/birthday.ttf"));

		final EditText editEmail = (EditText) findViewById(R.id.friend_email);
		editEmail.setTypeface(Typeface.createFromAsset(context.getAssets(),"fonts/birthday.ttf"));

		Button okButton = (Button) findViewById(R.id.ok_button);
		okButton.setTypeface(face);

		Button cancelButton = (Button) findViewById(R.id.cancel_button);
		cancelButton.setTypeface(face);


		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String name = editName.getText().toString();
				String email = editEmail.getText().toString();
				// Both fields must be non-empty, or the click does nothing and the dialog stays
				// open; the length check does not trim, so text made only of spaces passes.
				if(name.length()>0 && email.length()>0){
					Friend f = new Friend(name, email);
					FriendActivity.addFriend(f);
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
		// Copying the current attributes first means only width and height change below.
		lp.copyFrom(getWindow().getAttributes());

		final float scale = context.getResources().getDisplayMetrics().density;

		lp.width = (int) (width * 0.90);
		// For example, a 720 px wide display gives 648 px width, and density 2.0 gives 510 px
		// height.
		lp.height = (int) (255*scale);

		getWindow().setAttributes(lp);
		
		

	}

}
