// Stand-in for the GCM client library's GCMRegistrar (not served by any registry here): register()
// plays Google's part and hands the app's GCMIntentService a REGISTRATION intent with a new id.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public final class GCMRegistrar {

	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
		intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		intent.putExtra("registration_id", UUID.randomUUID().toString());
		context.startService(intent);
	}

	public static boolean isRegisteredOnServer(Context context) {
		return getRegistrationId(context).length() > 0;
	}

	static String getRegistrationId(Context context) {
		return context.getSharedPreferences("gcm", Context.MODE_PRIVATE).getString("regId", "");
	}

	static void setRegistrationId(Context context, String sId) {
		context.getSharedPreferences("gcm", Context.MODE_PRIVATE).edit().putString("regId", sId).commit();
	}
}
