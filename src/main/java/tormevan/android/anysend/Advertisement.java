/*
 * Holds one advertisement's four string fields, filled from a JSON object by fromJSONObject.
 */
package tormevan.android.anysend;

import org.json.JSONObject;

public class Advertisement {
	
	public String destination;
	public String destination_icon;
	public String content;
	public String id;
	
	public static Advertisement fromJSONObject (JSONObject ad_json){
		Advertisement ad = new Advertisement();
		try {
			ad.destination = ad_json.getString("destination");
			ad.destination_icon = ad_json.getString("destination_icon");
			ad.content = ad_json.getString("content");
			ad.id = ad_json.getString("id");
		} catch (Exception e){e.printStackTrace();}
		return ad;
	}

}
