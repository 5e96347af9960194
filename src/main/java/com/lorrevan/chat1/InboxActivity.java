/*
 * Shows the user's inbox as a list fetched from the chat server. onCreate starts GetInboxTask,
 * which downloads JSON in the background; on the main thread it then loads the saved set of read
 * ids into mHshRead and fills ChatAdapter with ItemInbox rows. getView queues missing avatars
 * through queueImageLoad, and ItemBitmapLoadTask fetches them and refreshes the list as each one
 * arrives. Tapping a row or its trash button stores the item in the static mItemInbox, and
 * onDestroy writes mHshRead back to Settings.
 */
package com.lorrevan.chat1;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrevan.chat1.bean.ItemInbox;
import com.lorrevan.chat1.bean.Settings;
import com.lorrevan.chat1.util.Utils;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONObject;

public class InboxActivity extends Activity 
{
	private ListView        mListView;
    protected ChatAdapter   mChatAdapter;
    
    /**
     * Set of inbox ids the user has opened; only the keys matter, every value is "1". It stays
     * null until GetInboxTask finishes, and rows whose id is missing from it are drawn in bold.
     */
    private Hashtable<String, String> mHshRead;
     
    /**
     * Filled by GetInboxTask in the background and read in its onPostExecute; stays null when the
     * request or JSON parsing fails, which leaves the list empty.
     */
    private JSONArray mInboxJSONArr = null;
    
    /**
     * Last row tapped or trashed. Because it is static it outlives this activity; DeleteTask and
     * InboxReadActivity both read it.
     */
    public static ItemInbox mItemInbox;
    
    private GetInboxTask getInboxTask;
    private DeleteTask deleteTask;
    
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        this.setContentView(R.layout.inbox);
        
        mChatAdapter = new ChatAdapter( this );
        
        mListView = (ListView) findViewById( R.id.list );
        mListView.setAdapter( mChatAdapter );
        
        
        mListView.setCacheColorHint( Color.WHITE );
        
        
        mInboxJSONArr = null;
        getInboxTask = new GetInboxTask();
		getInboxTask.execute();
		
		Utils.addAdvert(this);
    }
    
    protected void onResume()
    {
        super.onResume();
    }
    
    protected void onPause()
    {
    	super.onPause();
    }
    
    protected void onDestroy()
    {
    	super.onDestroy();
    	// Dialogs are dismissed so none stays attached to the finished activity; deleteTask exists
    	// only after a trash click.
    	getInboxTask.dialog.dismiss();
    	if (deleteTask != null)
    		deleteTask.dialog.dismiss();
    	// store the list of read messages
    	try
    	{
    		StringBuffer sb = new StringBuffer();
	    	// The read ids are saved as one comma-separated string plus their count. For ids 12
	    	// and 40 the buffer becomes "12,40," and the trailing comma is cut, giving "12,40"
	    	// with a count of 2; Hashtable gives no key order. When the set is empty nothing is
	    	// written, so the stored value is left as it was.
	    	Enumeration<String> iter = mHshRead.keys();
	    	
	    	while (iter.hasMoreElements()) 
	    	{
	    		String sKey = iter.nextElement();	    		
	    		sb.append(sKey).append(',');
	    	}
	    	if (sb.length()>0)
	    	{
	    		String sKeys = sb.toString();
		    	sKeys = sKeys.substring(0, sKeys.length()-1); //remove last comma
		    	Settings.setString("inbox-read", sKeys);
		    	Settings.setInt("inbox-read-no", mHshRead.size());
	    	}
    	}
    	catch (Exception e) {}
    }
    
    /**
     * Adds to asynchQueue only items not already in it, then starts one ItemBitmapLoadTask with
     * just those new items, so an avatar already loading is not fetched twice. A task is started
     * even when every item was a duplicate; it then loops over an empty list.
     */
    private void queueImageLoad( ItemInbox ... items )
	{
		 // Find any new jobs that need to be done
    	final List<ItemInbox> asynchNewJobs;
    	try
    	{
	    	asynchNewJobs = new ArrayList<ItemInbox>();
	        for( ItemInbox i : items )
	        {
	            if( !this.asynchQueue.contains( i ) )
	            {
	                this.asynchQueue.add( i );
	                asynchNewJobs.add( i );
	            }
	        }
	        
	        // Create AsyncTask with Jobs and run it
	        new ItemBitmapLoadTask().execute( asynchNewJobs );
    	}
    	catch (Exception e) {}
	}
    
    /**
     * Items with a load in progress; synchronized because it is changed both on the UI thread and
     * from the background task.
     */
    final protected List<ItemInbox> asynchQueue = Collections.synchronizedList(new ArrayList<ItemInbox>());
    private class ItemBitmapLoadTask extends AsyncTask<List<ItemInbox>, Void, Void>
	{
         // Do the load
         @SuppressWarnings("unchecked")
		@Override
         protected Void doInBackground( List<ItemInbox>... args )
         {
        	 // One placeholder bitmap is decoded per task, and the same reference is given to
        	 // every item that has no image or whose download returns null.
        	 SoftReference<Bitmap> placeholder = new SoftReference<Bitmap>(BitmapFactory.decodeResource(InboxActivity.this.getResources(), R.drawable.placeholder));
        	 
             for( ItemInbox i : args[0] )
             {
     			if(i.nick_img == null || i.nick_img.trim().length() == 0 )
     				i.bm = placeholder;
     			else
     			{
     				// An item is fetched only when it has no bitmap yet or its soft reference has
     				// been cleared by the garbage collector.
     				if( i.bm == null || i.bm.get() == null )
     				{
     					i.bm = new SoftReference<Bitmap>(Utils.getBitmapFromUrl(i.from_id));
     					if( i.bm.get() == null )
     						i.bm = placeholder;
     				}
     			}
                 // Removing the item lets a later getView queue it again if its bitmap is
                 // collected.
                 InboxActivity.this.asynchQueue.remove( i );
                 
                 // Publish progress on every load to update in real-time
                 this.publishProgress();
             }
             return null;
         }

       // Refresh the UI
         @Override
         protected void onProgressUpdate( Void... values )
         {
         	// Each published step redraws the list, so getView runs again and shows the bitmap the
         	// item now holds.
         	if( mChatAdapter != null )
         		mChatAdapter.notifyDataSetChanged();
         }

    }
    
    private class DeleteTask extends AsyncTask<Void, Void, Void> 
    {
		private ProgressDialog dialog;
	
	    @Override
	    protected void onPreExecute() 
	    {
	    	dialog = ProgressDialog.show(InboxActivity.this, "", "Deleting messages. Please wait...", true);
	    }
	
		@Override
		protected Void doInBackground(Void... v) 
		{			
			// The server call passes the sender id from mItemInbox, not the inbox id, and its
			// reply is only logged.
			String sURL = "http://www.chathost.example/chat/deleteInbox2.php?user=" + Settings.getString("user-id", "") + "&from_id=" + mItemInbox.from_id;
			String sRet = Utils.httpGet(sURL);
			Utils.log(InboxActivity.class.getSimpleName(), Log.DEBUG, "deleteInbox ret:" + sRet);

			
			return null;
		}
	
		@Override
		protected void onPostExecute(Void v) 
		{
			dialog.dismiss();
		}
    }
	
    private class GetInboxTask extends AsyncTask<Void, Void, Void> 
    {
		private ProgressDialog dialog;
	
	    @Override
	    protected void onPreExecute() 
	    {
	    	dialog = ProgressDialog.show(InboxActivity.this, "", "Loading inbox. Please wait...", true, true);
	    }
	
		@Override
		protected Void doInBackground(Void... v) 
		{
			String sURL = "http://www.chathost.example/chat/getInbox2.php?user=" + Settings.getString("user-id", "");
			String sRet = Utils.httpGet(sURL);
			
			// One retry on a null reply; if both attempts fail the array stays null and the list
			// stays empty.
			if (sRet==null) //simple second try...
	    	{
	    		sRet = Utils.httpGet(sURL);
	    	}
			
			if (sRet!=null)
			{
				try {
					JSONObject jObject = new JSONObject( sRet );
					mInboxJSONArr = jObject.getJSONArray("inbox");
			    } catch (Exception e) {
			    	e.printStackTrace();
			    } 
				
			}
			
			return null;
		}
	
		@Override
		protected void onPostExecute(Void v) 
		{
			try 
			{
				// The read set is built before any row is added, since getView looks up every row
				// in it.
				mHshRead = new Hashtable<String, String>();
				
				String sRead =  Settings.getString("inbox-read", null);
				if(sRead!=null)
				{
					StringTokenizer st = new StringTokenizer(sRead , "," ,false);
					while(st.hasMoreElements()) 
					{
						String sKey = (String)st.nextElement();
						mHshRead.put(sKey, "1");
					}
				}
				
				if (mInboxJSONArr!=null)
				{
					//extract
					
					for (int n=0;n<mInboxJSONArr.length();n++)
					{
						JSONObject onlineJSON = mInboxJSONArr.getJSONObject(n);
						
						// getString throws when a key is missing; the catch below then ends the
						// loop, and the rows already added stay in the list.
						String sNick =  onlineJSON.getString("nick");
	                    if (sNick != null)
	                    	if (sNick.endsWith("anon"))
	                    		sNick = "User";
						
						ItemInbox item = new ItemInbox();
						item.inbox_id = onlineJSON.getString("inbox_id");						
						item.from_id  = onlineJSON.getString("from_id");
						item.date     = onlineJSON.getString("date");
						item.subject  = onlineJSON.getString("sub");
						
						// Previews longer than 31 characters are cut to the first 30 plus three
						// dots: a 40-character text becomes 33 characters, while one of exactly 31
						// is kept whole.
						String msg    = onlineJSON.getString("msg");
						
						item.nick     = sNick; 
						item.nick_img  = onlineJSON.getString("nick_img");
						item.sex       = onlineJSON.getString("sex");
						// An empty soft reference marks the avatar as not loaded, so the first
						// getView for this row queues it.
						item.bm        = new SoftReference<Bitmap>(null);
						
						//TODO put in BEAN instead
						if(msg.length()>31)
							msg = msg.subSequence(0,30) + "...";
								
						item.msg = msg;

						mChatAdapter.add( item );
					}
				
	        	
					//scrolling fix
		        	Runnable task = new Runnable() {
		    	        public void run() {
		    	        	mListView.setSelection(0);
		    	        }
		    	    };
		    	    
		    	    // Selects the first row twice, after half a second and after two seconds, to
		    	    // move the list back to the top once it has been filled.
		    	    mListView.postDelayed(task, 500);
		    	    mListView.postDelayed(task, 2000); 
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				dialog.dismiss();
			}
		}

    }
    
    protected class ChatAdapter extends ArrayAdapter<ItemInbox>
   {
	   
	   ChatAdapter( final Context context )
   	   {
   		   super( context, R.layout.listrow_inbox );
   	   }
	   	   
	   private View.OnClickListener mOnRowClickListener = new View.OnClickListener()
	    {
	    	public void onClick( final View v )
	    	{
	    		final int position = mListView.getPositionForView( v );
	    		mItemInbox = getItem(position);
	    		
	    		// Marks the item read at once and drops the bold style without waiting for a
	    		// redraw.
	    		mHshRead.put(mItemInbox.inbox_id, "1");
	    		
	    		ViewHolder holder = (ViewHolder)v.getTag();
	    		holder.msg.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
	    		
	    		// Started from the application context, which requires FLAG_ACTIVITY_NEW_TASK.
	    		Intent intent = new Intent( App.getInstance(), PrivateChatActivity.class );
				intent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				App.getInstance().startActivity( intent );
	    	}
	    };
	    
	    private View.OnClickListener mOnTrashClickListener = new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				int position = mListView.getPositionForView((View) v.getParent());
				
	    		mItemInbox = getItem(position);
	    		
	    		// The server delete runs in the background while the row and its read mark are
	    		// removed locally at once, before the server replies.
	    		deleteTask = new DeleteTask();
				deleteTask.execute();
				
				//model
				remove(mItemInbox);
				//data
				mHshRead.remove(mItemInbox.inbox_id);
				
				notifyDataSetChanged();
			}
	    };	
	   
	    @Override
	    public View getView( final int position, View convertView, final ViewGroup parent )
	    {
	        ViewHolder holder;
	        if( convertView == null )
	        {
	            // TODO: Consider using "merge" instead?
	            final LayoutInflater inflater = getLayoutInflater();
	            convertView = inflater.inflate( R.layout.listrow_inbox, parent, false );
	            
	            holder = new ViewHolder();
	            holder.icon = (ImageView)convertView.findViewById( R.id.icon );
	            holder.date = (TextView)convertView.findViewById( R.id.date );
	            holder.nick = (TextView)convertView.findViewById( R.id.nick );
	            holder.msg = (TextView)convertView.findViewById( R.id.msg );
	            holder.inboxRow = (RelativeLayout)convertView.findViewById( R.id.layout_inbox_row );
	            holder.butTrash = (ImageButton)convertView.findViewById( R.id.but_trash );
	            	            
	            holder.inboxRow.setOnClickListener( mOnRowClickListener );
	            holder.butTrash.setOnClickListener( mOnTrashClickListener );
	            
	            convertView.setTag( holder );	            
	        }
	        else
	        {
	            holder = (ViewHolder)convertView.getTag();
	        }
	        
	        final ItemInbox item = getItem( position );

	        //TODO cant see as-anon nick on inbox
	        holder.nick.setText( Utils.getSmiledText(this.getContext(), item.nick) );
	        holder.date.setText( Utils.getDate( item.date, true) );
	        holder.msg.setText( Utils.getSmiledText(this.getContext(), item.msg) );
	        
	        // unread messages are shown in bold
	        if( mHshRead.get(item.inbox_id) == null)
	        {
	        	holder.msg.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
	        }
	        else
	        {
	        	holder.msg.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
	        }
	        
	        // Sex "2" is drawn red and every other value blue.
	        if(item.sex.equals("2"))
	        	holder.nick.setTextColor(Color.RED);
	        else
	        	holder.nick.setTextColor(Color.BLUE);
	        	
	        final SoftReference<Bitmap> ref = item.bm;
	        // Three cases: an empty reference queues a load and hides the icon until it arrives, a
	        // live one shows the bitmap, and no reference at all hides the icon.
	        if( ref != null && ref.get() == null )
	        {
	            queueImageLoad( item );
	            holder.icon.setVisibility( View.INVISIBLE );
	        }
	        else if( ref != null )
	        {
	            final Bitmap bitmap = ref.get();
	            holder.icon.setImageBitmap( bitmap );
	            holder.icon.setVisibility( View.VISIBLE );
	        }
	        else
	        {
	            holder.icon.setVisibility( View.INVISIBLE );
	        }
	        
	        return convertView;
	    }

   }
		
		// Allows reusing of expensive View inflation and lookup.
		// This should improve performance and scrolling.
		protected static class ViewHolder
		{
		    TextView date;
		    TextView nick;
		    TextView msg;
		    ImageView icon;
		    
		    RelativeLayout inboxRow;
		    ImageButton butTrash;
		}
}
