// Stand-in for Firebase's FirebaseInstanceId: a local push-token source, one random id and token per app install.
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;

public class FirebaseInstanceId {
    private final SharedPreferences store;

    private FirebaseInstanceId(Context context) {
        store = context.getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
    }

    /** The id for the running app; its store, not this object, keeps the token. */
    public static FirebaseInstanceId getInstance() {
        return new FirebaseInstanceId(ActivityThread.currentApplication());
    }

    public Task<InstanceIdResult> getInstanceId() {
        synchronized (FirebaseInstanceId.class) {
            if (!store.contains("token")) {
                final String id = random(8);
                store.edit().putString("id", id).putString("token", id + ":" + random(105)).commit();
            }
            return new Task<>(new InstanceIdResult(store.getString("id", null), store.getString("token", null)));
        }
    }

    private static String random(int bytes) {
        final byte[] data = new byte[bytes];
        new SecureRandom().nextBytes(data);
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
