/*
 * Lists every email address in the device contacts as a friend row, with a close button and an add
 * entry that opens the add-friend dialog. The adapter is held in a static field so the static
 * addFriend can reach it, and askForName opens a second dialog bound to that adapter.
 */
package tormevan.android.anysend;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.util.Vector;

public class FriendActivity extends Activity
{
	private static final int ADD_FRIEND_DIALOG = 0;
	private static final int ADD_NAME_DIALOG = 1;
	
    private ListView friendList;
    /**
     * Replaced on each onCreate; addFriend throws a NullPointerException if it is called before
     * any onCreate has run.
     */
    private static FriendsAdapter adapter;
    
	/** Called when the activity is first created. */
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView(R.layout.popup_friends);
        
        friendList = (ListView)this.findViewById(R.id.friendsList);
        
        Button closeButton = (Button) findViewById( R.id.close_button );
        closeButton.setOnClickListener( new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				FriendActivity.this.finish();
			}
		});
        
        // The column order fixes the indexes read below: 1 is the display name and 2 is the email
        // address.
        final String[] PROJECTION = new String[] {
			    ContactsContract.CommonDataKinds.Email._ID,
			    ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
			    ContactsContract.CommonDataKinds.Email.DATA,
			    ContactsContract.CommonDataKinds.Email.PHOTO_ID
			};
        
        ContentResolver cr = getContentResolver();
        Cursor contactCursor = cr.query(
		   ContactsContract.CommonDataKinds.Email.CONTENT_URI,
		    PROJECTION,
		    null, null, null);
        
        // One Friend is made per email row, so a contact with two addresses appears twice; an
        // empty result skips the loop.
        boolean process = contactCursor.moveToFirst();
        
        Vector<Friend> friends = new Vector<Friend>();

        while (process)
        {
        	String email = contactCursor.getString(2);
			String name = contactCursor.getString(1);
			Friend f = new Friend( name, email );
        	
			//add person
        	friends.addElement( f );
			
			process = contactCursor.moveToNext();
        }
        contactCursor.close();
        
        adapter = new FriendsAdapter( this, friends );
        friendList.setAdapter( adapter );
        
        friendList.setOnItemClickListener( new AdapterView.OnItemClickListener(){
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		// Only the adapter's add entry reacts to a click; friend rows do nothing here.
        		if ( adapter.isAddButton( position ) )
        			showDialog( ADD_FRIEND_DIALOG, null );
        	}
        });
    }
    
    @Override
	protected Dialog onCreateDialog( int id, Bundle bundle ) {
    	Dialog dialog = null;
    	if ( id == ADD_NAME_DIALOG )
    		dialog = new AddNameDialog( this, R.style.Theme_Toto, adapter );
    	else
    		dialog = new AddFriendDialog( this, R.style.Theme_Toto );
		return dialog;
	}
    
    public static void addFriend( Friend f ) {
    	adapter.addFriend( f );
    }
    
    /**
     * Opens the name dialog through the same managed-dialog path as the add entry.
     */
    public void askForName() {
		showDialog( ADD_NAME_DIALOG, null );
    }
}
