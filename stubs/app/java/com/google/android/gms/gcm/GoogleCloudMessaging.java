// Host stand-in for Google Cloud Messaging's GoogleCloudMessaging (play-services-gcm is not served here).
// It is a stand-in, not app code: register() makes a registration id from the package name and the
// sender id without any network; a push is delivered by sending the RECEIVE intent to EventPushingReceiver.
package com.google.android.gms.gcm;

import java.io.IOException;

import android.content.Context;
import android.content.Intent;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private final Context mContext;

	private GoogleCloudMessaging(Context context) {
		mContext = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0)
			throw new IllegalArgumentException("No senderIds");
		// Built locally without any network, unlike GCM, whose register contacts Google's servers
		// and blocks until it gets the id.
		return "gcm-" + mContext.getPackageName() + "-" + senderIds[0];
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
