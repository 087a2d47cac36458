/*
 * Picks free names for received files and folders in the download folder, and keeps a list of
 * removed device names in the default shared preferences. For names, it lists entries matching the
 * base name with an optional "(n)" suffix, sorts them with AlphabeticComparator and takes the next
 * number after the last entry. The removed-device list is one string joined with ",,,,".
 * putRemovedDevices appends a name to it, and needRestartService takes a name out and reports
 * whether it was there.
 */
package tormevan.android.anysend;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

public class Util {
	public static final String TAG = Util.class.getSimpleName();
    
    /**
     * Everything from the last dot on is treated as the extension; a name without a dot has none.
     */
    public final static String getFileName(Context context, String orgName)
    {
    	// For "a.b.txt" the split gives filename "a.b" and ext ".txt".
    	int index = orgName.lastIndexOf('.');
    	if (index < 0) index = orgName.length();
    	String filename = orgName.substring(0, index);
    	String ext = orgName.substring(index, orgName.length());
    	
    	String newFile = null;
    	// Matches the base name, optionally followed by "(n)", then the extension; both names are
    	// quoted.
    	String reName = Pattern.quote(filename) + "(\\(\\d{1,}\\)|)" + Pattern.quote(ext);
    	
    	File downloadPath = new File(context.getString(R.string.download_folder));
    	String[] list = downloadPath.list(new DirFilter(reName));
    	for (int j = 0; j < list.length; j++) {
    		// The extension is cut off so the sort compares base names and suffixes only.
    		list[j] = list[j].substring(0, list[j].length() - ext.length());
    	}
    	Arrays.sort(list, new AlphabeticComparator());
    	
    	int i = 0;
    	// The sort puts the highest number last. With no numbered match the result is "(1)". For
    	// "a.txt" with "a" and "a(1)" present, the last sorted entry "a(1)" gives "a(2).txt".
    	if (list.length > 0 && list[list.length - 1].length() > filename.length()) {
    		String lp = list[list.length - 1] + ext;
    		// The number is read from between the last pair of parentheses, so "a(1)" gives 1.
    		i = Integer.valueOf(lp.substring(lp.lastIndexOf('(') + 1, lp.lastIndexOf(')')));
    		newFile = filename + "(" + (i + 1) + ")"  + ext;
    	} else {
    		// Here i is still 0, so the result is "(1)" even when the plain name is absent.
    		newFile = filename + "(" + (i + 1) + ")"  + ext;
    	}
    	
    	
    	return newFile;
    }
    
    public final static String getFolderName(Context context, String orgName)
    {
    	// Slashes are dropped so the result stays a single path segment.
    	String cleanedOrgName = orgName.replace("/", "");
    	String newFolder = null;
    	File downloadPath = new File(context.getString(R.string.download_folder));
    	
    	// The random UUID survives only when the cleaned name is empty.
    	newFolder = UUID.randomUUID().toString();
		String reName = Pattern.quote(cleanedOrgName) + "(\\(\\d{1,}\\)|)";
		
    	if (!cleanedOrgName.equals("")) {
	    	String[] list = downloadPath.list(new DirFilter(reName));
	    	Arrays.sort(list, new AlphabeticComparator());
		    	newFolder = UUID.randomUUID().toString();
	    	// With "pics" and "pics(3)" present, the last sorted entry gives "pics(4)"; with only
	    	// "pics" present, the result is "pics(1)".
	    	if (list.length > 0 && list[list.length - 1].length() > cleanedOrgName.length()) {
	    		String lp = list[list.length - 1];
	    		int i = Integer.valueOf(lp.substring(lp.lastIndexOf('(') + 1, lp.lastIndexOf(')')));
	    		newFolder = cleanedOrgName + "(" + (i + 1) + ")";
	    	} else {
	    		newFolder = cleanedOrgName + "(1)";
	    	}
    	}
    	
    	return newFolder;
    }
    
    public static boolean needRestartService(Context context, String name) {
    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
    	List<String> devices = new LinkedList<String>();
    	String savedDevices = pref.getString("removed_devices", "");
    	boolean isBack = false;
    	if (!savedDevices.equals("")) {
    		devices = new LinkedList<String>(Arrays.asList(savedDevices.split(",,,,")));
    	}
    	// The name counts as returning only if it was saved as removed; it is then taken off the
    	// saved list.
    	if (devices.contains(name)) {
    		isBack = true;
    		devices.remove(name);
    	}
    	
    	final SharedPreferences.Editor editor = pref.edit();
    	// An empty list is saved as "", which later reads back as no devices.
    	String joinedDevices = Util.implodeArray(devices.toArray(), ",,,,");
        editor.putString("removed_devices", joinedDevices);
        editor.commit();
    	
    	return isBack;
    }
    
    public static void putRemovedDevices(Context context, String name) {
    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
    	List<String> devices = new LinkedList<String>();
    	String savedDevices = pref.getString("removed_devices", "");
    	if (!savedDevices.equals("")) {
    		devices = new LinkedList<String>(Arrays.asList(savedDevices.split(",,,,")));
    	}
    	devices.add(name);
    	
    	final SharedPreferences.Editor editor = pref.edit();
    	String joined = "";
    	if (devices.size() > 1) {
    		joined = Util.implodeArray(devices.toArray(), ",,,,");
    	} else if (devices.size() == 1){
    		// A single name gets a trailing separator; String.split drops trailing empty strings,
    		// so it reads back as one entry.
    		joined = devices.get(0) + ",,,,";
    	}

    	// The flag is set on every add, and neither method here clears it.
    	editor.putBoolean("is_some_devices_remove", true);
        editor.putString("removed_devices", joined);
        editor.commit();
    }
    
	/**
	 * Joins each element's toString with the glue between them; an empty array gives "".
	 */
	private static String implodeArray(Object[] inputArray, String glueString) {
		String output = "";
		if (inputArray.length > 0) {
			StringBuilder sb = new StringBuilder();
	        sb.append(inputArray[0]);
	 
	        for (int i=1; i<inputArray.length; i++) {
	            sb.append(glueString);
	            sb.append(inputArray[i].toString());
	        }
	 
	        output = sb.toString();
		}
        return output;
    }

}
