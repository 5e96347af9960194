/*
 * Shows the users currently in one chat room, with the room id taken from the "room_id" intent
 * extra and appended to the request query. A tapped row starts UserInfoActivity with that user's
 * user_id. GetOnlineTask shows a progress dialog, parses the "online" array in the background,
 * then builds Items and adds them to ChatAdapter on the UI thread. Rows whose bitmap is missing
 * are passed through queueImageLoad to ItemBitmapLoadTask, which sets Item.bm and refreshes the
 * adapter. asynchQueue is shared between the UI thread and these tasks to keep an item from being
 * queued twice.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrevan.chat1.bean.Item;
import com.lorrevan.chat1.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnlineActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Decoded again on each create into a static field that ItemBitmapLoadTask assigns to
		// items that get no picture of their own.
		placeholder = BitmapFactory.decodeResource(getResources(), R.drawable.placeholder);

		setContentView(R.layout.online);

		final Bundle extras = getIntent().getExtras();
		// Without extras m_sRoomID stays null, and string concatenation then puts the text "null"
		// into the request query.
		if (extras != null) {
			m_sRoomID = extras.getString("room_id");
		}
		
		mChatAdapter = new ChatAdapter(this);
		mListView = (ListView) findViewById(R.id.list);
		mListView.setAdapter(mChatAdapter);
		mListView.setCacheColorHint(Color.WHITE);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			/**
			 * Called when user clicks on a user item
			 */
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
				Item item = mChatAdapter.getItem(position);

				// The intent is built on the application context, which is not an Activity, so
				// FLAG_ACTIVITY_NEW_TASK is required to start the activity.
				final Intent intent = new Intent(App.getInstance(), UserInfoActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("user_id", item.user_id);
				App.getInstance().startActivity(intent);
			}
		});

		// Cleared so that onPostExecute only uses data parsed by this fetch.
		mOnlineJSONArr = null;
		getOnlineTask = new GetOnlineTask();
		getOnlineTask.execute();

		Utils.addAdvert(this);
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
		// Dismisses a dialog that is still showing so it does not outlive this screen's window.
		getOnlineTask.dialog.dismiss();
	}
	
	
	/**
	 * Only entries not already in asynchQueue go to the new task; if every entry is already
	 * pending, the task gets an empty list and does nothing. Exceptions are swallowed.
	 */
	private void queueImageLoad(Item... entries) {
		try {
			List<Item> asynchNewJobs = new ArrayList<Item>();
			for (Item entry : entries) {
				if (!asynchQueue.contains(entry)) {
					asynchQueue.add(entry);
					asynchNewJobs.add(entry);
				}
			}
			new ItemBitmapLoadTask().execute(asynchNewJobs);
		} catch (Exception e) {
		}
	}

	
	/**
	 * Caches a row's icon, nick and message views and is stored as the row's tag; this list has no
	 * date view.
	 */
	protected static class ViewHolder {
		ImageView	icon;
		TextView	nick;
		TextView	msg;
	}
	private ListView			mListView;
	protected ChatAdapter			mChatAdapter;
	private JSONArray			mOnlineJSONArr			= null;
	private String m_sRoomID;
	private GetOnlineTask		getOnlineTask;
	
	/**
	 * Synchronized because the UI thread adds to it and ItemBitmapLoadTask removes from it on a
	 * background thread.
	 */
	protected final List<Item>	asynchQueue		= Collections.synchronizedList(new ArrayList<Item>());

	private static Bitmap	placeholder	= null;
	
	protected class ChatAdapter extends ArrayAdapter<Item> {
		// Constructor
		ChatAdapter(Context context) {
			super(context, R.layout.listrow);
		}

		
		/**
		 * Return a view, either reusing an existing one or creating a new one
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates a row and attaches a holder only when no recycled view is passed in.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.listrow, parent, false);

				holder = new ViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.nick = (TextView) convertView.findViewById(R.id.nick);
				holder.msg = (TextView) convertView.findViewById(R.id.msg);
				convertView.setTag(holder);
			} 
			else {
				holder = (ViewHolder) convertView.getTag();
			}
			

			final Item item = getItem(position);
			
			holder.nick.setText(Utils.getSmiledText(getContext(), item.nick));
			holder.msg.setText(Utils.getSmiledText(getContext(), item.msg));
			
			// A sex value of "2" gives a red nick; any other value gives a blue one.
			if (item.sex.equals("2"))
				holder.nick.setTextColor(Color.RED);
			else
				holder.nick.setTextColor(Color.BLUE);
			

			// Hidden until the queued task sets bm and notifyDataSetChanged binds this row again.
			if (item.bm == null) {
				queueImageLoad(item);
				holder.icon.setVisibility(View.INVISIBLE);
			} 
			else {
				if (item.bm != null) {
					holder.icon.setImageBitmap(item.bm);
					holder.icon.setVisibility(View.VISIBLE);
				} 
				else {
					holder.icon.setVisibility(View.INVISIBLE);
				}
			}
			
			return convertView;
		}
	}
	
	private class GetOnlineTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			// The dialog is indeterminate and cancelable, and it is kept in a field for onDestroy.
			dialog = ProgressDialog.show(OnlineActivity.this, "", "Loading Online. Please wait...", true, true);
		}

		@Override
		protected Void doInBackground(Void... v) {
			String sURL = "http://www.service.example/chat/getOnline.php?room=" + m_sRoomID;
			String sRet = Utils.httpGet(sURL);
			// Retry once on failure
			if (sRet == null) {
				sRet = Utils.httpGet(sURL);
			}

			// If both attempts return null or parsing fails, mOnlineJSONArr stays null and no rows
			// are added.
			if ( sRet != null ) {
				try {
					final JSONObject jObject = new JSONObject(sRet);
					mOnlineJSONArr = jObject.getJSONArray("online");
				} catch( Exception e ) {
					e.printStackTrace();
				}
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(final Void v) {
			// The dismiss call and the row building share one try, so an exception in either is
			// only printed. A missing key stops the loop, and rows added before that entry stay.
			try {
				dialog.dismiss();

				if ( mOnlineJSONArr != null ) {
					for (int n = 0; n < mOnlineJSONArr.length(); n++) {
						JSONObject onlineJSON = mOnlineJSONArr.getJSONObject(n);
						String sNick = onlineJSON.getString("nick");
						// Nicks ending in "anon" are shown as "User".
						if ( sNick.endsWith("anon") )
							sNick = "User";
						
						Item item = new Item();
						item.nick = sNick;
						item.user_id = onlineJSON.getString("id");
						item.msg = onlineJSON.getString("description");
						item.bm = null;
						item.nick_img = onlineJSON.getString("nick_img");
						item.sex = onlineJSON.getString("sex");
						
						mChatAdapter.add(item);
					}
					
					// Selects the first row after 500 ms and again after 2000 ms so the list is at
					// the top after layout.
					Runnable task = new Runnable() {
						public void run() {
							mListView.setSelection(0);
						}
					};
					mListView.postDelayed(task, 500);
					mListView.postDelayed(task, 2000);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	private class ItemBitmapLoadTask extends AsyncTask<List<Item>, Void, Void> {

		@Override
		protected Void doInBackground(List<Item>... args) {
			for (Item i : args[0]) {
				// A blank nick_img gets the placeholder without a network call; otherwise the
				// bitmap is fetched by user_id, with the placeholder used if that returns null. bm
				// is never null afterward, so the item is not queued again.
				if (i.nick_img == null || i.nick_img.trim().length() == 0) {
					i.bm = placeholder;
				} else {
					if (i.bm == null) {
						i.bm = Utils.getBitmapFromUrl(i.user_id);
						if (i.bm == null) {
							i.bm = placeholder;
						}
					}
				}
				
				// Removed only after bm is set, then a redraw is published for each item.
				asynchQueue.remove(i);
				publishProgress();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			// Runs on the UI thread, where the adapter may be refreshed.
			if (mChatAdapter != null) {
				mChatAdapter.notifyDataSetChanged();
			}
		}
	}


}
