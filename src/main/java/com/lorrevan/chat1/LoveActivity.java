/*
 * Shows a list of recently active users fetched as JSON from a chat web service, and starts
 * UserInfoActivity with a row's user_id when that row is tapped. onCreate starts GetOnlineTask,
 * which shows a progress dialog, downloads and parses the "online" array on a background thread
 * into mOnlineJSONArr, then on the UI thread turns each entry into an Item added to ChatAdapter.
 * When getView binds an Item whose bitmap is missing, queueImageLoad passes it to an
 * ItemBitmapLoadTask, which fills Item.bm and calls notifyDataSetChanged so the row is redrawn.
 * The UI thread and these tasks share asynchQueue, which stops an item from being queued twice
 * while its load is pending.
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

public class LoveActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The bitmap is decoded again on each create into a static field; ItemBitmapLoadTask
		// assigns it to items that get no picture of their own.
		placeholder = BitmapFactory.decodeResource(getResources(), R.drawable.placeholder);

		setContentView(R.layout.online);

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
				// FLAG_ACTIVITY_NEW_TASK is added; Android requires that flag when starting an
				// activity from a non-Activity context.
				final Intent intent = new Intent(App.getInstance(), UserInfoActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("user_id", item.user_id);
				App.getInstance().startActivity(intent);
			}
		});

		// Cleared before the fetch so that onPostExecute only builds rows from data parsed by this
		// run of the task.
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
		// a dialog still showing goes with this screen, before its window does
		getOnlineTask.dialog.dismiss();
	}
	
	
	/**
	 * Skips entries already in asynchQueue. For example, if getView binds the same unloaded item
	 * twice before its load ends, the second call queues nothing and the started task loops zero
	 * times. Any exception here is swallowed.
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
	 * Holds the row's child views so getView looks them up only once per inflated row; it is
	 * stored as the row's tag.
	 */
	protected static class ViewHolder {
		ImageView	icon;
		TextView	nick;
		TextView	date;
		TextView	msg;
	}
	private ListView			mListView;
	protected ChatAdapter			mChatAdapter;
	private JSONArray			mOnlineJSONArr			= null;
	private GetOnlineTask		getOnlineTask;
	
	/**
	 * Synchronized because the UI thread adds and checks items while ItemBitmapLoadTask removes
	 * them on a background thread.
	 */
	protected final List<Item>	asynchQueue		= Collections.synchronizedList(new ArrayList<Item>());

	private static Bitmap	placeholder	= null;
	
	protected class ChatAdapter extends ArrayAdapter<Item> {
		// Constructor
		ChatAdapter(Context context) {
			super(context, R.layout.listrow_love);
		}

		
		/**
		 * Return a view, either reusing an existing one or creating a new one
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// No recycled row is available, so a new one is inflated and its holder attached;
			// otherwise the holder comes back from the tag.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.listrow_love, parent, false);

				holder = new ViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.nick = (TextView) convertView.findViewById(R.id.nick);
				holder.date = (TextView) convertView.findViewById(R.id.date);
				holder.msg = (TextView) convertView.findViewById(R.id.msg);
				convertView.setTag(holder);
			} 
			else {
				holder = (ViewHolder) convertView.getTag();
			}
			

			final Item item = getItem(position);
			
			holder.nick.setText(Utils.getSmiledText(getContext(), item.nick));
			holder.date.setText(Utils.getDate(item.updated, true));
			holder.msg.setText(Utils.getSmiledText(getContext(), item.msg));
			
			// A sex value of "2" colours the nick red; any other value colours it blue.
			if (item.sex.equals("2"))
				holder.nick.setTextColor(Color.RED);
			else
				holder.nick.setTextColor(Color.BLUE);
			

			// No bitmap yet, so a load is queued and the icon stays hidden until the task sets bm
			// and notifyDataSetChanged makes this row bind again.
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
	
	/**
	 * Fetches the active-user list. doInBackground only stores the parsed array, and onPostExecute
	 * builds the Items on the UI thread.
	 */
	private class GetOnlineTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			// The two true arguments make the dialog indeterminate and cancelable; it is kept in a
			// field so onDestroy can dismiss it.
			dialog = ProgressDialog.show(LoveActivity.this, "", "Loading! Please wait...", true, true);
		}
		
		@Override
		protected Void doInBackground(Void... v) {
			String sURL = "http://www.service.example/chat/getLastActive.php";
			String sRet = Utils.httpGet(sURL);
			// Retry once on failure
			if (sRet == null) {
				sRet = Utils.httpGet(sURL);
			}

			// A null reply after both attempts, or a parse error, leaves mOnlineJSONArr null, so
			// onPostExecute adds no rows.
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
			dialog.dismiss();

			if ( mOnlineJSONArr != null ) {
				try {
					for (int n = 0; n < mOnlineJSONArr.length(); n++) {
						JSONObject onlineJSON = mOnlineJSONArr.getJSONObject(n);
						String sNick = onlineJSON.getString("nick");
						// Nicks ending in "anon" are shown as "User", so "guest_anon" becomes
						// "User".
						if ( sNick.endsWith("anon") )
							sNick = "User";
						
						Item item = new Item();
						item.nick = sNick;
						item.user_id = onlineJSON.getString("id");
						item.msg = onlineJSON.getString("description");
						item.bm = null;
						item.nick_img = onlineJSON.getString("nick_img");
						item.sex = onlineJSON.getString("sex");
						item.updated = onlineJSON.getString("updated");
						
						mChatAdapter.add(item);
					}
					
					// Scrolls to the first row twice, after 500 ms and after 2000 ms, so the list
					// is at the top once rows and images have been laid out.
					Runnable task = new Runnable() {
						public void run() {
							mListView.setSelection(0);
						}
					};
					mListView.postDelayed(task, 500);
					mListView.postDelayed(task, 2000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
	private class ItemBitmapLoadTask extends AsyncTask<List<Item>, Void, Void> {

		@Override
		protected Void doInBackground(List<Item>... args) {
			for (Item i : args[0]) {
				// A blank nick_img gets the placeholder with no network call. Otherwise the bitmap
				// is fetched using user_id, and a null result also falls back to the placeholder,
				// so bm is never null afterward and getView will not queue the item again.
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
				
				// The item leaves the queue only after bm is set; each item then triggers its own
				// redraw.
				asynchQueue.remove(i);
				publishProgress();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			// Runs on the UI thread, so the adapter can be refreshed here after each item loads.
			if (mChatAdapter != null) {
				mChatAdapter.notifyDataSetChanged();
			}
		}
	}


}
