/*
 * Backs a list of friends to invite: a header row, the friends passed in, the friends stored in
 * ZendDatabase, then one add-friend row. getView binds each friend row and its invite button. The
 * button's state comes from a per-email sent flag in the default shared preferences and from the
 * friend's loading flag. sendFriend posts the invitation through HTTPLoader, and its callbacks set
 * the sent flag, clear loading and refresh the list. When no real name is saved, the friend is
 * held and FriendActivity is asked for a name; sendPendingFriend then sends it.
 */
package tormevan.android.anysend;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Vector;

import org.json.JSONObject;

public class FriendsAdapter extends BaseAdapter {

	/**
	 * Holds the per-email sent flags; the shared editor commits them from the send callback.
	 */
	SharedPreferences pref;
	SharedPreferences.Editor editor;

	Vector<Friend> friends;
	/**
	 * Loaded from the database at construction and appended to by addFriend, so these rows follow
	 * the friends list.
	 */
	Vector<Friend> addedFriends;
	LayoutInflater inflater;
	private Typeface mavenBold;
	private Typeface maven;

	private static final int ROW_HEADER = 0;
	private static final int ROW_FRIEND = 1;
	private static final int ROW_ADD_FRIEND = 2;

	FriendActivity context;
	/**
	 * The friend whose send waits for a real name; set by sendFriend and consumed by
	 * sendPendingFriend.
	 */
	private Friend selected = null;
	
	public FriendsAdapter(FriendActivity context, Vector<Friend> friends) {
		
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		editor = pref.edit();
		
		this.friends = friends;
		
		this.addedFriends = ZendDatabase.getInstance(context).getFriends();
		
		this.inflater = (LayoutInflater)context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mavenBold = Typeface.createFromAsset(context.getAssets(), "fonts/maven_bold.ttf");
		this.maven = Typeface.createFromAsset(context.getAssets(), "fonts/maven.ttf");
		
		this.context = context;
	}
	
	/**
	 * Loading is set before the send so the new row shows the spinner at once, unless sendFriend
	 * clears it to ask for a name.
	 */
	public void addFriend(Friend f) {
		f.loading = true;
		sendFriend(f);
		ZendDatabase.getInstance(context).insertFriend(f);
		this.addedFriends.addElement(f);
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		// The two extra rows are the header and the add button; with 3 friends and 2 added friends
		// the count is 7.
		return this.addedFriends.size() + this.friends.size() + 2;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public int getViewTypeCount() {
		return 3;
	}
	
	public boolean isAddButton(int position) {
		return position == this.addedFriends.size() + this.friends.size() + 1;
	}
	
	public int getItemViewType(int position) {
		// Only position 0 is the header, and only the last position reaches the add-button test,
		// since getCount caps positions at friends plus added friends plus 1.
		return position == 0 ? ROW_HEADER : position >= this.addedFriends.size() + this.friends.size() + 1 ? ROW_ADD_FRIEND : ROW_FRIEND;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		int type = this.getItemViewType(position);
		Log.v("TEST", "position=" + position + " type=" + type);
		
		LinearLayout layout;
		// A recycled view is reused as is, which relies on the list passing back a view of the
		// same type; fonts are set only when a row is first inflated.
		if(convertView != null) {
			layout = (LinearLayout)convertView;
		} else if(type == ROW_HEADER) {
			layout = (LinearLayout)this.inflater.inflate(R.layout.friends_header, null);
			TextView tv = (TextView)layout.findViewById(R.id.friend_header_text);
			tv.setTypeface(mavenBold);
		} else if (type == ROW_FRIEND) {

			layout = (LinearLayout)this.inflater.inflate(R.layout.friends_row, null);
			TextView tv = (TextView)layout.findViewById(R.id.friend_name);
			tv.setTypeface(mavenBold);
			tv = (TextView)layout.findViewById(R.id.friend_email);
			tv.setTypeface(maven);
		} else {
			layout = (LinearLayout)this.inflater.inflate(R.layout.friends_add, null);
			TextView tv = (TextView)layout.findViewById(R.id.friend_add_text);
			tv.setTypeface(mavenBold);
		}
		
		// Positions 1 to friends.size() index friends and later positions index addedFriends, so
		// with 3 friends position 4 gives addedFriends element 0.
		if(type == ROW_FRIEND) {
		
			// Rows after the initial friends list come from the locally added friends
			final Friend f = (position > this.friends.size()) ? this.addedFriends.elementAt(position - this.friends.size() - 1) : this.friends.elementAt(position - 1);
			TextView tv = (TextView)layout.findViewById(R.id.friend_name);
			tv.setText(f.name);
			tv = (TextView)layout.findViewById(R.id.friend_email);
			tv.setText(f.email);
			Button b = (Button)layout.findViewById(R.id.friend_button);
			LinearLayout spin = (LinearLayout)layout.findViewById(R.id.spinner);
			
			// A successful send stores this flag, so a friend invited once keeps a disabled button
			// even in a new adapter.
			boolean sent = pref.getBoolean("friend." + f.email, false);
			if(!sent) {
				b.setBackgroundResource(R.drawable.friend_button_selector);
				b.setClickable(true);
				b.setEnabled(true);
			} else {
				b.setBackgroundResource(R.drawable.friend_button_sent);
				b.setClickable(false);
				b.setEnabled(false);
			}
			
			// While a send is in flight the button is hidden and the spinner shown. The send
			// callbacks clear loading, and so does a send held back for the real name.
			if(f.loading) {
				b.setVisibility(View.GONE);
				spin.setVisibility(View.VISIBLE);
			} else {
				b.setVisibility(View.VISIBLE);
				spin.setVisibility(View.GONE);
			}
			
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					sendFriend(f);
				}
			});
		}
			
		return layout;
	}

	/**
	 * With a saved real name, posts a JSON body with the app key, the friend's name and address
	 * under "to" and the sender's name under "from", then shows the spinner; without a name it
	 * defers the send.
	 */
	public void sendFriend(final Friend friend) {
		
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_real_name", "");
		if(name.length() == 0) {
			
			// Nothing is in flight until the name is saved and the send goes out.
			friend.loading = false;
			selected = friend;
			context.askForName();
			
		} else {
		
			HTTPListener sendListener = new HTTPListener() {
				
				@Override
				public void onSuccess(String response, int code) {
					Toast.makeText(context, "Your invitation has been sent", Toast.LENGTH_SHORT).show();
					context.runOnUiThread(new Runnable() {
						public void run() {
							editor.putBoolean("friend." + friend.email, true);
							editor.commit();
							friend.loading = false;
							notifyDataSetChanged();
						}
					});
				}
				
				@Override
				public void onFinish() {}
				
				@Override
				public void onFailure(int reason) {
					Toast.makeText(context, "Impossible to send the invitation. The email address may be invalid or you may not be connected to internet.", Toast.LENGTH_SHORT).show();
					context.runOnUiThread(new Runnable() {
						public void run() {
							friend.loading = false;
							notifyDataSetChanged();
						}
					});
				}
			};
			
		    try {
		    	JSONObject jsonTo = new JSONObject();
		    	jsonTo.put("name", friend.name);
		    	jsonTo.put("address", friend.email);
		    	JSONObject json = new JSONObject();
		    	json.put("app", "anysend");
		    	json.put("to", jsonTo);
		    	json.put("from", name);
			    String url = "https://sync.example/sync/v2/send_recommendation";
			    HTTPLoader.httpPost(url, json.toString(), sendListener);
			    // Set only once the request is queued; an exception while building the body is
			    // only printed and leaves loading as it was.
			    friend.loading = true;
			    this.notifyDataSetChanged();
		    } catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Call after the real name is saved: it re-runs sendFriend for the held friend and clears the
	 * hold.
	 */
	public void sendPendingFriend() {
		sendFriend(selected);
		selected = null;
	}
}
