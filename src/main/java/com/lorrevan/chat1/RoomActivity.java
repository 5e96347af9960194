/*
 * Lists chat rooms and lets the user pick one or create one; either way the room id goes back to
 * the caller as a "room" string extra with RESULT_OK. onCreate builds the adapter and starts
 * GetRoomTask, which fetches the room list as JSON in the background. On the UI thread it then
 * turns each entry into an Item, attaches the adapter and scrolls to the top. The create button
 * asks for a topic and runs AddRoomTask, which finishes with the new id on success. getView queues
 * rows that have no bitmap, and ItemBitmapLoadTask fills in their images and refreshes the list.
 */
package com.lorrevan.chat1;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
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

public class RoomActivity extends Activity {

    // Layout Views
    protected ListView mListView;
    /**
     * Attached to mListView only after the rooms load, so the list shows nothing until then.
     */
    protected ChatAdapter mChatAdapter;
    /**
     * Stays null if the fetch or parse fails; onPostExecute checks for that before building rows.
     */
    private JSONArray mRoomJSONArr = null;
    private Button butRoom;
    private GetRoomTask getRoomTask;
    private AddRoomTask addRoomTask;


    @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            placeholder = BitmapFactory.decodeResource(getResources(), R.drawable.placeholder);
            // Set up the window layout
            setContentView(R.layout.rooms);
            mChatAdapter = new ChatAdapter(this);
            mListView = (ListView) findViewById(R.id.list);
            mListView.setCacheColorHint(Color.WHITE);

            mListView.setOnItemClickListener(new ListView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
                        final Item itemChat = mChatAdapter.getItem(position);

                        // Return the chosen room to the caller
                        Intent data = new Intent().putExtra("room", ""+itemChat.room_id);
                        setResult(RESULT_OK, data);
                        finish();
                    }
                });

            // Get the create room button
            butRoom = (Button)findViewById(R.id.butRoom);
            butRoom.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        // The topic field is limited to 255 characters through a LengthFilter.
                        final EditText input = new EditText(getApplicationContext());
                        InputFilter[] FilterArray = new InputFilter[1];
                        FilterArray[0] = new InputFilter.LengthFilter(255);
                        input.setFilters(FilterArray);

                        new AlertDialog.Builder(RoomActivity.this)
                            .setTitle("Enter topic")
                            .setMessage("Write a title and a short description for the room")
                            .setView(input)
                            .setPositiveButton("Create room", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        String value = input.getText().toString();
                                        Utils.log(RoomActivity.class.getSimpleName(), Log.DEBUG,"Room name:"+value);
                                        // An empty topic is not rejected here; it is passed to
                                        // addRoom as is.
                                        addRoom(value);
                                    }
                                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // Canceled.
                                        }
                                    }).show();
                    }
                });

            mRoomJSONArr = null;
            getRoomTask = new GetRoomTask();
            getRoomTask.execute();

            Utils.addAdvert(this);
        }

    /**
     * Each call creates a new task and replaces addRoomTask, so onDestroy only dismisses the
     * latest task's dialog.
     */
    private void addRoom(String sName) {
        addRoomTask = new AddRoomTask(sName);
        addRoomTask.execute();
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
            // getRoomTask is always created in onCreate, while addRoomTask exists only after a
            // create, hence the null check on it alone.
            getRoomTask.dialog.dismiss();
            if (addRoomTask != null)
                addRoomTask.dialog.dismiss();
        }

    //Load bitmap images off the UI thread
    protected final List<Item> asynchQueue =
            Collections.synchronizedList(new ArrayList<Item>());

    /**
     * Adds only items not already queued, so rows redrawn while loading start no second fetch. A
     * task is started even if nothing new was added, and exceptions are swallowed.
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
     * Sets bm to the fetched bitmap or to the placeholder, so each processed item ends with a
     * non-null bm. The list refreshes after every item.
     */
    private class ItemBitmapLoadTask extends AsyncTask<List<Item>, Void, Void> {
        protected Void doInBackground(List<Item>... args) {

            for (final Item i : args[0]) {
                if ((i.nick_img==null)||i.nick_img.trim().length()==0) {
                    i.bm = placeholder;
                } else {
                    if (i.bm==null) {
                        // The fetch is keyed by user_id; nick_img only decides whether a fetch is
                        // tried.
                        i.bm = Utils.getBitmapFromUrl(i.user_id);
                        if (i.bm==null)
                            i.bm = placeholder;
                    }
                }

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
            super(ctxt, R.layout.listrow_room);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.listrow_room, parent, false);

                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.nick = (TextView) convertView.findViewById(R.id.nick);
                holder.msg  = (TextView) convertView.findViewById(R.id.msg);
                holder.count  = (TextView) convertView.findViewById(R.id.count);

                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();

            Item item = getItem(position);

            holder.nick.setText(item.nick);
            holder.msg.setText(item.msg);
            holder.count.setText(item.count);

            // Sex code "2" colors the nick red; anything else colors it blue.
            if (item.sex.equals("2")) {
                holder.nick.setTextColor(Color.RED);
            } else {
                holder.nick.setTextColor(Color.BLUE);
            }


            // Unlike the private chat rows, the icon is hidden rather than showing the placeholder
            // until loading finishes. The refresh after loading then shows it.
            if (item.bm==null) {
                queueImageLoad(item);
                holder.icon.setVisibility(View.INVISIBLE);
            } else if (item.bm!=null) {
                holder.icon.setImageBitmap(item.bm);
                holder.icon.setVisibility(View.VISIBLE);
            } else {
                holder.icon.setVisibility(View.INVISIBLE);
            }

            return (convertView);
        }
    }


    protected static class ViewHolder {
        ImageView icon;
        TextView nick;
        TextView msg;
        TextView count;
    }


    private class GetRoomTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            // The dialog is indeterminate and cancelable by the user.
            dialog = ProgressDialog.show(RoomActivity.this, "", "Loading rooms. Please wait...", true, true);
        }

        @Override
        protected Void doInBackground(Void... v) {
            String sURL = Constants.HOST + "chat/getRooms.php";
            String sRet = Utils.httpGet(sURL);
            // One retry on a null reply; if it is still null the room array stays null.
            if (sRet==null)
                sRet = Utils.httpGet(sURL);
            if (sRet!=null) {
                try {
                    JSONObject jObject = new JSONObject(sRet);
                    mRoomJSONArr = jObject.getJSONArray("rooms");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // Dismissed before the checks, so the dialog closes even when loading failed and no
            // rows appear.
            dialog.dismiss();

            if (mRoomJSONArr!=null) {
                try {
                    for (int n=0; n<mRoomJSONArr.length(); n++) {
                        // The keys nick, user_id, name, nick_img, sex, room_id and no must all be
                        // present. A missing key throws before setAdapter, so no rows are shown at
                        // all.
                        JSONObject onlineJSON = mRoomJSONArr.getJSONObject(n);
                        String sNick = onlineJSON.getString("nick");
                        if (sNick.endsWith("anon"))
                            sNick = "User";

                        Item item = new Item();
                        item.nick = sNick;
                        item.user_id = onlineJSON.getString("user_id");
                        item.msg = onlineJSON.getString("name");
                        item.bm = null;
                        item.nick_img = onlineJSON.getString("nick_img");
                        item.sex = onlineJSON.getString("sex");
                        item.room_id = onlineJSON.getString("room_id");
                        // The count text shown in each row comes from the "no" key.
                        item.count = onlineJSON.getString("no");

                        mChatAdapter.add(item);
                    }

                    mListView.setAdapter(mChatAdapter);

                    Runnable task = new Runnable() {
                        public void run() {
                            mListView.setSelection(0);
                        }
                    };
                    // The same task resets the selection to the first row twice, at 500 ms and at
                    // 2000 ms after posting.
                    mListView.postDelayed(task, 500);
                    mListView.postDelayed(task, 2000);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }





    /**
     * Posts a new room under the stored user id, with the topic URL-encoded as UTF-8, and keeps
     * the returned room id in sRoomID.
     */
    private class AddRoomTask extends AsyncTask<Void, Void, Void> {

        private String sName;
        private ProgressDialog dialog;
        private String sRoomID;

        public AddRoomTask(String sName) {
            this.sName=sName;
        }

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialog.show(RoomActivity.this, "", "Creating room. Please wait...", true, true);
        }

        @Override
        protected Void doInBackground(Void... v) {
            try {
                String sID = Settings.getString("user-id", null);
                String sURL = Constants.HOST + "chat/addRoom.php?user="+sID+"&name="+URLEncoder.encode(sName,"UTF-8");
                Utils.log(RoomActivity.class.getSimpleName(), Log.DEBUG,"***********"+sURL);
                String sRet = Utils.httpGet(sURL);

                Utils.log(RoomActivity.class.getSimpleName(), Log.DEBUG,"***********"+sRet);
                // Only a reply starting with "ok:" counts as success, and the rest becomes the id:
                // "ok:42" gives "42".
                if (sRet!=null && sRet.startsWith("ok:")){
                    sRoomID = sRet.substring(3);
                }
            } catch (UnsupportedEncodingException e) {}
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            dialog.dismiss();
            // A null, failed or unexpected reply leaves sRoomID null, so the activity stays open
            // after the error toast.
            if (sRoomID == null) {
                Toast.makeText(RoomActivity.this, "Error: The room could not be created!", Toast.LENGTH_LONG).show();
                return;
            }

            // Uses the same "room" extra as tapping a row, so the caller handles both ways of
            // choosing alike.
            Intent data = new Intent().putExtra("room", sRoomID);
            setResult(RESULT_OK, data);
            finish();

        }
    }

}
