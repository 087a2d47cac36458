/*
 * Shows a preference screen with one checkbox per stored user, where each checkbox controls
 * whether transfers from that user are accepted. On creation it loads the user list from
 * ZendDatabase and builds a CheckBoxPreference titled with each user's current name. It adds a
 * summary when the current name differs, ignoring case, from the name the user was added under.
 * Each toggle is written back through insertUser with that user's uuid and both names.
 */
package tormevan.android.anysend;

import android.app.Activity;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import java.util.Vector;

public class SettingsTrustedUsers extends PreferenceActivity{
	private Activity activity;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    // Kept so the anonymous listener below can hand a Context to ZendDatabase.
	    activity = this;
	    addPreferencesFromResource(R.layout.preferences_trusted_users);
	    
	    Vector<User> users = ZendDatabase.getInstance(this).getUserList();
	    for(int i = 0; i < users.size(); i++) {
	    	User user = users.elementAt(i);
	    	
	        PreferenceScreen preferenceScreen = this.getPreferenceScreen();

	        CheckBoxPreference pref = new CheckBoxPreference(this);
	        pref.setTitle(user.name);
	        if (!user.name.equalsIgnoreCase(user.oldName)) {
        		pref.setSummary("added as " + user.oldName);
	        }
	        pref.setChecked(user.accept_transfer);
	                
			final String name = user.name;
			final String oldName = user.oldName;
			final String uuid = user.uuid;
			pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
					
					// A CheckBoxPreference reports its new state as a Boolean, so only the string
					// "true" counts as accepting; returning true lets the checkbox keep the new
					// state.
					ZendDatabase.getInstance(activity).insertUser(uuid, name, oldName, newValue.toString().equals("true"));
					
					return true;
				}
			});
			preferenceScreen.addPreference(pref);
	    }
	    
	}

}
