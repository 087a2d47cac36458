/*
 * Builds a title-less popup whose layout, text and buttons depend on an error-kind constant. The
 * constructor picks a portrait or landscape layout by comparing display height and width. It
 * styles the title, message and OK button with bundled fonts, fills the message from the device
 * name and the first extra field, and wires the buttons. Only TOO_OLD gets a second button, and
 * its OK opens the app's store page; for the other kinds OK just cancels. Last, the window is
 * sized to fixed fractions of the display.
 */
package tormevan.android.anysend;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class CustomDialog extends Dialog {
	
	/**
	 * These four values are the accepted idType kinds; any other value matches no case in the
	 * switch below and sets no layout.
	 */
	public static final int TOO_OLD = 1;
	public static final int NO_SPACE = 2;
	public static final int GENERIC = 3;
	public static final int SENDER_TOO_OLD = 4;
	
	public static final String TAG = CustomDialog.class.getSimpleName();

    public CustomDialog(final Activity context, int theme, int idType, String deviceName, String extraField1, String extraField2) {
        super(context, theme);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        final Typeface mavenFont = Typeface.createFromAsset(context.getAssets(),
                "fonts/maven.ttf");

        WindowManager wm = context.getWindowManager();
        Display d = wm.getDefaultDisplay();
        int width = d.getWidth();
        int height = d.getHeight();

        // Height greater than width picks the vertical layout and anything else the horizontal
        // one, so a square 800 by 800 display counts as landscape. GENERIC reuses the no-space
        // layouts and differs only by the title text set below.
        switch (idType) {
        case TOO_OLD:
        case SENDER_TOO_OLD:
        	if (height > width)
        		setContentView(R.layout.error_popup);
        	else
        		setContentView(R.layout.error_popup_horizontal);
        	break;
        case CustomDialog.NO_SPACE:
        	if (height > width)
        		setContentView(R.layout.no_space_popup);
        	else
        		setContentView(R.layout.no_space_popup_horizontal);
        	break;
        case CustomDialog.GENERIC:
        	if (height > width)
        		setContentView(R.layout.no_space_popup);
        	else
        		setContentView(R.layout.no_space_popup_horizontal);
        	break;
        }

        TextView dialogTitle = (TextView) findViewById(R.id.dialog_title);
        dialogTitle.setTypeface(Typeface.createFromAsset(context.getAssets(),
                "fonts/birthday.ttf"));
        // Only GENERIC replaces the layout's own title text; every other kind keeps what the
        // layout defines.
        if (idType == CustomDialog.GENERIC)
        	dialogTitle.setText("Oops");

        TextView dialogText = (TextView) findViewById(R.id.dialog_text);
        dialogText.setTypeface(Typeface.createFromAsset(context.getAssets(),
                "fonts/maven.ttf"));
        
        // extraField1 must be non-null here. For TOO_OLD, "receiver" gives the incoming-file wording
        // and any other value the outgoing one; for NO_SPACE it is the size in MB.
        if (idType == TOO_OLD) {
        	String str;
        	if (extraField1.equals("receiver"))
				str = String.format("%s is trying to send you a file but your version is not uptodate.", deviceName);
			else
				str = String.format("You cannot sent a file to %s. Your version is not uptodate.", deviceName);

				
        	dialogText.setText(str);
        } else if (idType == SENDER_TOO_OLD) {
        	String str = String.format("%s is trying to send you a file but their version is not uptodate.", deviceName);
        	dialogText.setText(str);
        } else if (idType == NO_SPACE) {
        	String str = String.format("%s wants to send you a %s MB file, but unfortunately you do not have enough space.", deviceName, extraField1);
        	dialogText.setText(str);
        } else if (idType == GENERIC) {
        	String str = String.format("%s could not receive your file. Network stuffs ...", deviceName);
        	dialogText.setText(str);
        }

        Button mOkButton = (Button) findViewById(R.id.ok_button);
        mOkButton.setTypeface(mavenFont);

        // Only TOO_OLD looks up cancel_button. SENDER_TOO_OLD shares the same layouts, but its OK
        // button only cancels.
        if (idType == TOO_OLD) {
        	Button mCancelButton = (Button) findViewById(R.id.cancel_button);
            mCancelButton.setTypeface(mavenFont);
            mOkButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	// The market URI asks a store app to show this package's page; the dialog is
                	// not cancelled here, so it stays open behind the store.
                	Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                    .setData(Uri.parse("market://details?id=" + context.getPackageName()));
                	Log.v("MAlRKET", "market://details?id=" + context.getPackageName()); 
            		context.startActivity(goToMarket);
                }
            });
            mCancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    cancel();
                }
              });
        } else
        			mOkButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cancel();
            }
        });

        setCancelable(true);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
	    lp.copyFrom(getWindow().getAttributes());
	    // Both sizes come from the display read at the start and are truncated by the casts: a
	    // 1080 by 1920 display gives 993 by 1593. copyFrom keeps the window's other attributes.
	    lp.width = (int) (width * 0.92);
	    lp.height = (int) (height * 0.83);
	    getWindow().setAttributes(lp);

    }
}
