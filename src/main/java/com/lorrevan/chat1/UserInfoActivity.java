/*
 * Shows one chat user's profile. onCreate reads a user id and an optional flag from the intent:
 * the flag can hide the send button. It then starts GetUserTask, which fetches the user and a
 * profile picture off the main thread and scales the picture to the screen. onPostExecute fills
 * the views and stores an ItemInbox in the static InboxActivity.mItemInbox. The send button starts
 * InboxReadActivity with no extras, so that static is the only user data handed over.
 */
package com.lorrevan.chat1;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrevan.chat1.bean.ChatUser;
import com.lorrevan.chat1.bean.ItemInbox;
import com.lorrevan.chat1.util.Utils;

import java.lang.ref.SoftReference;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class UserInfoActivity extends Activity {

    ImageView imgNick;

    TextView txtNick;
    TextView txtSex;
    TextView txtAge;
    TextView txtCountry;
    TextView txtDescription;

    ChatUser user;
    /**
     * Written in doInBackground and read in onPostExecute; stays null when the user lookup returns
     * null.
     */
    Bitmap bitmap;
    String sUserID;
    String sButSend;
    Button butSend;
    GetUserTask getUserTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_info);

        imgNick = (ImageView)findViewById(R.id.imgNick);
        txtNick = (TextView)findViewById(R.id.txtNick);
        txtSex = (TextView)findViewById(R.id.txtSex);
        txtDescription = (TextView)findViewById(R.id.txtDescription);
        txtAge = (TextView)findViewById(R.id.txtAge);
        txtCountry = (TextView)findViewById(R.id.txtCountry);
        butSend = (Button)findViewById(R.id.butSend);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            sUserID = extras.getString("user_id");
            Utils.log(ChatActivity.class.getSimpleName(), Log.DEBUG, "value:" + sUserID);

            sButSend = extras.getString("but_send");
        }

        // Only the exact string "false" hides the button; a missing extra or any other value
        // leaves it visible.
        if (sButSend != null && sButSend.equals("false")) {
            butSend.setVisibility(View.GONE);
        }

        butSend.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The activity is started from the application object, not from this activity, and
                // Android requires FLAG_ACTIVITY_NEW_TASK when the caller is not an activity.
                Intent intent = new Intent(App.getInstance(), InboxReadActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                App.getInstance().startActivity(intent);
            }
        });

        getUserTask = new GetUserTask();
        getUserTask.execute();

        Utils.addAdvert(this);
    }

    private class GetUserTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog dialog;

        protected void onPreExecute() {
            // The dialog is indeterminate and the user can cancel it; cancelling closes only the
            // dialog while the task keeps running.
            dialog = ProgressDialog.show(UserInfoActivity.this, "", "Loading. Please wait...", true, true);
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Runs on a worker thread; user and bitmap set here are read by onPostExecute on the
            // main thread.
            user = ChatUser.getUserData(sUserID);

            if (user != null) {

                if (user.nick_img != null && user.nick_img.length() > 0) {

                    bitmap = Utils.getBitmapFromUrl(user.nick_img, true);
                    if (bitmap == null) {
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.placeholder_big);
                    }
                } else {
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.placeholder_big);
                }
            }

            // znajdź maksymalna szerokośc i wysokośc zdjęcia
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            int screenWidth = display.getWidth();
            int screenHeight = display.getHeight();

            // Fits a 1.33:1 box to the screen: take the full width and derive the height, or the
            // full height if that is too tall. A 720x1280 screen gives 720x541; on a 1280x720
            // screen, 962 exceeds 720, so the box becomes 957x720.
            int width = screenWidth;
            int height = (int) (width / 1.33);

            if (height > screenHeight) {
                height = screenHeight;
                width = (int)(height * 1.33);
            }

            if (bitmap != null) {
                // createScaledBitmap stretches to exactly width x height, so the source aspect
                // ratio is not kept.
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            if (user != null) {

                txtNick.setTextColor(Color.BLUE);
                String sSex = "Boy";
                // Sex code "2" shows Girl with a red nick; any other value stays Boy in blue.
                if (user.sex.equals("2")) {
                    sSex = "Girl";
                    txtNick.setTextColor(Color.RED);
                }

                txtSex.setText(sSex);

                if (user.nick.equals("anon")) {
                    user.nick = "User";
                }
                txtNick.setText(user.nick);

                final String sBursday = user.bursday;
                String sAge = "";
                // Expects "YYYY-MM-DD": year from characters 0-3, then month from 5-6 made
                // zero-based for Calendar, then day from 8 on. An empty, one-character or all-zero
                // date leaves the age blank.
                if (sBursday != null && sBursday.length() > 1 && !sBursday.equals("0000-00-00")) {

                    int year = Integer.valueOf(user.bursday.substring(0, 4));
                    int month = Integer.valueOf(user.bursday.substring(5, 7)) -1;
                    int day = Integer.valueOf(user.bursday.substring(8));

                    int nAge = age(year, month, day);
                    sAge = " " + nAge;
                }

                txtAge.setText(sAge);

                if (user.country.length() > 1) {
                    txtCountry.setText(user.country);
                } else {
                    txtCountry.setVisibility(View.GONE);
                }

                txtDescription.setText(user.description);
                imgNick.setImageBitmap(bitmap);

                // hand the loaded user over to the inbox
                ItemInbox ii = new ItemInbox();
                ii.from_id = sUserID;
                ii.nick = user.nick;
                ii.sex = user.sex;
                ii.date = "";
                ii.subject = "";
                ii.msg = "";
                // A SoftReference can be cleared by the garbage collector, so its get() may later
                // return null.
                ii.bm = new SoftReference<Bitmap>(bitmap);

                InboxActivity.mItemInbox = ii;
            }

            dialog.dismiss();
        }
    }

    /**
     * Returns whole years from the given date (zero-based month) to today. The year difference
     * drops by one while this year's birthday is still ahead: a difference of 30 with the birthday
     * in a later month gives 29.
     */
    private int age (int _year, int _month, int _day) {

        GregorianCalendar cal = new GregorianCalendar(_year, _month, _day);
        GregorianCalendar now = new GregorianCalendar();

        int res = now.get(Calendar.YEAR) - cal.get(Calendar.YEAR);

        // && binds tighter than ||, so this reads: later month, or same month and later day.
        if ((cal.get(Calendar.MONTH) > now.get(Calendar.MONTH))
            ||
            (cal.get(Calendar.MONTH) == now.get(Calendar.MONTH))
            &&
            (cal.get(Calendar.DAY_OF_MONTH) > now.get(Calendar.DAY_OF_MONTH))) {

            res--;
        }

        return res;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the loading dialog so its window does not outlive the activity; the task itself
        // is not cancelled.
        getUserTask.dialog.dismiss();
    }
}
