/*
 * Robolectric tests for the own-profile screen (UserActivity) and the other-user profile
 * (UserInfoActivity), run against the chat server. Values are typed into the views and saved, then
 * checked by reading the user's JSON back from getUser.php. The photo test runs the whole chain:
 * camera intent, a written JPEG, activity recreation, the crop screen and upload. It relies on the
 * static UserActivity.mBitmap carrying the image between screens.
 */
package com.lorrevan.chat1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lorrevan.chat1.util.Utils;
import com.lorrevan.chat1.util.cropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;
import java.time.Period;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ProfileTest extends AppTest {

	// stands in for the media scan a camera intent's file URI gets (targetSdk 19); answers with that file URI
	public static class Media extends ContentProvider {
		public Bundle call(String c, String m, String s, Bundle b) {
			b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(s)));
			return b;
		}
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * Fetches the user from the server and returns the nested "user" object; a missing user fails
	 * the JSON parse.
	 */
	private static JSONObject u(String sID) throws Exception {
		return new JSONObject(get("getUser.php?id=" + sID)).getJSONObject("user");
	}

	private static String text(Activity a, int nID) {
		return ((TextView) a.findViewById(nID)).getText().toString();
	}

	private static void type(Activity a, int nID, String s) {
		((TextView) a.findViewById(nID)).setText(s);
	}

	/**
	 * idle lets the profile load finish before the views are read.
	 */
	private static UserActivity open() {
		UserActivity a = Robolectric.buildActivity(UserActivity.class).setup().get();
		idle();
		return a;
	}

	@Test
	public void ownProfileLoadsEditsAndSaves() throws Exception {
		String sID = me("ann");
		get("editUser.php?nick=ann&desc=Hi+there&born=1990-07-15&sex=1&id=" + sID);
		UserActivity a = open();
		assertEquals("ann", text(a, R.id.txtNick));
		assertEquals("Hi there", text(a, R.id.txtDescription));
		// The date is shown as month-day-year with no zero padding and a trailing space, so the
		// stored date 1990-07-15 reads "7-15-1990 ".
		assertEquals("7-15-1990 ", text(a, R.id.butDate));
		assertTrue(((RadioButton) a.findViewById(R.id.radioBoy)).isChecked());

		type(a, R.id.txtNick, "bea");
		type(a, R.id.txtDescription, "New me");
		a.findViewById(R.id.butDate).performClick();
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from 0, so (1985, 0, 5) is 5 January and shows as "1-5-1985 ",
		// while the server stores it as "1985-01-05".
		d.updateDate(1985, 0, 5);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("1-5-1985 ", text(a, R.id.butDate));
		a.findViewById(R.id.radioGirl).performClick();
		a.findViewById(R.id.butSave).performClick();
		idle();
		JSONObject j = u(sID);
		assertEquals("bea", j.getString("nick"));
		assertEquals("New me", j.getString("description"));
		assertEquals("1985-01-05", j.getString("bursday"));
		// Choosing the girl radio button saves sex "2"; the boy button went with "1" above.
		assertEquals("2", j.getString("sex"));
	}

	@Test
	public void takenNickKeepsOldNickSavesTheRest() throws Exception {
		String sID = me("ann");
		user("bob", "1");
		UserActivity a = open();
		type(a, R.id.txtNick, "bob");
		type(a, R.id.txtDescription, "Changed");
		a.findViewById(R.id.butSave).performClick();
		idle();
		JSONObject j = u(sID);
		assertEquals("ann", j.getString("nick"));
		assertEquals("Changed", j.getString("description"));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Nick is already in use"));
	}

	@Test
	public void saveBeforeTheProfileLoadsChangesNothing() throws Exception {
		String sID = me("ann");
		// Background tasks are held so that the save is clicked before the load has run; the held
		// tasks run afterwards, and the nick must stay unchanged.
		List<Runnable> held = holdTasks();
		UserActivity a = Robolectric.buildActivity(UserActivity.class).setup().get();
		a.findViewById(R.id.butSave).performClick();
		run(held);
		assertEquals("ann", u(sID).getString("nick"));
		assertFalse(a.isFinishing());
	}

	@Test
	public void photoIsCroppedShownAndUploaded() throws Exception {
		String sID = me("ann");
		// Registers the Media provider under the "media" authority so that the screen's media
		// lookup for the photo path resolves.
		Robolectric.setupContentProvider(Media.class, "media");
		ActivityController<UserActivity> ctl = Robolectric.buildActivity(UserActivity.class).setup();
		idle();
		UserActivity a = ctl.get();
		a.findViewById(R.id.butTakephoto).performClick();
		IntentForResult cam = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.intent.getAction());
		assertEquals(1, cam.requestCode);
		// Writes a real 400 × 200 JPEG to the path the camera was asked to fill, acting as the
		// camera.
		File f = new File(((Uri) cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// the camera in front: this screen may be made anew before the photo comes back
		a = ctl.recreate().get();
		idle();
		// The result comes back with null data, so the screen must find the photo through the
		// output path it chose before being recreated.
		a.onActivityResult(cam.requestCode, Activity.RESULT_OK, null);

		IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(CropImage.class.getName(), crop.intent.getComponent().getClassName());
		assertEquals(3, crop.requestCode);
		assertEquals(f.getPath(), crop.intent.getStringExtra("image-path"));
		// The crop is asked for a 4:3 aspect.
		assertEquals(4, crop.intent.getIntExtra("aspectX", 0));
		assertEquals(3, crop.intent.getIntExtra("aspectY", 0));

		Bitmap photo = UserActivity.mBitmap;
		CropImage c = Robolectric.buildActivity(CropImage.class, crop.intent).setup().get();
		c.findViewById(R.id.discard).performClick();
		assertTrue(c.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(c).getResultCode());
		// Discarding must leave mBitmap as the same object it was before cropping.
		assertSame(photo, UserActivity.mBitmap);

		c = Robolectric.buildActivity(CropImage.class, crop.intent).setup().get();
		c.findViewById(R.id.save).performClick();
		assertTrue(c.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
		// For the 400 × 200 photo at 4:3, the crop keeps the full height of 200 and takes 200 × 4
		// / 3 = 266.67 as width, truncated to 266.
		assertEquals(266, UserActivity.mBitmap.getWidth());
		assertEquals(200, UserActivity.mBitmap.getHeight());

		shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, null);
		ImageView img = (ImageView) a.findViewById(R.id.imgNick);
		assertSame(UserActivity.mBitmap, ((BitmapDrawable) img.getDrawable()).getBitmap());
		a.findViewById(R.id.butSave).performClick();
		idle();
		// After saving, the server holds a picture name for the user, and the picture can be
		// fetched by user id.
		assertTrue(u(sID).getString("nick_img").length() > 0);
		assertNotNull(Utils.getBitmapFromUrl(sID));
	}

	@Test
	public void otherUsersProfileShowsItAndSendOpensInbox() {
		String sID = user("cat", "2");
		get("editUser.php?nick=cat&desc=Likes+tea&born=1990-07-15&sex=2&id=" + sID);
		get("getChat.php?user=" + sID + "&room=0&country=Norway");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), UserInfoActivity.class).putExtra("user_id", sID);
		UserInfoActivity a = Robolectric.buildActivity(UserInfoActivity.class, i).setup().get();
		idle();
		assertEquals("cat", text(a, R.id.txtNick));
		assertEquals("Girl", text(a, R.id.txtSex));
		// The age is shown with a leading space and counts whole years from the birth date to
		// today.
		assertEquals(" " + Period.between(LocalDate.of(1990, 7, 15), LocalDate.now()).getYears(), text(a, R.id.txtAge));
		assertEquals("Norway", text(a, R.id.txtCountry));
		assertEquals("Likes tea", text(a, R.id.txtDescription));
		a.findViewById(R.id.butSend).performClick();
		assertEquals(InboxReadActivity.class.getName(), nextStarted().getComponent().getClassName());

		// Passing but_send "false" hides the send button, so the profile can be opened without the
		// message action.
		i.putExtra("but_send", "false");
		a = Robolectric.buildActivity(UserInfoActivity.class, i).setup().get();
		assertEquals(View.GONE, a.findViewById(R.id.butSend).getVisibility());
	}
}
