/*
 * Shows one inbox entry taken from the static InboxActivity.mItemInbox and lets the user reply to
 * its sender. onCreate fills the sender, date, text and avatar from that item, so the item must
 * already be set when this screen starts. The send button checks the block status and the reply
 * text, then GetSendMsgTask posts the reply in the background and closes the screen on success.
 */
package com.lorrevan.chat1;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrevan.chat1.bean.ChatUser;
import com.lorrevan.chat1.bean.Settings;
import com.lorrevan.chat1.util.Constants;
import com.lorrevan.chat1.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class InboxReadActivity extends Activity 
{
	Bitmap        bitmap;
	ImageView     imgNick;
	TextView      txtNick;
	TextView      txtDate;
	TextView      txtMsg;
	EditText      editReply;
	Button        butSend;
	LinearLayout  rowFrom;
	
	String sUserID;
	
	ChatUser user;
	
	GetSendMsgTask getSendMsgTask;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        this.setContentView(R.layout.inbox_read);
        
        imgNick   = (ImageView) findViewById(R.id.imgNick);
        txtNick   = (TextView) findViewById(R.id.txtNick);
        txtDate   = (TextView) findViewById(R.id.txtDate);
        txtMsg    = (TextView) findViewById(R.id.txtMsg);
        editReply = (EditText) findViewById(R.id.editReply);
        butSend   = (Button) findViewById(R.id.butSend);
        rowFrom   = (LinearLayout) findViewById(R.id.rowFrom);
        
        txtNick.setText(InboxActivity.mItemInbox.nick);
        txtDate.setText(Utils.getDate(InboxActivity.mItemInbox.date, true));
        txtMsg.setText(InboxActivity.mItemInbox.msg);
        
        // The avatar is whatever bitmap the soft reference still holds at this point.
        imgNick.setImageBitmap(InboxActivity.mItemInbox.bm.get());
        
        // Sex "1" is drawn blue and every other value red.
        if(InboxActivity.mItemInbox.sex.equals("1"))
        	txtNick.setTextColor(Color.BLUE);
        else
        	txtNick.setTextColor(Color.RED);
        
        // With a non-empty subject, tapping the sender row opens UserInfoActivity for that sender
        // with but_send set to false. With an empty subject the message text is hidden and the
        // button is labelled Send message.
        if (InboxActivity.mItemInbox.subject.length()>0)
        {
        	rowFrom.setOnClickListener(new View.OnClickListener() 
	        {
				@Override
				public void onClick(View v) 
				{
					Intent intent = new Intent( App.getInstance(), UserInfoActivity.class );
					intent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("user_id", InboxActivity.mItemInbox.from_id);
					intent.putExtra("but_send", "false");
					App.getInstance().startActivity( intent );
				}
			});
        }
        else
        {
        	txtMsg.setVisibility(View.GONE);
        	
        	butSend.setText("Send message");
        }
        
        
        butSend.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				// Blocked users get a toast and nothing is sent; otherwise an empty reply is
				// refused before any task starts.
				if( ChatActivity.m_sStatus.equals(Constants.STATUS_BLOCKED))
				{
					Toast.makeText(InboxReadActivity.this, "You have been blocked from the chat, contact support@chathost.example", Toast.LENGTH_LONG).show();
				}
				else
				{
					String sMsg = editReply.getText().toString();
					if (sMsg.length()<1)
					{
						Toast.makeText(InboxReadActivity.this, "Error: Message text is missing!", Toast.LENGTH_LONG).show();
					}
					else
					{
						getSendMsgTask = new GetSendMsgTask();
						getSendMsgTask.execute();
					}					
				}				
			}
		});
        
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
    	// Only a task that has been created has a dialog to dismiss.
    	if (getSendMsgTask != null)
    		getSendMsgTask.dialog.dismiss();
    }
    
    
    
    private class GetSendMsgTask extends AsyncTask<Void, Void, Void> 
    {
		private ProgressDialog dialog;
		private String sRet;
	
	    @Override
	    protected void onPreExecute() 
	    {
	    	dialog = ProgressDialog.show(InboxReadActivity.this, "", "Sending message. Please wait...", true, true);
	    }
	
		@Override
		protected Void doInBackground(Void... v) 
		{
			try
			{
				String sMsg = editReply.getText().toString();
				
				String sID = Settings.getString("user-id", null);
								
				// The reply text is URL-encoded as UTF-8 and the subject is always 1p; UTF-8 is
				// always supported, so the catch below is not reached in practice.
				String sURL = "http://www.chathost.example/chat/addInbox.php?user=" + sID + "&to=" + InboxActivity.mItemInbox.from_id + "&subject=1p&msg=" + URLEncoder.encode(sMsg, "UTF-8");
				Utils.log(UserActivity.class.getSimpleName(), Log.DEBUG, "***********" + sURL);
				 
				sRet = Utils.httpGet(sURL);
				
		    	// Retried once on a null reply; sRet keeps the last result for onPostExecute.
		    	if (sRet==null) //simple second try...
		    	{
		    		sRet = Utils.httpGet(sURL);
		    	}
		    				
				Utils.log(UserActivity.class.getSimpleName(), Log.DEBUG, "***********" + sRet);
			}
			catch (UnsupportedEncodingException e) {}
			
			return null;
		}
	
		@Override
		protected void onPostExecute(Void v) 
		{
			dialog.dismiss();
			// A null reply or one starting with feil counts as failure: the toast is shown and the
			// screen stays open with the typed text, while any other reply closes it.
			if (sRet == null || sRet.startsWith("feil"))
			{
				Toast.makeText(InboxReadActivity.this, "Error: Message could not be sent!", Toast.LENGTH_LONG).show();
				return;
			}
			finish();
		}
    }
    
    
}
