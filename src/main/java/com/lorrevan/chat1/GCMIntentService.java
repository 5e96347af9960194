/*
 * Receives push events from the GCM library and turns them into app state. On registration it
 * sends the device's registration id with the stored user id to the chat server. Each incoming
 * message is handed to the main thread, where addMessage builds an Item from the extras and routes
 * it by type to the public chat, the private chat or a system notification. The ctx field is set
 * by each callback and later used by sendNotification.
 */
package com.lorrevan.chat1;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.lorrevan.chat1.bean.Item;
import com.lorrevan.chat1.bean.Settings;
import com.lorrevan.chat1.util.Utils;

import java.util.List;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService {
 
    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }

    Context ctx;
     
    @Override
    protected void onRegistered(Context context, String registrationId) 
    {
    	this.ctx = context;
    	
    	Utils.log(GCMIntentService.class.getSimpleName(), Log.DEBUG, "Device registered: regId = " + registrationId);
    	
		// The user id is read with a null default, so an unsaved id is concatenated into the
		// request as the text null.
		String sURL = "http://www.chathost.example/chat/addRegid.php?id=" + Settings.getString("user-id",null) + "&regid=" + registrationId;
    	
    	String sRet = Utils.httpGet(sURL);
    	// The request is retried once on a null reply; the result of either attempt is not used
    	// further.
    	if (sRet==null) //simple second try...
    	{  		
    		sRet = Utils.httpGet(sURL);
    	}
    }
 
    @Override
    protected void onUnregistered(Context context, String registrationId) 
    {
        Utils.log(GCMIntentService.class.getSimpleName(), Log.DEBUG, "Device unregistered");
        
        if (GCMRegistrar.isRegisteredOnServer(context)) 
        {
        	Utils.log(GCMIntentService.class.getSimpleName(), Log.DEBUG, "onUnregistered: BRUKES DENNE???????");
        } else {
            Utils.log(GCMIntentService.class.getSimpleName(), Log.DEBUG, "Ignoring unregister callback");
        }
    }
 
    @Override
    protected void onMessage(Context context, final Intent intent)
    {
    	this.ctx = context;
    	
    	Utils.log(GCMIntentService.class.getSimpleName(), Log.DEBUG, "******** MSG:" + intent.getExtras().toString());
    	
    	// handle the message on the main thread
    	Handler refresh = new Handler(Looper.getMainLooper());
    	// The handler is bound to the main looper, so addMessage runs on the UI thread, where the
    	// chat adapters it changes are used.
    	refresh.post(new Runnable() 
    	{
			public void run() 
			{
				addMessage(intent);
			}
		});
    }
 
    @Override
    protected void onDeletedMessages(Context context, int total) {
        Utils.log(GCMIntentService.class.getSimpleName(), Log.DEBUG, "Received deleted messages notification");
    }
 
    @Override
    public void onError(Context context, String errorId) 
    {
        Utils.log(GCMIntentService.class.getSimpleName(), Log.DEBUG, "Received error: " + errorId);
    }
 
    @Override
    protected boolean onRecoverableError(Context context, String errorId) 
    {
        // log message
        Utils.log(GCMIntentService.class.getSimpleName(), Log.DEBUG, "Received recoverable error: " + errorId);
        return super.onRecoverableError(context, errorId);
    }
    
    /**
     * 
     * @param intent all data
     */
	private void addMessage( Intent intent ) 
    {
       if( intent.getExtras() != null )
       {
    	   // typ selects the route: "1" is a public chat message, "2" a private one, and any other
    	   // value builds the Item but does nothing with it.
    	   String sType =  intent.getExtras().getString("typ"); //TODO add constants !!!
    	   String sNick =  intent.getExtras().getString("nick");
           // Nicks ending in anon are shown as User.
           if (sNick != null)
           	if (sNick.endsWith("anon"))
           		sNick = "User";
           
    	   Item item = new Item();
    	   item.nick = sNick;
    	   item.user_id = intent.getExtras().getString("id");
    	   item.msg =     intent.getExtras().getString("msg");
    	   item.nick_img = intent.getExtras().getString("img");
    	   item.bm = null;
    	   item.sex = intent.getExtras().getString("sex");
    	   
    	   if (sType.equals("1")) //public chat msg
    	   {
    		   // Public messages also update ChatActivity's online value from the onl extra.
    		   ChatActivity.mChatAdapter.add(item);
    		   ChatActivity.m_sOnline = intent.getExtras().getString("onl");
    	   }
    	   else if (sType.equals("2")) //private msg
    	   {
    		   // Private messages carry nick and text under the keys nic and ms, which replace the
    		   // values read above.
    		   item.nick = intent.getExtras().getString("nic");
    		   if (item.nick.endsWith("anon"))
    		  		item.nick = "User";
    		   item.msg = intent.getExtras().getString("ms");
    		 
    		   
    		   if (PrivateChatActivity.mbActive)
    		   {
    			   PrivateChatActivity.mChatAdapter.add(item);
    		   }
    		   else
    		   {
    			   // With the private screen not active, a notification is raised only when the
    			   // sender id differs from ChatActivity's current user id, so the user's own
    			   // messages never notify.
    			   if (!item.user_id.equals(ChatActivity.m_sUserID))
    			   {
    		           this.sendNotification(item.nick + ": " + item.msg);
    			   }
    				   
    		   }
    	   }
       }
    }
	
	private void sendNotification(String msg)
    {
    	try
    	{
	    	boolean bActive = this.isForeground(getPackageName());
	    	
	        // Tapping the notification opens SplashActivity; the pending intent uses request code
	        // 0 and no flags.
	        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0,
	                new Intent(ctx, SplashActivity.class), 0);
	        
	        Utils.addNotification1("SuperChat", msg, contentIntent, bActive);
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }

	public boolean isForeground(String PackageName)
	{
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// Asks for at most one running task, the most recent, and compares the package of its top
		// activity with the given name.
		List< ActivityManager.RunningTaskInfo > task = manager.getRunningTasks(1);
		ComponentName componentInfo = task.get(0).topActivity;

		Utils.log(GCMIntentService.class.getSimpleName(), Log.DEBUG, "$$$$$$ isForeground: " + componentInfo.getPackageName());
		
		return componentInfo.getPackageName().equals(PackageName);
	}
}
