/*
 * Stand-in for com.google.android.gcm.GCMBaseIntentService (the GCM client library is not served by
 * any registry, and the push service itself is gone). A plain IntentService that hands the intents it
 * receives to the app's callbacks: a "message" intent to onMessage, a registration intent to
 * onRegistered or onUnregistered, an "error" extra to onError.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
    public static final String ACTION_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService-" + String.join(",", senderIds));
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Context context = getApplicationContext();
        if (ACTION_REGISTRATION.equals(intent.getAction())) {
            // Every error goes to onError here; the library sends SERVICE_NOT_AVAILABLE to
            // onRecoverableError and retries with backoff.
            if (intent.getStringExtra("error") != null) {
                onError(context, intent.getStringExtra("error"));
            } else if (intent.getStringExtra("unregistered") != null) {
                GCMRegistrar.setRegistrationId(context, "");
                onUnregistered(context, intent.getStringExtra("unregistered"));
            } else {
                String id = intent.getStringExtra("registration_id");
                GCMRegistrar.setRegistrationId(context, id);
                onRegistered(context, id);
            }
        } else if (ACTION_MESSAGE.equals(intent.getAction())) {
            // Every message reaches onMessage here; the library sends deleted_messages notices to
            // onDeletedMessages.
            onMessage(context, intent);
        }
    }
}
