/*
 * Shows a splash screen, makes sure the device has a server user id and then opens ChatActivity.
 * Each onResume reads "user-id" from Settings. If it is missing, CreateUserTask registers an
 * anonymous user by device UUID in the background and stores the returned id. Either path then
 * posts STOPSPLASH delayed by SPLASHTIME ms, and the handler opens the chat screen only while
 * isRunning is true. A splash paused in the meantime does nothing until its next onResume posts a
 * new message.
 */
package com.lorrevan.chat1;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lorrevan.chat1.bean.Settings;
import com.lorrevan.chat1.util.Utils;

public class SplashActivity extends Activity {
  private static final int STOPSPLASH = 0;
  private static final long SPLASHTIME = 2000;
  private String sUUid = "";
  private String sUserID = null;
  /**
   * Set in onResume and cleared in onPause and onDestroy; being static, it is shared by every
   * instance of this activity.
   */
  static boolean isRunning;
  
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.splash);
  }

  @Override
  protected void onResume() {
    super.onResume();

    isRunning = true;
    sUserID = Settings.getString("user-id", null);
    // if no userID, create new user (will only happen on first run)
    if (sUserID == null) {
  	  sUUid = Utils.getDeviceUuid(this);
  	  if(sUUid == null) sUUid = "";
  	  CreateUserTask createUserTask = new CreateUserTask();
  	  createUserTask.execute();
    }
    else {
    	Message msg = new Message();
           msg.what = STOPSPLASH;
           splashHandler.sendMessageDelayed(msg, SPLASHTIME);
    }
    
    
  }
  

  
  @Override
  protected void onPause() {
    super.onPause();

    isRunning = false;
  }
  

  private Handler splashHandler = new Handler() {
      public void handleMessage(Message msg) {
          switch (msg.what) {
          case STOPSPLASH:
              if (isRunning) {
            	// start main ChatActivity screen
                  Intent intent = new Intent(App.getInstance(), ChatActivity.class);
                  intent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                  // The launch goes through App.getInstance() rather than this activity, and
                  // Android needs NEW_TASK whenever a non-Activity context starts an activity.
                  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  App.getInstance().startActivity(intent);
                  finish();
              }
              break;
          }
          super.handleMessage(msg);
      }
  };

  @Override
  protected void onDestroy() {
    super.onDestroy();
    isRunning = false;
  }
  
  private class CreateUserTask extends AsyncTask<Void, Void, Void> {
      
      @Override
      protected void onPreExecute() {
      }
      
      @Override
  	  protected Void doInBackground(Void... v) {        
      
          String sURL = "http://www.chatservice.example/chat/editUser.php" + "?nick=anon&desc=&born=&sex=1&uuid=" + sUUid + "&id=";
          String sRet = Utils.httpGet(sURL);
          // A null reply is tried once more; a second null counts as a failed reply.
          if(sRet == null) sRet = Utils.httpGet(sURL); // retry

          // Only a reply starting with "ok:" counts. Otherwise no id is stored, and the next
          // onResume, still finding no "user-id", tries again.
          if ((sRet == null) || !sRet.startsWith("ok:")) {
          } 
          else {
            // The id is the text after the three-character prefix, so "ok:1234" stores "1234".
            sUserID = sRet.substring(3);  // here's your sUserID
            Utils.log(SplashActivity.class.getSimpleName(), Log.DEBUG, "UserID=" + sUserID);
            
            if (sUserID != null) {
              Settings.setString("user-id", sUserID);
            }
          }
          return null;
      }

      @Override
      protected void onPostExecute(Void v) {
    	Message msg = new Message();
        msg.what = STOPSPLASH;
        splashHandler.sendMessageDelayed(msg, SPLASHTIME);
      }

  }
}
