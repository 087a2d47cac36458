/*
 * Builds the preferences screen from R.layout.preferences. A username change shows a toast, and
 * while connected it is saved and pushed to the adapter. The picture preference opens an
 * Album/Photo dialog and hands the choice to ProfilePictureManager. Results come back through
 * onActivityResult; only RESULT_OK results are forwarded.
 */
package tormevan.android.anysend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

public class SettingsActivity extends PreferenceActivity
{

	private Activity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
		// The uuid is read once at creation, defaults to an empty string, and is captured by the
		// username listener.
		String uuid = PreferenceManager.getDefaultSharedPreferences(this).getString("pref_uuid", "");
        addPreferencesFromResource(R.layout.preferences);
        EditTextPreference userNamePref = (EditTextPreference) findPreference("pref_user_name");
        userNamePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue)
			{
				Toast.makeText(activity, "Your username has been changed", Toast.LENGTH_SHORT).show();
				// The adapter only hears of the new name while connected, but returning true still
				// saves the preference. It is saved here first, as the peers' update reads it.
				if(ZendActivity.isConnected())
				{
					PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("pref_user_name", newValue.toString()).commit();
					ZendService.adapter.updateLocalName(newValue.toString(), uuid);
				}
				// Returning true lets the framework store the new value, whether or not the client
				// is connected.
				return true;
			}
		});
        
        Preference pictureNamePref = findPreference("pref_pick_picture");
        pictureNamePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				final CharSequence[] items = {"Album", "Photo"};
				
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			    builder.setTitle("Choose a source : ");
			    builder.setItems(items, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int pos) {
			        	// Each pick starts an activity whose result returns to this activity's
			        	// onActivityResult.
			        	ProfilePictureManager.selectAction(activity, pos);
			        }
			    });
			 
			    AlertDialog alert = builder.create();
			    alert.show();
				// Returning true marks the click as handled.
				return true;
			}
			
		});
       
    }
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Cancelled or failed results are dropped, so ProfilePictureManager never sees them and
		// its final branch, which resets the orientation, is not reached for them.
		if (resultCode == RESULT_OK)
		{
			ProfilePictureManager.onActivityResult(this, requestCode, resultCode, data);
		}

	}
}
