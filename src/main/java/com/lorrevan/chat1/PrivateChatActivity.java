/*
 * Shows one private conversation and lets the user reply to it. onCreate reads the user id, wires
 * the list, compose field and buttons, then starts GetMsgTask. That task fetches the thread
 * between this user and InboxActivity.mItemInbox.from_id as JSON in the background, then adds each
 * entry as an Item to mChatAdapter on the UI thread. Replies go from sendMessage to addMsg, which
 * posts the text on a plain Thread and puts it back in the compose field on failure. Rows without
 * a bitmap go through queueImageLoad to ItemBitmapLoadTask, so the static placeholder must be
 * decoded in onCreate before any row is drawn.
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
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrevan.chat1.bean.Item;
import com.lorrevan.chat1.bean.Settings;
import com.lorrevan.chat1.util.Constants;
import com.lorrevan.chat1.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrivateChatActivity extends Activity {
    /**
     * Static flag set true in onCreate and false in onStop, so it can be read without an instance
     * to tell whether this screen is between those two calls.
     */
    public static boolean	mbActive	= false;
    public static String m_sStatus		= "0";		//See if you have been blocked
    private static final int SMILEY_DIALOG = 10;
    ImageButton mSendBut;
    ImageButton mSmileBut;

    // Layout Views
    private ListView mListView;
    private EditText mOutEditText;
    private String m_sUserID;
    /**
     * Static and replaced on every setupChat, so it refers to the adapter of the most recently
     * created instance.
     */
    public static ChatAdapter mChatAdapter;
    /**
     * Written by getMessages on the background thread and read by onPostExecute on the UI thread.
     * If the fetch fails it stays null, the length() call in onPostExecute throws, the catch logs
     * it, and no rows are added.
     */
    private JSONArray mChatJSONArr = null;
    private AsyncTask<Void, Void, Void> getMsgTask;

    // String buffer for outgoing messages
    private StringBuffer mOutStringBuffer;
    /**
     * Gates both the progress dialog and the fetch in GetMsgTask, and is cleared after the first
     * fetch. A second run of GetMsgTask would therefore show no dialog and fetch nothing.
     */
    private boolean m_bChatLoading=true;

    // The action listener for the EditText widget, to listen for the return
    // key
    private TextView.OnEditorActionListener mWriteListener =
            new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                    // If the action is a key-up event on the return key, send
                    // the message
                    if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_UP) {
                        String message =  view.getText().toString();
                        sendMessage(message);
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        TextView tv = (TextView) findViewById(R.id.edit_text_out);
                        imm.hideSoftInputFromWindow(tv.getWindowToken(), 0);
                    }
                    return true;
                }
            };


    @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Utils.log(PrivateChatActivity.class.getSimpleName(), Log.DEBUG, "+++ ON CREATE +++");
            mbActive=true;
            // Decoded before setupChat because getView and ItemBitmapLoadTask both fall back to
            // this shared bitmap.
            placeholder = BitmapFactory.decodeResource(getResources(), R.drawable.placeholder);
            // Set up the window layout
            setContentView(R.layout.chat);
            setupChat();

            Utils.addAdvert(this);

            // Started after setupChat so that m_sUserID and mChatAdapter are set when the task
            // uses them.
            getMsgTask = new GetMsgTask();
            getMsgTask.execute();
        }


    @Override
        public void onStart() {
            super.onStart();
            Utils.log(PrivateChatActivity.class.getSimpleName(), Log.DEBUG, "+++ ON START +++");
        }

    @Override
        public synchronized void onResume() {
            super.onResume();
            Utils.log(PrivateChatActivity.class.getSimpleName(), Log.DEBUG, "+ ON RESUME +");
        }




    /**
     * Set up the UI and background operations for chat.
     */
    private void setupChat() {
        Utils.log(PrivateChatActivity.class.getSimpleName(), Log.DEBUG, "setupChat()");

        // Null when no id is stored. The id is concatenated into both request URLs as is, so a
        // missing id is sent as the text "null".
        m_sUserID = Settings.getString("user-id", null);


        // Initialize the array adapter for the conversation thread
        mChatAdapter = new ChatAdapter(this);
        mListView = (ListView) findViewById(R.id.list);
        mListView.setAdapter(mChatAdapter);
        mListView.setCacheColorHint(Color.WHITE);

        mListView.setOnItemClickListener(new ListView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
                    final Item itemChat = mChatAdapter.getItem(position);

                    // The activity is started from the application context rather than this
                    // Activity, which is why FLAG_ACTIVITY_NEW_TASK is added. The extra is the
                    // string "false", not a boolean.
                    Intent intent = new Intent(App.getInstance(), UserInfoActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("user_id", itemChat.user_id);
                    intent.putExtra("but_send", "false");
                    App.getInstance().startActivity(intent);
                }
            });

        // Initialize the compose field with a listener for the return key
        mOutEditText = (EditText) findViewById(R.id.edit_text_out);

        mOutEditText.setOnEditorActionListener(mWriteListener);

        // Initialize the buffer for outgoing messages
        mOutStringBuffer = new StringBuffer("");

        mChatJSONArr = null;

        mSmileBut = (ImageButton)findViewById(R.id.smileBut);
        mSmileBut.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Intent intent = new Intent(App.getInstance(), SmileyDialog.class);
                    // The chosen smiley comes back through onActivityResult under the
                    // SMILEY_DIALOG request code.
                    startActivityForResult(intent, SMILEY_DIALOG);
                }});

        // Get the send button
        mSendBut = (ImageButton)findViewById(R.id.nextButton);
        mSendBut.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Utils.log(PrivateChatActivity.class.getSimpleName(), Log.DEBUG, "[send icon clicked]");
                    TextView tv = (TextView) findViewById(R.id.edit_text_out);
                    String message = tv.getText().toString();
                    sendMessage(message);
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(tv.getWindowToken(), 0);
                }
            });


    }

    @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            Utils.log(ChatActivity.class.getSimpleName(),Log.DEBUG, "****************resultCode:"+resultCode+"  requestCode:"+requestCode);
            if (resultCode == Activity.RESULT_OK) {

                // The smiley is appended to the end of the compose text, not at the cursor.
                if (requestCode==SMILEY_DIALOG) {
                    String sSmiley = data.getStringExtra("SMILEY");
                    TextView tv = (TextView) findViewById(R.id.edit_text_out);
                    tv.append(sSmiley);
                }
            }
        }



    @Override
        public synchronized void onPause() {
            super.onPause();
            Utils.log(PrivateChatActivity.class.getSimpleName(), Log.DEBUG, "- ON PAUSE -");
            if (getMsgTask.isCancelled())
                getMsgTask.cancel(true);


        }

    @Override
        public void onStop() {
            super.onStop();
            Utils.log(PrivateChatActivity.class.getSimpleName(), Log.DEBUG, "- ON STOP -");
            mbActive=false;

        }

    @Override
        public void onDestroy() {
            super.onDestroy();
            Utils.log(PrivateChatActivity.class.getSimpleName(), Log.DEBUG, "- ON DESTROY -");
            // m_dialog is static and can still be showing if the activity is destroyed during
            // loading, so it is dismissed here.
            if (m_dialog!=null)
                m_dialog.dismiss();


        }


    /**
     * Sends a message.
     *
     * @param message A string of text to send.
     */
    private void sendMessage(String message) {
        // The block check comes before the empty check, so a blocked user gets the block message
        // even with an empty field.
        if (ChatActivity.m_sStatus.equals(Constants.STATUS_BLOCKED)) {
            Toast.makeText(this, Constants.STATUS_BLOCKED_MESSAGE, Toast.LENGTH_LONG).show();
        } else {
            if (message.length() > 0) {
                // Reset out string buffer to zero and clear the edit text field
                mOutStringBuffer.setLength(0);
                mOutEditText.setText(mOutStringBuffer);
                Toast.makeText(this, "Message is sent..", Toast.LENGTH_SHORT).show();
                addMsg(message);
            } else {
                Toast.makeText(this, "Please type a message", Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Runs the request on a new untracked Thread so the network call stays off the UI thread. Each
     * send starts its own thread.
     */
    void addMsg(String sMsg) {
        // Posts the message to the inbox of the selected user on a background thread
        class TaskAddMsg implements Runnable {
            String sMsg;
            public TaskAddMsg(String sMsg) {
                this.sMsg=sMsg;
            }

            public void run() {
                try {
                    addMsg();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            public void addMsg() {
                try {
                    // Only the message text is URL-encoded. The user id and recipient id are
                    // inserted raw, and the recipient comes from the static
                    // InboxActivity.mItemInbox.
                    String sURL = Constants.HOST + "chat/addInbox.php?user="+m_sUserID+"&to="+InboxActivity.mItemInbox.from_id+"&subject=1p&msg=" + URLEncoder.encode(sMsg,"UTF-8");
                    String sRet = Utils.httpGet(sURL);
                    // A null reply is retried exactly once before it counts as a failure.
                    if (sRet==null)
                        sRet = Utils.httpGet(sURL);
                    // On failure say so, and put the message back to be sent again
                    if (sRet==null || sRet.startsWith("feil")) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(PrivateChatActivity.this, "Error: Message could not be sent!", Toast.LENGTH_LONG).show();
                                mOutEditText.setText(sMsg);
                            }
                        });
                    }
                } catch (UnsupportedEncodingException e){

                }
            }
        }

        Thread t = new Thread(new TaskAddMsg(sMsg));
        t.start();
    }




    //Load bitmap images off the UI thread
    protected final List<Item> asynchQueue =
            Collections.synchronizedList(new ArrayList<Item>());


    /**
     * Skips items already in asynchQueue (by Item.equals), so repeated getView calls for a row
     * that is still loading start no duplicate fetch. A new task is started even when every item
     * was skipped, and any exception is swallowed.
     */
    private void queueImageLoad(Item... items) {
        try {
            List<Item> asynchNewJobs = new ArrayList<Item>();

            for (Item i: items) {
                if (!asynchQueue.contains(i)) {
                    asynchQueue.add(i);
                    asynchNewJobs.add(i);
                }
            }

            new ItemBitmapLoadTask().execute(asynchNewJobs);
        } catch (Exception e) {
        }

    }


    /**
     * After this task runs, each item's bm is never null: an empty or missing nick_img, or a
     * failed fetch, leaves the placeholder. getView therefore does not queue the item again.
     */
    private class ItemBitmapLoadTask extends AsyncTask<List<Item>, Void, Void> {
        protected Void doInBackground(List<Item>... args) {

            for (final Item i : args[0]) {
                if ((i.nick_img==null)||i.nick_img.trim().length()==0) {
                    i.bm = placeholder;
                } else {
                    if (i.bm==null) {
                        // The bitmap is fetched by user_id, not by the nick_img value, which only
                        // decides whether a fetch happens.
                        i.bm = Utils.getBitmapFromUrl(i.user_id);
                        if (i.bm==null)
                            i.bm = placeholder;
                    }
                }

                // Each item leaves the queue and the list refreshes after every single image, not
                // once at the end.
                asynchQueue.remove(i);
                publishProgress();
            }


            return null;
        }

        protected void onProgressUpdate(Void... values) {
            if (mChatAdapter!=null)
                mChatAdapter.notifyDataSetChanged();

        }
    }

    private static Bitmap placeholder = null;

    protected class ChatAdapter extends ArrayAdapter<Item> {
        ChatAdapter(Context ctxt) {
            super(ctxt, R.layout.listrow);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.listrow, parent, false);

                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.nick = (TextView) convertView.findViewById(R.id.nick);
                holder.msg  = (TextView) convertView.findViewById(R.id.msg);

                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();

            Item item = getItem(position);

            holder.nick.setText(item.nick);
            holder.msg.setText(Utils.getSmiledText(getContext(), item.msg));

            // Sex code "2" shows the nick in red; any other value shows it in blue.
            if (item.sex.equals("2")) {
                holder.nick.setTextColor(Color.RED);
            } else {
                holder.nick.setTextColor(Color.BLUE);
            }

            // The placeholder is set first so a recycled row never shows the previous row's
            // picture while its own image loads.
            holder.icon.setImageBitmap(placeholder);
            if (item.bm==null) {
                queueImageLoad(item);
            } else if (item.bm!=null) {
                holder.icon.setImageBitmap(item.bm);
                holder.icon.setVisibility(View.VISIBLE);
            }

            return (convertView);
        }
    }


    protected static class ViewHolder {
        ImageView icon;
        TextView nick;
        TextView msg;
    }


    /**
     * Static, so it outlives the instance that showed it; onPostExecute and onDestroy both dismiss
     * it.
     */
    private static ProgressDialog m_dialog;

    private class GetMsgTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // The dialog is indeterminate and cancelable, so the user can dismiss it while loading
            // continues.
            if (m_bChatLoading)
                m_dialog = ProgressDialog.show(PrivateChatActivity.this, "", "Loading messages. Please wait...", true, true);
        }

        @Override
        protected Void doInBackground(Void... v) {
            try {
                if (m_bChatLoading) {
                    getMessages();
                }
                // Reached even when getMessages fails, because getMessages catches its own
                // exceptions, so loading is attempted only once.
                m_bChatLoading=false;
                } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            try {
                // Runs on the UI thread. A malformed entry throws, which stops the loop but keeps
                // the rows already added.
                for (int n=0; n<mChatJSONArr.length(); n++) {
                    sendChatMsg(n);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (m_dialog!=null) {
                m_dialog.dismiss();
                m_dialog=null;
            }


        }

        /**
         * Add a loaded message to the chat
         */
        public void sendChatMsg(int nIndex) throws Exception {

            JSONObject chatJSON  = mChatJSONArr.getJSONObject(nIndex);

            Item item = new Item();
            String sNick = chatJSON.getString("nick");
            if (sNick.endsWith("anon"))
                sNick = "User";

            item.user_id = chatJSON.getString("from_id");

            item.nick = sNick;
            item.msg = chatJSON.getString("msg");
            item.nick_img = chatJSON.getString("nick_img");
            item.bm = null;
            item.sex = chatJSON.getString("sex");

            mChatAdapter.add(item);

            Utils.log(PrivateChatActivity.class.getSimpleName(), Log.DEBUG, item.nick+": "+item.nick_img);
        }



        /**
         * Returns the number of entries, or 0 when there is no reply or parsing fails. A null
         * reply leaves mChatJSONArr null, and the reply must hold an "inbox" array.
         */
        public int getMessages() throws Exception {
            int nRet=0;
            try {
                String sURL = Constants.HOST + "chat/getInbox3.php?user="+m_sUserID + "&from="+InboxActivity.mItemInbox.from_id;
                String sRet = Utils.httpGet(sURL);
                if (sRet==null)
                    return 0;

                JSONObject jObject = new JSONObject(sRet);
                mChatJSONArr = jObject.getJSONArray("inbox");
                if (mChatJSONArr!=null) {
                    nRet = mChatJSONArr.length();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return nRet;
        }



    }

}
