package tormevan.android.anysend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class PopupReceiver extends BroadcastReceiver
{
	public static String POPUP_INTENT = "1254785693";
	
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		
		// Any exception while starting the popup is logged and shown as a toast instead of
		// propagating.
		try
		{
			Toast.makeText(context, "hello", Toast.LENGTH_SHORT).show();
			// The broadcast's extras (sender, uuid, infoNumber, receiving_id) go on to the popup.
			Intent popup= new Intent(context, PopupActivity.class);
			popup.putExtras(intent);
			popup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // Do this or you get an exception
			context.startActivity (popup);
			

		}
		catch(Exception e)
		{
			
			Toast.makeText(context, "Erreur.", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
		
		
	}
	

}
