/*
 * Shows a single image as a grid of smileys and returns the one under the first touch to the
 * calling activity. The touch listener converts the press position to dp and picks a cell from
 * three rows and six columns. It then puts the matching text under the "SMILEY" extra with
 * RESULT_OK and finishes.
 */
package com.lorrevan.chat1;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.lorrevan.chat1.util.Utils;

public class SmileyDialog extends Activity {
	

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smiley_dialog);
        
        ImageView mDialog = (ImageView) findViewById(R.id.your_image);
        mDialog.setClickable(true);
        mDialog.setOnTouchListener(new View.OnTouchListener()
        {
          public boolean onTouch(View v, MotionEvent event)
          {
        	if(event.getAction() == MotionEvent.ACTION_DOWN){
        		
        	  // Converting to dp lets the fixed cell bounds below match the image at any screen
        	  // density; the int cast drops the fraction.
        	  int x=(int) Utils.convertPixelsToDp(event.getX(), getBaseContext());
        	  int y=(int) Utils.convertPixelsToDp(event.getY(), getBaseContext());
        	  
        	  Utils.log(SmileyDialog.class.getSimpleName(), Log.DEBUG, "**** x:" + x + " y:" + y);
        	  
        	
		      // Rows end at y 50 and 95 dp, and columns end at x 50, 90, 130, 180 and 220 dp;
		      // anything past the last bound falls into the final row or column. For a press at x
		      // 100, y 60: y is not below 50 but is below 95, giving the second row, and x first
		      // passes the below-130 test, giving ":-(".
		      String sSmile = "";
		      if(y < 50){
		    	  if(x < 50){ sSmile = ":)"; }
		    	  else if(x < 90){ sSmile = ":-D"; }
		    	  else if(x < 130){ sSmile = ";)"; }
		    	  else if(x < 180){ sSmile = ";-))"; }
		    	  else if(x < 220){ sSmile = "%-)"; }
		    	  else { sSmile = ":-P"; }
		      }
		      else if (y < 95){
		    	  if(x < 50){ sSmile = "8-)"; }
		    	  else if(x < 90){ sSmile = ":-O"; }
		    	  else if(x < 130){ sSmile = ":-("; }
		    	  else if(x < 180){ sSmile = ":-/"; }
		    	  else if(x < 220){ sSmile = ";-("; }
		    	  else { sSmile = ">:-("; }
		      }
		      else {
		    	  if(x < 50){ sSmile = ";-*"; }
		    	  else if(x < 90){ sSmile = ":''>"; }
		    	  else if(x < 130){ sSmile = ":-X"; }
		    	  else if(x < 180){ sSmile = ":-&"; }
		    	  else if(x < 220){ sSmile = "O:-)"; }
		    	  else { sSmile = ">:-)"; }
		      }
		      
		      Intent resultIntent = new Intent();       
	          resultIntent.putExtra("SMILEY", sSmile);
	          setResult(Activity.RESULT_OK, resultIntent);
	          SmileyDialog.this.finish();
        	}
        	
          // Every touch event is consumed, but only ACTION_DOWN selects a smiley.
          return true;
          }
        });
        
	
        
    }

}
