// Stand-in for the GCM client library's GCMBaseIntentService (not served by any registry here):
// turns the c2dm REGISTRATION and RECEIVE intents into the callbacks of the app's service.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected void onDeletedMessages(Context context, int total) {
	}

	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}

	@Override
	public final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		if (ACTION_REGISTRATION.equals(intent.getAction())) {
			String sId = intent.getStringExtra("registration_id");
			String sError = intent.getStringExtra("error");
			if (sId != null) {
				GCMRegistrar.setRegistrationId(context, sId);
				onRegistered(context, sId);
			} else if (intent.getStringExtra("unregistered") != null) {
				String sOld = GCMRegistrar.getRegistrationId(context);
				GCMRegistrar.setRegistrationId(context, "");
				onUnregistered(context, sOld);
			} else if (sError != null) {
				onError(context, sError);
			}
		} else if (ACTION_RECEIVE.equals(intent.getAction())) {
			if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
				String sTotal = intent.getStringExtra("total_deleted");
				onDeletedMessages(context, sTotal == null ? 0 : Integer.parseInt(sTotal));
			} else {
				onMessage(context, intent);
			}
		}
	}
}
