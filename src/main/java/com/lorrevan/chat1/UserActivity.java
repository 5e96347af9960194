/*
 * Lets the user view and edit their chat profile: nick, description, birthday, sex and nick image.
 * onCreate wires the buttons and starts GetUserTask, which loads the stored user and image in the
 * background and then fills the fields; until then, user stays null and saving is refused. A new
 * image comes from the gallery or camera, is decoded into the shared mBitmap and sent to
 * CropImage, whose return marks it for upload. SaveUserTask sends everything as one GET request
 * and uploads the image, while the activity has already finished.
 */
package com.lorrevan.chat1;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Toast;

import com.lorrevan.chat1.bean.ChatUser;
import com.lorrevan.chat1.bean.Settings;
import com.lorrevan.chat1.util.Utils;
import com.lorrevan.chat1.util.cropimage.CropImage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Calendar;

public class UserActivity extends Activity {

    public static final String STATS_TAG = "User";
    static final int DATE_DIALOG_ID = 0;

    /**
     * Request codes for startActivityForResult: CAMERA_RESULT for the camera app, and GALLERY_IMG
     * and CAMERA_IMG for CropImage launched after a gallery or camera pick. The gallery picker
     * itself uses request code 0, which matches none of these.
     */
    private static final int CAMERA_RESULT = 1;
    private static final int GALLERY_IMG = 2;
    private static final int CAMERA_IMG = 3;
	
    /**
     * Set when a crop result comes back; SaveUserTask then uploads mBitmap, and the back button
     * asks before leaving.
     */
    private boolean m_bImageSave = false;
    	
	private ImageView imgNick;
	private EditText txtNick;
	private EditText txtDescription;
	private RadioButton radioBoy;
	private RadioButton radioGirl;
    private Button butDate;
    
    /**
     * Birthday being edited, with mMonth 0-based as DatePicker uses it; SaveUserTask adds 1 back
     * when formatting.
     */
    private int mYear;
    private int mMonth;
    private int mDay;
    
    /**
     * Public and static; holds the image shown in imgNick. GetUserTask and each decoded pick
     * replace it, and SaveUserTask uploads it.
     */
    public static Bitmap mBitmap;
    
    /**
     * File the camera app writes its photo to; onActivityResult reads it and later deletes it.
     */
    private Uri mUri;
	private ChatUser user;
	private GetUserTask getUserTask;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user);
        if (savedInstanceState != null)
            mUri = savedInstanceState.getParcelable("uri");
        
        imgNick = (ImageView) findViewById(R.id.imgNick);
        
        txtNick = (EditText) findViewById(R.id.txtNick);
        txtDescription = (EditText) findViewById(R.id.txtDescription);
        radioBoy = (RadioButton) findViewById(R.id.radioBoy);
        radioGirl = (RadioButton) findViewById(R.id.radioGirl);
        
        radioBoy.setOnClickListener(myOptionOnClickListener);
        radioGirl.setOnClickListener(myOptionOnClickListener);
        
        butDate = (Button) findViewById(R.id.butDate);
        butDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(DATE_DIALOG_ID);
            }
        });
        
        Button butSave = (Button) findViewById(R.id.butSave);
        butSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveUserData();
            }
        });
        
        Button butGallery = (Button) findViewById(R.id.butGallery);
        butGallery.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	doGalleryAction();
            }
        });

        Button butTakePhoto = (Button) findViewById(R.id.butTakephoto);
        butTakePhoto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	doTakePhotoAction();
            }
        });
        
        
        // get user data
        getUserTask = new GetUserTask();
        // The loading dialog this task creates in onPreExecute is what onDestroy dismisses, so the
        // task is started here, before the activity can be destroyed.
        getUserTask.execute();
        
    	Utils.addAdvert(this);
        
    }
    
    @Override
    public void onBackPressed() {
      // Only a returned crop sets m_bImageSave, so text edits alone leave without asking; a new,
      // unsaved image prompts first.
      if (m_bImageSave) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Do you want to exit without save Nick image?")
             .setCancelable(false)
             .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int id) {
                      UserActivity.this.finish();
                 }
             })
             .setNegativeButton("No", new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int id) {
                      dialog.cancel();
                 }
             });
        AlertDialog alert = builder.create();
        alert.show();
      }
      else {
        super.onBackPressed();
      }
    }
    
    @Override
    protected void onResume() {
      super.onResume();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // Saved so that a recreated activity, for example one rebuilt while the camera app was in
      // front, still knows where the photo was written.
      outState.putParcelable("uri", mUri);
    }
    
    View.OnClickListener myOptionOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
        }
    };
    

	private void doGalleryAction() {
    	Intent intent = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Request code 0 is none of the named constants, so the picked image is handled in the
        // last branch of onActivityResult.
        startActivityForResult(intent, 0);
	}

	private void doTakePhotoAction() {
    	Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The current time in milliseconds gives each photo its own file name on external storage.
		mUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "pic_"
                        + String.valueOf(System.currentTimeMillis()) + ".jpg"));
		// EXTRA_OUTPUT makes the camera write the full image to mUri, so onActivityResult reads
		// that file rather than the returned intent.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mUri);

		try {
			intent.putExtra("return-data", true);
			startActivityForResult(intent, CAMERA_RESULT);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
    
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);

        
           // Canceled or failed results are ignored for every request code.
           if (resultCode == RESULT_OK) {
        	
               if (requestCode == CAMERA_RESULT) {
               	   try {
               		   // The photo is decoded and shown before cropping; on an IOException the old
               		   // image stays, but the crop is still started.
               		   InputStream in = getContentResolver().openInputStream(mUri);
               		   mBitmap = BitmapFactory.decodeStream(in);
               		   in.close();
               		   imgNick.setImageBitmap(mBitmap);
	               } catch (IOException e) {
	                   e.printStackTrace();
	               }
               	   
            	   Intent intent = new Intent(this, CropImage.class);
            	   Utils.log(UserActivity.class.getSimpleName(), Log.DEBUG, "Camera:" + mUri.getPath());
            	   intent.putExtra("image-path", mUri.getPath());
            	   intent.putExtra("scale", true);
                   intent.putExtra("return-data", true);
                   // CropImage gets the file path, a 4:3 aspect ratio, scaling and a request to
                   // return data; its result arrives as CAMERA_IMG.
                   intent.putExtra("aspectX", 4);
                   intent.putExtra("aspectY", 3);
            	   startActivityForResult(intent, CAMERA_IMG);
               
               }
               else if (requestCode == GALLERY_IMG) {
            	   // The crop's result intent is not read; this shows whatever mBitmap holds and
            	   // flags it for upload.
            	   m_bImageSave = true;
            	   imgNick.setImageBitmap(mBitmap);
               }
               else if (requestCode == CAMERA_IMG) {
            	   m_bImageSave = true;
            	   imgNick.setImageBitmap(mBitmap);
            	   // delete photo
            	   File f  = new File(mUri.getPath());
            	   // The camera file is removed once cropping returns; File.delete returns false
            	   // rather than throwing if the file is already gone.
            	   f.delete();
               }
               else if (resultCode == RESULT_OK) {
                 // A missing intent or URI skips both the decode and the crop.
                 Uri targetUri = data == null ? null : data.getData();

                     if (targetUri != null) {
                       try {
                    	   InputStream in = getContentResolver().openInputStream(targetUri);
                    	   mBitmap = BitmapFactory.decodeStream(in);
                    	   in.close();
                         imgNick.setImageBitmap(mBitmap);
                       } catch (IOException e) {
                         e.printStackTrace();
                       }
                 
                 Intent intent = new Intent(this, CropImage.class);
                 Utils.log(UserActivity.class.getSimpleName(), Log.DEBUG, "Gallery:" + targetUri.getPath());
                 intent.putExtra("image-path", targetUri.getPath());
                 intent.putExtra("scale", true);
                 intent.putExtra("return-data", true);
                 intent.putExtra("aspectX", 4);
                 intent.putExtra("aspectY", 3);
                 // The crop for a gallery pick returns as GALLERY_IMG, which only shows and flags
                 // mBitmap.
                 startActivityForResult(intent, GALLERY_IMG);
                   }
                 
               }
         }
	}
    
    private void saveUserData() {
		// GetUserTask sets user in the background, so null here means loading is still running; a
		// failed load has already finished the activity.
		if (user == null) {
			Toast.makeText(this, "Loading. Please wait...", Toast.LENGTH_SHORT).show();
			return;
		}
    	
        AsyncTask<Void, Void, Void> saveUserTask = new SaveUserTask();
        saveUserTask.execute();
        
        // The activity finishes at once while SaveUserTask keeps running and reads the views and
        // fields of this finished instance.
        finish();
	}



	@Override
    protected void onPause() {
      super.onPause();
    }
	
	@Override
    protected void onDestroy() {
      super.onDestroy();
      // dialog is assigned in GetUserTask.onPreExecute, which runs during execute in onCreate, so
      // it exists here; dismissing an already dismissed dialog has no effect.
      getUserTask.dialog.dismiss();
    }
    
	// updates the date in the TextView
    private void updateDisplay() {
        // For example, mMonth 6 and mDay 15 put "7-15-" before the year, followed by a trailing
        // space.
        butDate.setText(
            new StringBuilder()
                    // Month is 0 based so add 1
                    .append(mMonth + 1).append("-")
                    .append(mDay).append("-")
                    .append(mYear).append(" "));
    }
	
    // the callback received when the user "sets" the date in the dialog
    private DatePickerDialog.OnDateSetListener mDateSeListener =
            new DatePickerDialog.OnDateSetListener() {

                public void onDateSet(DatePicker view, int year, 
                                      int monthOfYear, int dayOfMonth) {
                    mYear = year;
                    mMonth = monthOfYear;
                    mDay = dayOfMonth;
                    updateDisplay();
                }
            };

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DATE_DIALOG_ID:
        	try {
        		// The picker opens on the current mYear, mMonth and mDay, which GetUserTask sets
        		// from the stored birthday or to a default.
        		return new DatePickerDialog(this, mDateSeListener, mYear, mMonth, mDay);
        	}
        	catch (Exception e) {
        		e.printStackTrace();
        	}
        }
        // Any other id, or a picker that failed to build, yields null and no dialog.
        return null;
    }
    
    /***************************************************************************
     * get user data to display
     *
     **************************************************************************/
    private class GetUserTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog dialog;
        
        @Override
        protected void onPreExecute() {
        	
        	// The dialog is indeterminate and cancelable; cancelling it only hides it, and the
        	// task keeps running.
        	dialog = ProgressDialog.show(UserActivity.this, "", 
        			"Loading. Please wait...", true, true);
        	
        	        	
        }
        
        @Override
    	  protected Void doInBackground(Void... v) {        
        
        	String sID = Settings.getString("user-id", null);
        	// Runs off the UI thread. With no stored id, null is passed on, and a null user makes
        	// onPostExecute finish the activity.
        	user = ChatUser.getUserData(sID);
        	if (user != null) {
        		// A non-empty nick_img means the user has an image, fetched through
        		// Utils.getBitmapFromUrl with the stored user id; otherwise the placeholder
        		// drawable is used.
        		if (user.nick_img != null && user.nick_img.length() > 0)
        		    mBitmap = Utils.getBitmapFromUrl(Settings.getString("user-id", ""));
        		else {
        	        mBitmap = BitmapFactory.decodeResource(UserActivity.this.getResources(),
        	                R.drawable.placeholder);
        		}
        		
        	}
        		
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
        	if (user == null) {
        		dialog.dismiss();
        		UserActivity.this.finish();
        		return;  
        	}
        	
        	// A nick of "anon", as sent when SplashActivity creates the user, leaves the field
        	// empty so the user types a real one.
        	if (!user.nick.equals("anon"))
        	    txtNick.setText(user.nick);
        	txtDescription.setText(user.description);
        	// The birthday is read by position as four year digits, two month digits and the day
        	// after the second dash; month digits "07" give mMonth 6. A value starting with "0000"
        	// means no birthday was set.
        	if (!user.bursday.startsWith("0000")) {
        		mYear = Integer.valueOf(user.bursday.substring(0,4));
        		// stored month is 1 based, mMonth is 0 based
        		mMonth = Integer.valueOf(user.bursday.substring(5,7)) - 1;
        		mDay = Integer.valueOf(user.bursday.substring(8));
        		updateDisplay();
        	}	
        	else {
        		butDate.setText("Choose date");
            	
        	    //Get current date in order to assist the existing date.
            	Calendar c = Calendar.getInstance();
            	// With no birthday, the picker starts on today's date twenty years back while the
            	// button shows "Choose date"; SaveUserTask still saves this default.
            	mYear = c.get(Calendar.YEAR) - 20;	// assum 20 years old
            	mMonth = c.get(Calendar.MONTH);
            	mDay = c.get(Calendar.DAY_OF_MONTH);
        		
        	}
     	
        	
        	// "1" selects the boy button and any other value selects the girl button, matching the
        	// "1" and "2" that SaveUserTask sends.
        	if (user.sex.equals("1")) radioBoy.setChecked(true);
        	else radioGirl.setChecked(true);
        	
        	imgNick.setImageBitmap(mBitmap);
        	
            dialog.dismiss();
        }
    }
    
    /***************************************************************************
     * save user data
     *
     **************************************************************************/
    private class SaveUserTask extends AsyncTask<Void, Void, Void> {
        
        /**
         * Notices are prepended to this text as the save proceeds, and onPostExecute shows the
         * final text.
         */
        private String sMsg = "Saving user data..";
        
        @Override
        protected void onPreExecute() {
        }
        
        @Override
    	  protected Void doInBackground(Void... v) {           
        	
        	String sID = Settings.getString("user-id", null);
        	String sDay = "" + mDay;
        	// Day and month are zero-padded to two digits, so mMonth 6 and mDay 5 end the birthday
        	// with "-07-05".
        	if (mDay < 10) sDay = "0" + sDay;
        	String sMonth = "" + (mMonth + 1);
        	if (mMonth + 1 < 10) sMonth = "0" + sMonth;
        	String sBirthday = mYear + "-" + sMonth + "-" + sDay;
        	
          String sNick = "";
          String sDescription = "";
          String sOldNick = "";
          try {
            // Nick and description are URL-encoded because they go into the query string, and the
            // old nick is encoded for the resubmission below. If encoding throws, any field not
            // yet encoded stays empty.
            sNick = URLEncoder.encode(txtNick.getText().toString(), "UTF-8");
            sOldNick = URLEncoder.encode(user.nick, "UTF-8");
            sDescription = URLEncoder.encode(txtDescription.getText().toString(), "UTF-8");
        	}
        	catch (Exception e) {
        	  Utils.log(UserActivity.class.getSimpleName(), Log.DEBUG, "SaveUserTask:" + e.getMessage());
          }
        	
            String sSex = "1";
        	if (radioGirl.isChecked()) sSex = "2";
        	
        	// Birthday and sex contain only digits and dashes, so they go into the query
        	// unencoded.
        	String sURL = "http://www.chatservice.example/chat/editUser.php" + "?nick=" + sNick + 
        	"&desc=" + sDescription + "&born=" + sBirthday + "&sex=" + sSex + "&id=" + sID;
              	
        	String sRet = Utils.httpGet(sURL);
          // A null reply is retried once.
          if(sRet == null) sRet = Utils.httpGet(sURL); // retry
          
          // "feil:nick" means the nick is taken. The request is sent again with the previous nick
          // so the other fields still save, and the toast tells the user.
          if ("feil:nick".equals(sRet)) {
        	  sMsg = "Nick is already in use, choose another nick. " + sMsg;
        	  sURL = "http://www.chatservice.example/chat/editUser.php" + "?nick=" + sOldNick + 
              	"&desc=" + sDescription + "&born=" + sBirthday + "&sex=" + sSex + "&id=" + sID;
        	  sRet = Utils.httpGet(sURL);
        	  if(sRet == null) sRet = Utils.httpGet(sURL); // retry
          }
          
          Utils.log(UserActivity.class.getSimpleName(), Log.DEBUG, "***********" + sRet);  
        	
          
          
          ////// UPLOAD IF NEW NICKPICTURE
          if (m_bImageSave) {
        	  // Uploads only a newly cropped image. A status other than "ok" triggers one more
        	  // attempt, and the second status is only logged.
        	  sMsg = "Might be a little wait before the image is approved. " + sMsg;
        	  String sStatus = Utils.uploadImage(mBitmap);
        	  if (sStatus == null || !sStatus.equals("ok")) 
        		  sStatus = Utils.uploadImage(mBitmap);
        	  
        	  Utils.log(UserActivity.class.getSimpleName(), Log.DEBUG, "IMAGE UPLOADED:" + sStatus);
          }
          
            
        	
            
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
        	// The base text is 18 characters long, so a plain save shows a short toast and any
        	// prepended notice makes it long.
        	int nTime = (sMsg.length() > 20) ? Toast.LENGTH_LONG:Toast.LENGTH_SHORT; 
        	Toast.makeText(UserActivity.this.getBaseContext(), sMsg, nTime).show();
        }
    }
    
    
}
