/*
 * Backs a list view that shows, top to bottom, one row per transfer in progress, an optional
 * folder title row, then the folder's files newest first. Transfer rows live in a HashMap keyed by
 * a random uid and are mirrored into receivingVector for lookup by position. createProgress,
 * updateProgress, finishProgress and closeProgress change these rows under the adapter's lock and
 * post view work to the UI thread. getView binds each transfer's progress bar and row view back
 * into its Progress, so later updates can change that row without a full refresh. File rows get
 * icons from a thumbnail, an app that can open the type, or a bundled drawable, cached in
 * IconContainer; deletes run on a background task before the file array is rebuilt.
 */
package tormevan.android.anysend;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimerTask;
import java.util.UUID;
import java.util.Vector;

public class FolderAdapter extends BaseAdapter {
	// three view type
	// type 0 : title (just one folder title) = folder_title
	// type 1 : file = file_element
	// type 2 : receiving (files being sent) = receiving_element
	public static final String TAG = FolderAdapter.class.getSimpleName();
	
	/**
	 * Positional copy of the values in receivings, rebuilt whenever the map changes, so its order
	 * follows HashMap iteration rather than creation order. Its size is the number of leading
	 * transfer rows, and every position mapping subtracts it.
	 */
	Vector<Progress> receivingVector;
	
	LayoutInflater inflater;
	/**
	 * 1 when a folder name was given, which adds the title row; it is used as a plain integer in
	 * every row count and position calculation.
	 */
	private int hasname = 0;
	private String name = "";
	private Typeface maven;
	private Typeface mavenBold;
	private Drawable folderPicture;
	/**
	 * Kept sorted by last-modified time, newest first, and replaced rather than changed in place
	 * on delete or updateContent.
	 */
	private File[] files;
	public File folder;
	/**
	 * Adapter position of the row whose delete task is running, or -1 when none is; a directory at
	 * that position shows the system delete icon instead of the folder picture.
	 */
	private int deletePosition = -1;
	/**
	 * Used for resources, the package manager and runOnUiThread; changeContext swaps it when the
	 * hosting activity changes.
	 */
	Activity context;
	HashMap <String, Progress> receivings;
	
	public FolderAdapter( Activity context, File f, File[] content, String name ) {
		this.context = context;
		this.files = content;
		folder = f;
		receivings = new HashMap<String, FolderAdapter.Progress>();
		receivingVector = new Vector<Progress>();
		
		Bitmap bm = BitmapFactory.decodeResource( context.getResources(), R.drawable.folder );		
		folderPicture = new BitmapDrawable( bm );
		
        mavenBold = Typeface.createFromAsset( context.getAssets(), "fonts/maven_bold.ttf" );
        maven = Typeface.createFromAsset( context.getAssets(), "fonts/maven.ttf" );		
		        
        // A null name leaves hasname at 0, so no title row is shown.
        if ( name != null ) {
        	hasname = 1;
        	this.name = name;
        }
        
        // Sorts descending by lastModified: a file stamped 200 sorts before one stamped 100
        // because compare returns -1, and equal stamps give 0. The sort is in place, so the
        // caller's array is reordered too.
        Arrays.sort( files, new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				return f1.lastModified() > f2.lastModified() ? -1
				: f1.lastModified() < f2.lastModified() ? 1 : 0;
			}      
		});
        
        inflater = (LayoutInflater)context.getApplicationContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        
    }
    
    @Override
    public int getCount() {
        // Example: two transfers, a title and five files give 8 rows.
        return files.length + hasname + receivingVector.size();
    }
    
    /**
     * Positions 0 to receivingVector.size()-1 are transfers (type 2), the next position is the
     * title (type 0) when hasname is 1, and the rest are files (type 1). With two transfers and a
     * title, position 2 is the title and position 3 is the first file.
     */
    public synchronized int getItemViewType(int position) {
    	int result = 1;
    	if ( position < receivingVector.size() )
    		result = 2;
    	else if ( position == receivingVector.size() && hasname == 1 )
    		result = 0;
    	return result;
    }
    
    public int getViewTypeCount() {
        return 3;
    }

    public Object getItem(int position) {
        // Transfer rows and the title row both give a negative index here and return null. With
        // two transfers and a title, position 3 gives index 3-1-2 = 0.
        return (position - hasname - receivingVector.size() >= 0) ? 
        		files[position - hasname - receivingVector.size()] : null;
    }
    
    public long getItemId(int position) {
        return position;
    }
        
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        int typeView = getItemViewType( position );
                
        // The tag holds the view type set at inflation, so a recycled view of another type is
        // dropped and a fresh layout is inflated. This means every view this adapter returns must
        // carry an Integer tag.
        if ( convertView == null || ( (Integer)convertView.getTag() ).intValue() != typeView ) {             
        	if ( typeView == 0 )
            	vi = inflater.inflate( R.layout.folder_title, null );
        	else if ( typeView == 1 )
        		vi = inflater.inflate( R.layout.file_element, null);
        	else vi = inflater.inflate( R.layout.receiving_element, null );
            
        	
            vi.setTag( new Integer( typeView ) );
        }
                    
        if ( typeView == 0 ) {
        	TextView tv = (TextView)vi.findViewById( R.id.folder_name );
        	tv.setText(name + " Folder");
        	tv.setTypeface( mavenBold );
        } else if ( typeView == 2 ) {
        	Log.v( "SENDINGPROGRESS", "creating" );
        	TextView receivingText = (TextView)vi.findViewById( R.id.receiving_text );
        	receivingText.setTypeface( maven );
        	TextView receivingPendingText = (TextView)vi.findViewById( R.id.receiving_pending_text );
        	receivingPendingText.setTypeface( maven );
        	TextView tv = (TextView)vi.findViewById( R.id.receiving_finished_message );
        	tv.setTypeface( maven );
        	
        	LinearLayout finished_layout = (LinearLayout)vi.findViewById( R.id.receiving_finished_layout );
        	LinearLayout receiving_layout = (LinearLayout)vi.findViewById( R.id.receiving_progress_layout );
        	LinearLayout pending_layout = (LinearLayout)vi.findViewById( R.id.receiving_pending ); 
        	
        	// Transfer rows come first, so the row position indexes receivingVector directly.
        	Progress p = receivingVector.elementAt( position );
        	
        	// Three states: a transfer not yet started shows the accept prompt panel, an ended one
        	// shows the finished message, and any other shows the progress bar panel.
        	if ( !p.started ) {
				pending_layout.setVisibility( View.VISIBLE );
				finished_layout.setVisibility( View.GONE );
				receiving_layout.setVisibility( View.GONE );
				tv.setText( p.message );
				
        	} else if ( p.ended ) {
        		pending_layout.setVisibility( View.GONE );
				finished_layout.setVisibility( View.VISIBLE );
				receiving_layout.setVisibility( View.GONE );
				tv.setText( p.message );
				
        	} else {
        		pending_layout.setVisibility( View.GONE );
				finished_layout.setVisibility( View.GONE );
				receiving_layout.setVisibility( View.VISIBLE );
        	}
        	receivingPendingText.setText( p.acceptMessage );
        	receivingText.setText( p.filename );
        	// Binding the bar and row view into the Progress lets updateProgress and
        	// finishProgress change this row directly. A recycled view is rebound to whichever
        	// transfer now holds the position.
        	p.pb = (ProgressBar)vi.findViewById( R.id.receiving_bar );
        	p.pb.setMax( 100 );
            p.pb.setProgress( p.percentage );
            p.layout = vi;
            
            Button cancel = (Button)vi.findViewById( R.id.cancel_receiving_button );
            cancel.setOnClickListener( new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The service call takes no uid, so the row this button belongs to is not
					// passed on.
					CommunicationService.cancellTransfer();
				}
			} );
        } else if ( typeView == 1 ) {
        	// Converts the row position to a files index by skipping the transfer rows and the
        	// title row.
        	File f = files[ position - hasname - receivingVector.size() ];
        	
        	TextView filenameView = (TextView)vi.findViewById( R.id.filename );
            ImageView image = (ImageView)vi.findViewById( R.id.typeImage );
            
            
            filenameView.setText( f.getName() );
            
            filenameView.setTypeface( maven );
            
            
            int index = f.getName().lastIndexOf( '.' );
            
            if ( f.isDirectory() ) {
            	if ( position == deletePosition )
            		image.setImageDrawable( context.getResources().getDrawable( android.R.drawable.ic_delete ) );
            	else
            		image.setImageDrawable( folderPicture );
            } else if ( index != -1 ) {
            	// Takes everything after the last dot, lower-cased: report.final.PDF gives pdf.
            	String ext = f.getName().substring( index + 1 ).toLowerCase();
            	MimeTypeMap mime = MimeTypeMap.getSingleton();
            	String type = mime.getMimeTypeFromExtension( ext );
            				
            	// This view intent, carrying the file's MIME type, is what queryIntentActivities
            	// matches below to find an app icon.
            	Intent intent = new Intent( android.content.Intent.ACTION_VIEW );
                
            	boolean pictureFound = false;
                
                intent.setData( Uri.fromFile(f) );
    			
                intent.setType(type);
                
                // .url files are read line by line: AD_TITLE= replaces the displayed name, and
                // AD_ICON= names an image file whose bitmap becomes the icon. type is forced to
                // url so the cache and the fallback below treat all such files as one kind.
                if (ext.equalsIgnoreCase("url")) {
					type = "url";
					try {
					  FileInputStream fstream = new FileInputStream( f.getAbsolutePath() );
					  DataInputStream in = new DataInputStream(fstream);
					  BufferedReader br = new BufferedReader(new InputStreamReader(in));
					  String strLine;
					  while ((strLine = br.readLine()) != null) {
						  
						if( strLine.startsWith("AD_TITLE=") ) {
							// 9 is the length of the AD_TITLE= prefix; the 8 below is the length
							// of AD_ICON=.
							strLine = strLine.substring(9);
							filenameView.setText(strLine);
						}
						
						if( strLine.startsWith("AD_ICON=") ) {
							strLine = strLine.substring(8);
							Bitmap bm = BitmapFactory.decodeFile( strLine );
		    				if ( bm != null ) {
		    					Drawable d = new BitmapDrawable( bm );
		    					image.setImageDrawable( d );
		        				// Cached under the icon file's own path.
		        				IconContainer.add( strLine, d );
		        				pictureFound = true;
		    				}
						}
						
					  }
					  in.close();
					} catch (Exception e) {
					  e.printStackTrace();
					}
				}
                
                // Looked up by both the file path and the type, matching the two kinds of key that
                // add uses below.
                Drawable icon = IconContainer.get( f.getAbsolutePath(), type );
                
                // Runs on a cache miss, and also after an AD_ICON load; in that case pictureFound
                // is already true, so every later step is skipped.
                if ( icon == null || pictureFound ) {
                	Log.v( "CREATING", "CREATING IMAGE " + f.getAbsoluteFile() );
                           	
	                if ( type != null && type.startsWith( "image/" ) ) {
	                	// Thumbnails mirror the download tree: the first match of the download
	                	// folder string is cut from the path and the rest is appended to the
	                	// thumbnail folder, so <download>/a/b.jpg is read from
	                	// <thumbnail>/a/b.jpg. A missing thumbnail leaves pictureFound false and
	                	// falls through to the app icon lookup.
	                	String path = f.getAbsolutePath();
	        			path = path.replaceFirst( ZendActivity.getInstance().getString(R.string.download_folder) , 
	        					"" );
	        			Bitmap bm = BitmapFactory.decodeFile( ZendActivity.getInstance().getString(R.string.thumbnail_folder) + path );
	    				if ( bm != null ) {
	    					Drawable d = new BitmapDrawable( bm );
	    					image.setImageDrawable( d );
	        				IconContainer.add( f.getAbsolutePath(), d );
	        				pictureFound = true;
	    				}
	                } else if ( type == null ) {
						// An unknown MIME type gets the empty-file drawable, which is not cached.
						Bitmap bm = BitmapFactory.decodeResource( context.getResources(), R.drawable.empty_file );
						Drawable d = new BitmapDrawable( bm );
						image.setImageDrawable( d );
						pictureFound = true;
	                }
	                	                
					if ( !pictureFound ) {						
						// A .url file with no icon of its own takes the icon of the first app that
						// opens a web address, caches it under url and returns early. With no such
						// app it falls through to the general lookup.
						if (ext.equalsIgnoreCase("url")) {
							Intent intent2 = new Intent( android.content.Intent.ACTION_VIEW,
									Uri.parse("http://www.google.fr") );
							Iterator<ResolveInfo> iterator = context.getPackageManager()
								.queryIntentActivities( intent2, 0 ).iterator();
					        if ( iterator.hasNext() ) {
					            ResolveInfo match = iterator.next();
					            icon = match.loadIcon( context.getPackageManager() );
		        				image.setImageDrawable( icon );
		        				IconContainer.add( type, icon );
		        				return vi;
					        }
						}
						// The first app able to view the type supplies the icon, which is cached
						// by type so every file of that type reuses it.
						List<ResolveInfo> matches = context.getPackageManager()
							.queryIntentActivities( intent, 0 );
						Iterator<ResolveInfo> iterator = matches.iterator();
				        if ( iterator.hasNext() ) {
				            ResolveInfo match = iterator.next();
				            icon = match.loadIcon( context.getPackageManager() );
	        				image.setImageDrawable( icon );
	        				IconContainer.add( type, icon );
				        } 
				        
				        // With no viewer app, audio types get the bundled audio drawable and all
				        // other types get the app icon, both cached by type. type cannot be null
				        // here, because that case set pictureFound above.
				        if ( matches.size() == 0 ) {	        				        					        	
				        	if ( type.startsWith( "audio/" ) ) {
				        		Bitmap bm = BitmapFactory.decodeResource( context.getResources(), R.drawable.audio );
								Drawable d = new BitmapDrawable( bm );
								image.setImageDrawable( d );
								IconContainer.add( type, d );
				        	}
				        	else {
				        		Bitmap bm = BitmapFactory.decodeResource( context.getResources(), R.drawable.icon );
								Drawable d = new BitmapDrawable( bm );
								image.setImageDrawable( d );
								IconContainer.add( type, d );
				        	}		        					        	
				        }
				        
				        // An APK file shows its own icon, cached by path so it overrides the
				        // shared type entry for this file only.
				        if (  f.getPath().endsWith( ".apk" ) )
				        {
				            String filePath = f.getPath();
				            PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo( filePath,
				            		PackageManager.GET_ACTIVITIES );
				            if(packageInfo!=null) {
				                ApplicationInfo appInfo = packageInfo.applicationInfo;
				                // Pointing sourceDir and publicSourceDir at the archive lets
				                // loadIcon read the icon from the uninstalled package.
				                if( Build.VERSION.SDK_INT >= 8 )
				                {
				                    appInfo.sourceDir = filePath;
				                    appInfo.publicSourceDir = filePath;
				                }
				                icon = appInfo.loadIcon( context.getPackageManager() );
			    				image.setImageDrawable( icon );
			    				IconContainer.add( f.getAbsolutePath(), icon );
				            }
				        }
					}
				} else {
            		Log.v( "EXISTS", "ALREADY EXISTS " + f.getAbsoluteFile() );
            		image.setImageDrawable( icon );
                }
        	}
        }
        return vi;
    }
    
    @SuppressLint("DefaultLocale")
    private String convertSize( long size ) {
    	if ( size >= 1000000000 )
    		return String.valueOf( size / 1000000000 ) + "Go";
    	else if ( size >= 1000000 )
    		return String.valueOf( size / 1000000 ) + "Mo";
    	else if ( size >= 1000 )
    		return String.valueOf( size / 1000 ) + "Ko";
    	return String.valueOf( size ) + "o";
    }
    
    
    /**
     * Offers the file through a chooser titled Share via to any app that accepts a send with a
     * wildcard type. position is an adapter position and must point at a file row.
     */
    public void shareFile( int position ) {
    	position = position - hasname - receivingVector.size();
    	File f = files[ position ];

    	Intent intent = new Intent( android.content.Intent.ACTION_SEND );                    	

    	intent.putExtra( Intent.EXTRA_STREAM, Uri.fromFile( f ) );
    	intent.setType( "*/*" );   

    	context.startActivity( Intent.createChooser( intent, "Share via" ) );
    }
    
    /**
     * Runs on the UI thread from onPostExecute. It converts the adapter position using the row
     * counts at that moment, drops that entry from a copy of the array and refreshes the list.
     */
    public void onDeleteComplete( int position ) {
    	position = position - hasname - receivingVector.size();
    	
    	File file = files[ position ];
        
        int nb = files.length;
        
        ArrayList<File> list = new ArrayList<File>( Arrays.asList( files ) );
        list.remove( position );
        // The new array is one shorter, and the remaining files keep their sort order.
        files = new File[ nb - 1 ];
        list.toArray( files );
        
        notifyDataSetChanged();
    }
    
    /**
     * The task gets the adapter position, not the files index, because deletePosition and
     * onDeleteComplete both work in adapter positions.
     */
    public void deleteFile( int position ) {
    	int realPos = position - hasname - receivingVector.size();
    	File f = files[ realPos ];
    	new DeleteFileTask( position ).execute( f );
    }
    
    /**
     * onPreExecute marks the row, doInBackground deletes off the UI thread, and onPostExecute
     * clears the mark and removes the entry.
     */
    private class DeleteFileTask extends AsyncTask<File, Void, Void> {
        protected int position;

        public DeleteFileTask( int position ) {
          this.position = position;
        }
        
        protected void onPreExecute() {
        	// Refreshing here redraws a directory row with the delete icon while the deletion
        	// runs.
        	deletePosition = position;
        	notifyDataSetChanged();
        	
        }

        protected void onPostExecute( Void unused ) {
        	deletePosition = -1;
        	onDeleteComplete( position );
        }

        @Override
        public Void doInBackground( File... fs ) {
            File f = fs[0];
            if ( f.isDirectory() )
            	deleteRecursive( f );
        	else
        		f.delete();
            
            return null;
        }
    }

    /**
     * Children are deleted depth first, because File.delete removes a directory only when it is
     * empty.
     */
    static void deleteRecursive( File fileOrDirectory ) {
        if ( fileOrDirectory.isDirectory() )
            for ( File child : fileOrDirectory.listFiles() )
                deleteRecursive( child );

        fileOrDirectory.delete();
    }
    
    /**
     * Replaces the array and sorts it in place, newest first, but does not call
     * notifyDataSetChanged; the caller must refresh the list.
     */
    public void updateContent( File[] files ) {
		this.files = files;
		
		Arrays.sort( this.files, new Comparator<File>() {
			@Override
			public int compare( File f1, File f2 ) {
				return f1.lastModified() > f2.lastModified() ? -1
						: f1.lastModified() < f2.lastModified() ? 1 : 0;
			}      
		});
	}
    
    /**
     * State for one transfer row. started and ended choose which panel the row shows, and pb and
     * layout stay null until getView binds a view.
     */
    private class Progress {
    	public int percentage;
    	public String filename;
    	public Socket socket; 
    	public String uid;
    	public String message;
    	public ProgressBar pb;
    	public View layout = null;
    	public String acceptMessage;
    	public boolean ended = false;
    	public boolean started = false;
    	
		public Progress ( String filename, int percentage , Socket socket, String uid ) {
    		this.filename = filename;
    		this.percentage = percentage;
    		this.socket = socket;    
    		this.uid = uid;
    		pb = null;
    		layout = null;
    		acceptMessage = "";
    	}
    }
    
    /**
     * Shows the message as a finished receiving row, which closeProgress removes 2000 ms later,
     * and posts a notification for the file. Runs on the UI thread, where createProgress adds the
     * row before finishProgress looks for it.
     */
    public void notifyAdvertisement(final String message, File f) {
    	String uid = createProgress( "Northwind", "" , null );
    	ZendService.startTransfer();
		ZendService.stopTransfer( false );
    	finishProgress( uid, message );
    	
    	CommunicationService.sendTransferFinishedNotification( message, Uri.fromFile( f ) );
    }
    
    /**
     * Returns a fresh random uid at once. The Progress it keys is created on the UI thread at 0
     * percent, not started, with an accept prompt naming the sender. Rebuilding receivingVector
     * adds one leading row, which moves every later position down by one. The inner lock is
     * reentrant, so running inline on the UI thread inside this synchronized method does not
     * deadlock.
     */
    public synchronized String createProgress( final String userName, final String filename, 
    		final Socket s ) {
    	final String uid = UUID.randomUUID().toString();
    	

    	// Off the UI thread, the uid is returned before this runs, so an update or finish for it
    	// that arrives first finds no entry in receivings. On the UI thread it runs at once.
    	context.runOnUiThread( new Runnable() {
    		@Override
    		public void run() {
    			Progress p = new Progress( filename, 0, s, uid );
    			p.acceptMessage = String.format("%s wants to send you a file.%s Click to accept", 
    					userName, System.getProperty("line.separator"));
    			synchronized ( FolderAdapter.this ) {
    			    receivings.put( uid, p );
    				receivingVector = new Vector<Progress>(receivings.values());
    			}
    				notifyDataSetChanged();
    		}
    	});
    	
    	return uid;
    } 
     
    
    /**
     * Unknown uids are ignored. The first update switches a bound row from the pending panel to
     * the progress panel and sets started. Every update stores the percent so a later getView
     * shows it, and moves the bound bar when there is one.
     */
    public synchronized void updateProgress( final String filename, final String uid, final int percent ) {
    	Progress p = receivings.get( uid );
    	if ( p != null ) {
    		if ( !p.started ) {
    			if ( p.layout != null ) {
    				final LinearLayout finished_layout = (LinearLayout)p.layout.findViewById( 
	    					R.id.receiving_finished_layout );
		        	final LinearLayout sending_layout = (LinearLayout)p.layout.findViewById( 
		        			R.id.receiving_progress_layout );		    
		        	final LinearLayout pending_layout = (LinearLayout)p.layout.findViewById( 
		        			R.id.receiving_pending );
    				context.runOnUiThread(new Runnable() {
    					
    					@Override
    					public void run() {
    						synchronized ( FolderAdapter.this ) {
    							context.runOnUiThread(new Runnable() {
    								
    								@Override
    								public void run() {
    									pending_layout.setVisibility( View.GONE );
    									sending_layout.setVisibility( View.VISIBLE );
    									finished_layout.setVisibility( View.GONE );
    								}
    							});
    						}
    					}
    				});
    			}
    			   			
    			p.started = true;
    		}
    		
    		p.percentage = percent;
    		

    		
    		// postInvalidate may be called from any thread, so the bar redraws even when this runs
    		// on a worker thread.
    		if ( p.pb != null ) {
    			p.pb.setProgress( percent );
    			p.pb.postInvalidate();
    		} 		

	        // A changed name is stored and, when a row is bound, written to its text view on the
	        // UI thread.
	        if ( filename != p.filename ) {
	    		p.filename = filename;
	    		
	    		if ( p.layout != null ) {
	    			final TextView tv = (TextView)p.layout.findViewById( R.id.receiving_text );
	    			context.runOnUiThread( new Runnable() {
						@Override
						public void run() {
	    	    			tv.setText( filename );
						}
	    			} );
	    		}
	        }
    	}
    }
    
    /**
     * An unknown uid goes straight to closeProgress. Otherwise the transfer is marked started and
     * ended, the bound row shows the message, and the row is removed 2000 ms later.
     */
    public synchronized void finishProgress( final String uid, final String message ) {
    	Progress p = receivings.get( uid );
    	if ( p == null ) closeProgress( uid );
    	else {
    		p.started = true;
    		p.ended = true;
    		p.message = message;
    		if ( p.layout != null ) {
	        	final LinearLayout finished_layout = (LinearLayout)p.layout.findViewById( 
    					R.id.receiving_finished_layout );
	        	final LinearLayout sending_layout = (LinearLayout)p.layout.findViewById( 
	        			R.id.receiving_progress_layout );
	        	final LinearLayout pending_layout = (LinearLayout)p.layout.findViewById( 
	        			R.id.receiving_pending );
	                   	
	        	final TextView tv = (TextView)p.layout.findViewById( R.id.receiving_finished_message );
			context.runOnUiThread( new Runnable() {
				@Override
				public void run() {
					tv.setText( message );
					pending_layout.setVisibility( View.GONE );
				    sending_layout.setVisibility( View.GONE );
				    finished_layout.setVisibility( View.VISIBLE );
				}
			} );
	    	}
	
			context.runOnUiThread( new Runnable() {
				@Override
				public void run() {
					// The Handler is created inside runOnUiThread so it attaches to the main
					// looper, because the thread calling finishProgress may have no looper.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
			    		@Override
			    		public void run() {
			    			closeProgress( uid );
			    		}
			    	}, 2000 );
				}
			} );
			
    	}
    }

    /**
     * Removing a uid that is already gone changes nothing, but the vector is still rebuilt, the
     * service is told the transfer closed, and the list is refreshed on the UI thread.
     */
    public synchronized void closeProgress( String uid ) {
    	receivings.remove( uid ); 	
		receivingVector = new Vector<Progress>(receivings.values());
		ZendService.closeTransfer( TabZendActivity.isRunning );
		if ( context != null )
			context.runOnUiThread( new Runnable() {
					@Override
					public void run() {
						notifyDataSetChanged();
					}
				} );
    }
    
    
    
    /**
     * The inflater and typefaces still come from the first activity; only later resource lookups
     * and UI posts use the new one.
     */
    public void changeContext( Activity context ) {
    	this.context = context;
    }
    
    
 
	/**
	 * Only transfer rows open the popup, identified by their uid; title and file positions are
	 * ignored.
	 */
	public synchronized void showPopUp(int position) {
		if (position < receivingVector.size()) {
			Progress p = receivingVector.elementAt(position);
			ZendActivity.displayPopUp(p.uid);
		}
	}
	
    class TestTask extends TimerTask {
    	@Override
    	public void run() {
    		new Thread( new Runnable() {
				
				@Override
				public void run() {
		    		try {
						String id = createProgress( "Sam", "toto", new Socket() );
			    		Thread.sleep( 2000 );
			    		updateProgress( "filename" , id, 50 );
			    		Thread.sleep( 2000 );
			    		finishProgress( id, "hello" );
		    		} catch (InterruptedException e) {
		    			e.printStackTrace();
		    		}
				}
			} ).start();
    	}
    }

    
}
