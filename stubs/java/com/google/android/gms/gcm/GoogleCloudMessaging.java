/*
 * Stand-in for the Google Cloud Messaging client library (the push service's client), which no
 * registry serves. The push service itself is not rebuilt: register answers a registration token
 * that it makes from the senders and the app, the same for the same pair.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class GoogleCloudMessaging {

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0)
            throw new IOException("INVALID_SENDERS");
        StringBuilder key = new StringBuilder(context.getPackageName());
        for (String senderId : senderIds) {
            if (senderId == null || senderId.isEmpty())
                throw new IOException("INVALID_SENDERS");
            key.append('/').append(senderId);
        }
        // Derived locally here, while the library asks the push service for the token.
        String token = UUID.nameUUIDFromBytes(key.toString().getBytes(StandardCharsets.UTF_8)).toString();
        return senderIds[0] + ":" + token.replace("-", "");
    }
}
