/*
 * Shows a two-button screen. The settings button opens SettingsActivity and closes this screen.
 * The close button closes it and then calls quit on the static TabZendActivity.activity.
 */
package tormevan.android.anysend;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * The menu of API levels 11 to 13, whose tab layout has no options menu: the same two entries as
 * menu_general.
 */
public class HCMenuActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hc_menu);

		findViewById(R.id.settings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(HCMenuActivity.this, SettingsActivity.class));
				finish();
			}
		});

		findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				// Reads the static field, so a TabZendActivity must have set it before close is
				// tapped.
				TabZendActivity.activity.quit();
			}
		});
	}
}
