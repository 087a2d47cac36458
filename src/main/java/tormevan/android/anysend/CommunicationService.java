/*
 * Runs a background TCP listener that accepts peer connections, reads a zero-terminated JSON
 * header from each, and dispatches on its "type": metadata exchange, peer error reports, or an
 * incoming file transfer. A transfer header is size-checked and version-checked first, and its
 * total size is parked in sizeMap for the socket. After the user or trust check accepts,
 * receiveFile answers "accept" and then reads a sequence of per-file headers, each followed by
 * that file's raw bytes. Progress feeds both the downloads screen and an ongoing notification kept
 * in notificationMap. A volatile flag set from another thread can abort the loop at any chunk.
 */
package tormevan.android.anysend;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.RemoteViews;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class CommunicationService extends Service {

	/**
	 * Every finished-transfer notification uses this one fixed ID, so each new one replaces the
	 * previous instead of stacking.
	 */
	private final static int NOTIFICATION_FILE_RECEIVED = 45875;
	/**
	 * Static so that stopListening and onDestroy can close it; closing it makes accept throw and
	 * ends the listener loop.
	 */
	private static ServerSocket serverSocket;
	/**
	 * Static because the static helpers sendMetaData and sendTransferFinishedNotification read it,
	 * so onCreate must have run before they are called.
	 */
	private static SharedPreferences pref;
	public final static String TAG = CommunicationService.class.getSimpleName();
	/**
	 * Holds live progress notifications by ID so later progress updates can change the same
	 * Notification object; entries are removed when the notification is cancelled.
	 */
	private HashMap<Integer, Notification> notificationMap = new HashMap<Integer, Notification>();
	/**
	 * Carries a transfer's total byte count from the header thread to the receive thread;
	 * receiveFile removes the entry, so each socket's size is used once.
	 */
	private ConcurrentHashMap<Socket, Long> sizeMap = new ConcurrentHashMap<Socket, Long>();
	private int currentNotifNumber = 15464; //first id used for progress notifications
	/**
	 * Volatile because cancellTransfer writes it from another thread while receiveFile polls it
	 * between chunks.
	 */
	public volatile boolean userCancelled = false;
	/**
	 * Set in onCreate; the static cancel and notification helpers act through this instance.
	 */
	private static CommunicationService service;
	
    @Override
    public void onCreate() {
        super.onCreate();
        Log.v("COMM", "COM SERVICE CREATE");
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        service = this;
        
    	// Accepting blocks, so the listener runs off the main thread; each accepted socket then
    	// gets its own thread so one slow peer does not hold up the rest.
    	new Thread( new Runnable() {
    		public void run(){
    			boolean listen = true;
    			try {
    	            serverSocket = new ServerSocket(ZendActivity.SERVICE_PORT);
    				// The loop never sets listen to false; it ends only when accept throws, for
    				// example after the server socket is closed.
    				while(listen) {	    					
    		            final Socket s = serverSocket.accept();
    		            Log.v("SOCKET", "NEW SOCKET");
    		            new Thread( new Runnable() {
    		            	public void run(){
    		            		readFileHeader(CommunicationService.this, s);
    		            	}
    		            }).start();
    			  }
    			} catch (Exception e){
    				e.printStackTrace();
    			}
    			Log.v("COM", "FIN DU SERVICE");
    		}
    	}).start();    	
    }
    
    /**
     * Runs receiveFile on a fresh thread, so the caller can invoke this from the UI thread without
     * blocking on network reads.
     */
    public void initiateFileReception(final Socket s, final String uuid, final String receivingID){
    	new Thread( new Runnable() {
    		public void run(){
    			receiveFile(s, uuid, receivingID);
    		}
    	}).start();
    }
    
    @Override
    public void onDestroy() {
    	Log.v("COM", "COM SERVICE ONDESTROY");
		try {
			if(serverSocket!=null)
				serverSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
        super.onDestroy();
    }

    /**
     * Closes the listener if it is still open and drops the reference, so calling this twice does
     * nothing the second time.
     */
    public void stopListening(){
    	if(serverSocket!=null){
	        if(!serverSocket.isClosed()){
		        try {
					serverSocket.close();
				} catch (IOException e) {
				}
	        }
			serverSocket = null;
    	}
    }
    
    /**
     * Reads one header of at most 2000 bytes and acts on its type. Any parse error or missing
     * required field lands in the catch, which closes the socket. Only the file-transfer branch
     * keeps the socket open for later use.
     */
    public void readFileHeader(Context context, Socket socket)
    {
		Log.v("RECEIVE", "RECEIVE FILE");
    	
		try {
    		InputStream is = socket.getInputStream();
		    byte[] headerBytes = new byte[2000];
		   
		    int value, i;
		    // Reads byte by byte so nothing past the header's terminating zero is consumed; the
		    // file or photo bytes that follow stay in the stream for whoever reads next.
		    for(i=0; i<2000; i++){
		    	value = is.read();
		    	headerBytes[i] = (byte) value;
		        if(value<=0)
		        	break;
		    }
		   
		    String temp = new String(headerBytes);
		    // Cuts the text at the first zero byte. A header with no zero in its 2000 bytes gives
		    // indexOf -1, substring throws, and the catch closes the socket.
		    String jsonStringHeader = temp.substring(0, temp.indexOf(0));
		    JSONObject jsonHeader = new JSONObject(jsonStringHeader);
		   
		    Log.i(TAG,"FILE-HEADER:"+jsonStringHeader);
		   
		    String type = jsonHeader.getString("type");
		   
		    if(type.equalsIgnoreCase("metadata-request")){
		    	
		    	// Replies with this device's metadata without a type field; sendMetaData closes
		    	// the socket itself.
		    	sendMetaData(context, socket, false);
		    	    		    	
		   }else if(type.equalsIgnoreCase("metadata-update")){
			    Log.v("METADATA", "UPDATE");
			   
			    // The photo size tells readMetaData how many picture bytes follow the header on
			    // the same socket.
			    String uuid = jsonHeader.getString("uuid");
			    int size = jsonHeader.getInt("photo_size");
			    String name = ZendService.adapter.getDeviceName(uuid);
			    String version = null;
			    String new_name = null;
			    // Version and name are optional here; a missing key throws inside this inner try,
			    // leaves them null, and the update goes on.
			    try {
			    	version = jsonHeader.getString("version");
			    	new_name = jsonHeader.getString("name");
			    } catch (Exception e) {
					e.printStackTrace();
				}
			    // Renames the stored device only when the peer sent a name that differs from the
			    // stored one.
			    if(new_name != null && !new_name.equals(name)){
			    	ZendService.adapter.updateDeviceName(name, new_name, uuid);
			    }
				// A uuid with no stored name is an unknown device, so its metadata is not read and
				// the connection is dropped.
				if(name!=null){
					ZendService.readMetaData(socket, name, new_name, uuid, size, version);
				}else socket.close();

		   }else if (type.equalsIgnoreCase("error-report")){
        	   String error = jsonHeader.getString("error");
        	   String sender = jsonHeader.getString("sender");
        	   //the peer reports this version as outdated
        	   if(error.equals("outdated"))
        		   ZendActivity.showDialog(CustomDialog.TOO_OLD, sender, "receiver", null);
        	   socket.close();
        	   
           }else if (type.equalsIgnoreCase("file-transfer")){		   
        	   //required field, fails the header if missing
        	   jsonHeader.getString("transfer_id");
        	   final String sender = jsonHeader.getString("sender");
        	   final String uuid = jsonHeader.getString("uuid");
        	   String version = jsonHeader.getString("version");
        	   long totalSize = jsonHeader.getLong("file_transfer_size");
        	   
        	   // Both sides are in bytes; the refusal path tells the peer "no space" and shows the
        	   // size in MB to the user.
        	   long freeSpace = getAvailableSpace();
        	   if(freeSpace < totalSize){
        		   errorResponse(socket, "no space");
        		   //not enough storage, size given in MB
        		   ZendActivity.showDialog(CustomDialog.NO_SPACE, sender, (totalSize/1000000)+"", null);
        		   return;
        	   }else if(Device.compareVersion(context, version)<0){
        		   errorResponse(socket, "outdated");
        		   return;
        	   }
        	   // Stored only after both checks pass; refused sockets never get an entry.
        	   sizeMap.put(socket, totalSize);
        	   
        	   // Runs on the UI thread because it creates the receiving row and may show an accept
        	   // pop-up.
        	   ZendActivity.getInstance().runOnUiThread( new Runnable(){
                   public void run() {
        			   final String receivingID = DownloadsActivity.showFileReceiving(sender, "receiving", socket);
               	       // Trusted peers are accepted straight away after their stored name is
               	       // refreshed; others get a pop-up that receives the same socket and
               	       // receiving ID.
               	       if(ZendDatabase.getInstance(ZendActivity.getInstance()).isTrusted(uuid)){       	    	   
            	    	   ZendDatabase.getInstance(ZendActivity.getInstance()).updateUser(sender, uuid);
            	    	   ZendActivity.getInstance().acceptFile(service, socket, uuid, receivingID);
            	       }else{
            	    	   ZendActivity.getInstance().displayPopUp(service, socket, sender, uuid, true, receivingID);
            	       } 
                   }
        	   });
        	   
           }else if (type.equalsIgnoreCase("error")){
           	   Log.i(TAG, "unknow errror"+jsonHeader.getString("error"));   
           	   socket.close();
           }
   		
		} catch (Exception e) {
			// Covers every branch above, so a bad header never leaves the socket open.
			e.printStackTrace();
			try {
				socket.close();
			} catch (IOException e1) {
			}
		}	   
    }
    
    /**
     * Only raises the flag; the receive loop sees it at its next chunk and does the cleanup there.
     */
    public static void cancellTransfer(){
    	service.userCancelled = true;
    }
    
    /**
     * Sends a zero-terminated JSON error such as {"type":"error","error":"no space"} in the same
     * framing the headers use, then closes the stream and the socket.
     */
    public static void errorResponse(Socket socket, String error){
    	JSONObject object;
		try {
			object = new JSONObject();
	    	object.put("type", "error");
	    	object.put("error", error);
	    	OutputStream outputStream = socket.getOutputStream();
	    	outputStream.write(object.toString().getBytes());
	    	outputStream.write(0);
	    	outputStream.flush();
	    	outputStream.close();
	    	socket.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
   }
	
   /**
    * Receives every file of one accepted transfer. It sends "accept", then for each file reads a
    * zero-terminated JSON header with name and size followed by exactly size raw bytes. An empty
    * header ends the transfer, and a single zero byte is sent back as the acknowledgement. Any
    * failure, cancel or short stream goes to the catch, which tells the peer "cancelled", closes
    * the receiving row and cancels the progress notification.
    */
   public void receiveFile( Socket socket, String uuid, String receivingID){
	  
	   // The total comes from the header check in readFileHeader; it drives the overall percentage
	   // across all files.
	   long totalSize = sizeMap.remove(socket);
	   boolean proceed = true;
	   // A cancel that came after the last transfer ended does not carry over to this one.
	   userCancelled = false;
	   String filename = "";
	   int nbFiles = 0;
	   // The first progress notification is created here, before any bytes arrive, and its ID is
	   // reused for every update and the final cancel.
	   ZendService.startTransfer();
	   int notifNumber = sendFileReceivedNotification("Receiving", null);
	   long timeStamp = System.currentTimeMillis();
	   long totalProgress = 0L; //to get total progression of transfer
	      
	   try {
			InputStream is = socket.getInputStream();
			OutputStream outputStream = socket.getOutputStream();
			
			JSONObject j = new JSONObject();
			j.put("type", "accept");
			outputStream.write((j.toString()+"\0").getBytes());
			outputStream.flush();
			
			boolean checkedFolder = true;
			boolean renameFolder = false; 
			String firstLevelDirectory = "";
			String newFirstLevelDirectory = "";
		      
		    // One pass handles one file; the flag is checked again here so a cancel between files
		    // stops the loop.
		    while (proceed && !userCancelled){	
		    	 
		    	 byte[] transferHeaderBytes = new byte[2000];
		    	 int value, i;
		    	 for(i=0; i<2000; i++){
		    	        value = is.read();
		    	        transferHeaderBytes[i] = (byte) value;
		    	        if(value<=0){
		    	        	break;
		    	        }
		    	 }
		    	 // A zero or end-of-stream as the first byte means an empty header, which the
		    	 // sender uses to mark the end of the file list.
		    	 if(i==0){
		    		 proceed = false;
		    		 break;
		    	 }
		    	 String temp = new String(transferHeaderBytes);
				 String jsonStringFileTransfer = temp.substring(0, temp.indexOf(0));
				 JSONObject jsonObj = new JSONObject(jsonStringFileTransfer);		   
				 filename = jsonObj.getString("name");
				 int size = jsonObj.getInt("size");
				 
				    //refuse names that would leave the download folder
				    for(String part : filename.split("/")){
				    	// Any ".." segment throws, which aborts the whole transfer through the
				    	// catch.
				    	if(part.equals(".."))
				    		throw new Exception();
				    }
				 
				    //check if parent folder name does not already exist
				    if(filename.indexOf("/")>0 && checkedFolder){
				    	// Only the first name containing a slash decides whether its top folder
				    	// clashes with an existing one. For example, if "Photos" already exists,
				    	// "Photos/a.jpg" and every later "Photos/..." name are moved under the new
				    	// folder name from Util.getFolderName.
				    	checkedFolder = false;
				    	 firstLevelDirectory = filename.split("/")[0];
				    	
				    	 if(new File(ZendService.getInstance().getString(R.string.download_folder)+firstLevelDirectory).exists()){
				    		 newFirstLevelDirectory = Util.getFolderName(ZendService.getInstance(), firstLevelDirectory);
				    		 renameFolder = true;
				    	 }	    	  
				    }else{
					    if(new File(ZendService.getInstance().getString(R.string.download_folder)+filename).exists()){
				    		filename = Util.getFileName(ZendService.getInstance(), filename);
				    	}
				    }
				    
				    // Replaces only the leading folder name, so "Photos/x/b.jpg" becomes the new
				    // folder name plus "/x/b.jpg".
				    if(renameFolder && filename.startsWith(firstLevelDirectory + "/"))
				    	filename = newFirstLevelDirectory + filename.substring(firstLevelDirectory.length());
				    
				    //create folders if needed
					int indexStart = filename.lastIndexOf('/');
					// With no slash, indexStart is -1 and substring(0, 0) is empty, so the folder
					// path is the download folder itself.
					File file;
					
					String folderPath = ZendService.getInstance().getString(R.string.download_folder)+filename.substring(0, indexStart+1);
					file = new File(folderPath);
					if (!file.exists()){
						file.mkdirs();
					}
					
					folderPath = ZendService.getInstance().getString(R.string.thumbnail_folder)+filename.substring(0, indexStart+1);
					File thumbnailFile = new File(folderPath);
					if (!thumbnailFile.exists()){
						thumbnailFile.mkdirs();
					}
										
					// Math.max keeps a zero total from dividing by zero. For example, 500,000 of
					// 2,000,000 bytes gives 25.
					int tempProgress = (int) ((totalProgress * 100) / Math.max(totalSize, 1));
					DownloadsActivity.setReceivingProgress(filename, receivingID, tempProgress);
							 
					FileOutputStream fos;
					BufferedOutputStream bos;
					
					fos = new FileOutputStream(ZendService.getInstance().getString(R.string.download_folder)+filename);
					bos = new BufferedOutputStream(fos);
					
					byte[] buffer = new byte[1024];
					// Reads are capped at what is left of this file so the next file's header is
					// never swallowed. For example, size 2500 reads 1024, 1024, then 452, and left
					// reaches 0. With size 0, toRead is 0, the first read returns 0, left is 0,
					// and an empty file is written.
					int bytesRead = 0, total = 0, left = size, toRead = min(left, 1024);
					    				    				    					  				   			 				   					 				    
				    do{
				    		// A -1 means the peer closed early; left stays above zero and the
				    		// check after the loop deletes the partial data.
				    		bytesRead = is.read(buffer, 0, toRead);
					    if(bytesRead == -1){
					    	 break;
					    }
					    // totalProgress spans all files and feeds the percentage; total counts
					    // only this file and decides when it is complete.
					    totalProgress = totalProgress + bytesRead;
					    total = total + bytesRead;
					    left = size - total;
					    toRead = min(left, 1024);
					    bos.write(buffer, 0, bytesRead);
					    int progress = (int) ((totalProgress * 100) / Math.max(totalSize, 1));
					    DownloadsActivity.setReceivingProgress(filename, receivingID, progress);	    	    
					    long newTime = System.currentTimeMillis(); 
					    // Limits notification updates to one every 500 ms, while the downloads
					    // screen is updated on every chunk.
					    if(newTime - timeStamp > 500){
					    	updateReceiveNotification(notifNumber, filename, progress);
					    	timeStamp = newTime;
					    }
					    // On a cancel, the peer is told why before the socket is closed; the loop
					    // then exits and the cleanup below runs.
					    if(userCancelled){
					    	JSONObject j2 = new JSONObject();
					    	j2.put("error", "cancelled");
					    	j2.put("type", "error");
					    	outputStream.write((j2.toString()+"\0").getBytes(), 0, (j2.toString()+"\0").getBytes().length);
							outputStream.flush();
							socket.close();
				    	}	    	
					    
				    } while(!userCancelled && left != 0);
				    	
					// The file stream is closed before any deletion, so the partial file can be
					// removed.
					bos.flush();
					bos.close();
					File f = new File(ZendService.getInstance().getString(R.string.download_folder)+filename);
					
					// Deletes the top-level entry of this file, so for a folder transfer the whole
					// folder is removed, not just the current file. The throw then sends control
					// to the shared error path.
					if(userCancelled){
						String fn = filename;
						if(filename.indexOf("/")>0){
							fn = filename.split("/")[0];
						} 
						File f1 = new File (ZendService.getInstance().getString(R.string.download_folder)+fn);
						FolderAdapter.deleteRecursive(f1);
						userCancelled = false;
						throw new Exception();
					}else if(left != 0){
						// A short stream gets the same deletion as a cancel, but the flag is left
						// as it is.
						String fn = filename;
						if(filename.indexOf("/")>0){
							fn = filename.split("/")[0];
						} 
						File f1 = new File (ZendService.getInstance().getString(R.string.download_folder)+fn);
						FolderAdapter.deleteRecursive(f1);
						throw new Exception();
					}

					// Counted only after a file arrived complete; this count picks the
					// notification form and updates the received-files statistic.
					nbFiles++;
									
					// A 100x100 PNG thumbnail is saved under the thumbnail folder at the same
					// relative path, but only for extensions whose MIME type starts with "image".
					int index = filename.lastIndexOf('.');
					if(index != -1){
						String ext = filename.substring(index+1);
						MimeTypeMap mime = MimeTypeMap.getSingleton();
						String type = mime.getMimeTypeFromExtension(ext);
						if(type != null){
							if(type.startsWith("image")){
								// If decoding fails, either bitmap is null and no thumbnail is
								// written, but the received file is kept.
								Bitmap bm = BitmapFactory.decodeFile(f.getPath());
								Bitmap mini = ThumbnailUtils.extractThumbnail(bm, 100, 100);
								if(!(bm==null || mini==null)){								
									FileOutputStream outStream;
									outStream = new FileOutputStream(new File(ZendService.getInstance().getString(R.string.thumbnail_folder)+filename));
									mini.compress(Bitmap.CompressFormat.PNG, 100, outStream);
									outStream.flush();
									outStream.close();
									mini.recycle();
									bm.recycle();
								}
							}
						}
					}
		   }
		   

		   
		   // The single zero byte tells the sender that every file was received.
		   outputStream.write(0);
		   outputStream.flush();
		   
		   // Adds this transfer's file count to the running total kept in preferences.
		   SharedPreferences.Editor editor = pref.edit();
		   editor.putInt("pref_files_received", pref.getInt("pref_files_received", 0)+nbFiles);
		   editor.commit();
		   
		   DownloadsActivity.hideFileReceiving(receivingID, "received successfully");
    	   
    	   ZendService.stopTransfer(false);
    	   
    	   cancelReceiveNotification(notifNumber);
			
			// With more than one file the notification opens the app's file list; with one it
			// opens that file.
			if(pref.getBoolean("pref_notification", false)){
		  		if(nbFiles > 1){		  			
		  			sendTransferFinishedNotification(null, null);
		  		}else{		  			
		  			sendTransferFinishedNotification(filename, Uri.fromFile(new File(ZendService.getInstance().getString(R.string.download_folder)+filename)));
		  		}
		  	}
			
			// The list and its no-file panel change on the UI thread.
			ZendActivity.getInstance().runOnUiThread(new Runnable() {
				public void run() {
					DownloadsActivity.updateAdapter();
				}
			});
			
	   } catch (Exception e) {
		   		// A socket closed by a cancel is skipped here, so the error message is not written
		   		// to it a second time.
		   		if(socket != null && socket.isConnected() && !socket.isClosed()){
		   			errorResponse(socket, "cancelled");
	    		}
		       DownloadsActivity.hideFileReceiving(receivingID, "File transfer cancelled.");
	    	   ZendService.stopTransfer(true);	    	   
	    	   cancelReceiveNotification(notifNumber);
		       Log.v("TRANSFER", "FILE TRANSFER ERROR");
		   }
	   		// Runs on both paths, so the socket is always closed before the thread ends.
	   		try {
				if(!socket.isClosed())
					socket.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
   }
    	   
   /**
    * Sends this device's name, protocol version, uuid and photo size as zero-terminated JSON, then
    * the profile picture's raw bytes and one more zero if the picture exists. With withHeader true
    * the JSON carries type "metadata-update", so a receiver's readFileHeader can dispatch on it;
    * as a reply to a request it has no type.
    */
   public static void sendMetaData(Context context, Socket socket, boolean withHeader){
	   
	   try{
		   
		   File f=new File(ZendService.getInstance().getFilesDir(), "profile_picture.jpg");
		   String userName = pref.getString("pref_user_name", android.os.Build.MODEL);
		   String uuid = pref.getString("pref_uuid", "");
		   JSONObject jsonObj = new JSONObject();
		   jsonObj.put("device", context.getString(R.string.device_type));
		   jsonObj.put("name", userName);
		   jsonObj.put("version", context.getString(R.string.current_protocol_version));
		   jsonObj.put("uuid", uuid);
		   if(withHeader){
			   Log.v("SEND", "SEND META DATA UPDATE");
			   jsonObj.put("type", "metadata-update");
			   jsonObj.put("version", context.getString(R.string.current_protocol_version));
		   }
		   // photo_size lets the receiver know how many picture bytes follow; 0 means only the
		   // header is sent.
		   if(f.exists()){
			   jsonObj.put("photo_size", f.length());
		   }else{
			   jsonObj.put("photo_size", 0);
		   }

		   byte[] jsonBytes = (jsonObj.toString()+"\0").getBytes();
		   OutputStream outputStream;
			   outputStream = socket.getOutputStream();
		   
		   outputStream.write(jsonBytes,0,jsonBytes.length);
		   outputStream.flush();
		   
		   if(f.exists()){
			   FileInputStream fis = new FileInputStream(f);
			   BufferedInputStream bis = new BufferedInputStream(fis); 
			   int i;
			   byte[] buffer = new byte[2000];			   
			   while ((i = bis.read(buffer)) != -1)
			   {
				    outputStream.write(buffer, 0, i);
			   }
			   bis.close();
			   outputStream.write(0);
			   outputStream.flush();
			   outputStream.close();
			   socket.close();
		   }
		   socket.close();

	   } catch (Exception e){
		   e.printStackTrace();
	   }
   }

   
   /**
    * Expects a notification stored under this number by sendFileReceivedNotification and not yet
    * cancelled.
    */
   private void updateReceiveNotification(int number, String filename, int progress){
	    Notification notification = notificationMap.get(number);
	   	notification.contentView.setTextViewText(R.id.title, filename+"...");
   		notification.contentView.setProgressBar(R.id.progressBar1, 100, progress, false);
   		
   		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(number,notification);
   }
   
   /**
    * Removes the map entry too, so later updates for this number no longer find a notification.
    */
   private void cancelReceiveNotification(int number){
   		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(number);
		notificationMap.remove(number);
   }
   
   
   @Override
   public IBinder onBind(Intent intent) {
       return null;
   }
   
   /**
    * Returns the smaller value, used to cap each read to what is left of the current file.
    */
   private int min(int x, int y){
   	if(x>=y){
   		return y;
   	}else return x;
   }
   
   /**
    * Builds the auto-cancelling "received" notification. A null uri means several files and opens
    * the app. A ".url" file opens the address from its "URL=" line, and any other file opens with
    * the MIME type taken from its extension. Sound and vibration follow user preferences.
    */
   public static void sendTransferFinishedNotification(String filename, Uri uri) {
	  		
	  		Log.v("SEND", "SEND NOTIFICATION");
	  		int icon = android.R.drawable.stat_sys_download_done;        
	  	    CharSequence tickerText = null;              
	  	    long when = System.currentTimeMillis();
	  	    
	  	    Notification notification = new Notification(icon, tickerText, when);
	  	    RemoteViews contentView = new RemoteViews(service.getPackageName(), R.layout.notification);
	  	    contentView.setImageViewResource(R.id.image, R.drawable.icon);
	  	    notification.contentView = contentView;
	  	    Context context = service.getApplicationContext();
	  	    
	  	    Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
	  	    CharSequence contentTitle;
	  	    CharSequence contentText;
	  	    	  	    
	  	    if(uri == null){
	  	    	contentTitle = "New files received";
	  	    	contentText = "click to browse them in Any Send";
	  	    	
	  	    	notificationIntent = new Intent("LAUNCH_FROM_NOTIF");
    	  	    notificationIntent.setClass(context, TabZendActivity.class);
	  	    }else{
	  	    	contentTitle = "New file received";
	  	    	contentText = filename;
		  		// Bookmark files are read line by line; without a "URL=" line the intent stays a
		  		// plain view intent with no data.
		  		if(uri.getPath().endsWith(".url")){//FOR BOOKMARKS
		  			String strLine="";
                    boolean found = false;
                    try{
                	 FileInputStream fstream = new FileInputStream(uri.getPath());
                   	 DataInputStream in = new DataInputStream(fstream);
                   	 BufferedReader br = new BufferedReader(new InputStreamReader(in));
                   
                   	
                   	 while ((strLine = br.readLine()) != null)   {
                   		  if(strLine.startsWith("URL=")){
                   			  strLine = strLine.substring(4);
                   			  found = true;
                   			  break;
                   		  }
                   	 }
                   	in.close();
                  }catch (Exception e){ 
                	  e.printStackTrace();
                  }
                  if(found){
                	  notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(strLine));
                	  
                  }  	    
		  		}else{
			  	    // With no extension, no data or type is set on the view intent.
			  	    int index = filename.lastIndexOf('.');
					if(index != -1){
						String ext = filename.substring(index+1);
						MimeTypeMap mime = MimeTypeMap.getSingleton();
						String type = mime.getMimeTypeFromExtension(ext);	        			
						notificationIntent.setDataAndType(uri, type);
					}
		  		}
	  	    }
	  	    
  		    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
	    	    
	    		    // Each preference adds its default with |= so sound and vibration can both be
	    		    // enabled.
	    		    if(pref.getBoolean("pref_notification_sound", false))
	    		    	notification.defaults |= Notification.DEFAULT_SOUND;
	    		    if(pref.getBoolean("pref_notification_vibrate", false))
	    		    	notification.defaults |= Notification.DEFAULT_VIBRATE;
	    		    
	  	    notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
	  	    notification.flags = Notification.FLAG_AUTO_CANCEL; 
			NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(NOTIFICATION_FILE_RECEIVED, notification);
	  }
   
   /**
    * Creates an ongoing progress notification with a fresh ID and stores it in notificationMap so
    * updates can reach it. IDs count up from 15464, so concurrent transfers get separate
    * notifications.
    */
   private int sendFileReceivedNotification(String filename, Uri uri){
	   
	int notifNumber = currentNotifNumber++;
   		
   		Log.v("SEND", "SEND NOTIFICATION");
   	    int icon = android.R.drawable.stat_sys_download;        
   	    CharSequence tickerText = null;              
   	    long when = System.currentTimeMillis();
   	    // Platform level 10 and below use a different progress layout.
   	    int layoutNotif = Build.VERSION.SDK_INT>10 ? 
   	    		R.layout.notification
   	    		: R.layout.notification2;
   	    
   	    Notification notification = new Notification(icon, tickerText, when);
   	    RemoteViews contentView = new RemoteViews(getPackageName(), layoutNotif);
   	    contentView.setImageViewResource(R.id.image, R.drawable.icon);
   	    notification.contentView = contentView;
   	    Context context = getApplicationContext();
   	    	   	    
  	    Intent notificationIntent = new Intent("LAUNCH_FROM_NOTIF");
  	    notificationIntent.setClass(this, TabZendActivity.class);
  	    
   	    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);	    
 	    
   	    //set filename to the file being transferred
	  	notification.contentView.setTextViewText(R.id.title, filename+"...");
	  	notification.contentView.setImageViewResource(R.id.image, android.R.drawable.stat_sys_download_done);
	  	notification.contentView.setProgressBar(R.id.progressBar1, 100, 0, false);
   		
   		notification.contentIntent = contentIntent;    	    
   		// Ongoing, so the user cannot dismiss it while the transfer runs;
   		// cancelReceiveNotification removes it.
   		notification.flags |= Notification.FLAG_ONGOING_EVENT;

   		notificationMap.put(notifNumber, notification);
   		
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(notifNumber, notification);
   		Log.v("SEND", "SENDING NOTIFICATION");
   		
   	return notifNumber;
}
   /**
    * Measures free space on external storage, the same unit the transfer header's size is compared
    * against.
    */
   private long getAvailableSpace(){
	    StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
	    // Both factors are widened to long before multiplying. For example, 4096-byte blocks times
	    // 1,000,000 blocks is 4,096,000,000, which would overflow an int.
	    long bytesAvailable = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
	    Log.v("MEMORY", "Available :"+bytesAvailable/1000000+"MB");
	   return bytesAvailable;
   }
}
