/*
 * Stand-in for com.google.android.gcm.GCMRegistrar (the GCM client library is not served by any
 * registry, and the push service itself is gone). Keeps the registration id in preferences;
 * register asks the app's GCMIntentService to register, which hands the result to onRegistered.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

public final class GCMRegistrar {
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    public static String getRegistrationId(Context context) {
        // The library also returns "" once the app's version code differs from the one stored at
        // registration; here the id survives upgrades.
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(PROPERTY_REG_ID, "");
    }

    static void setRegistrationId(Context context, String registrationId) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(PROPERTY_REG_ID, registrationId).commit();
    }

    /** Without the push service, the registration id is made here from the package and the senders. */
    public static void register(Context context, String... senderIds) {
        Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
        intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
        intent.putExtra("registration_id", context.getPackageName() + ":" + String.join(",", senderIds));
        context.startService(intent);
    }
}
