package com.taldarel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.taldarel.roomSql.PTDDatabase;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;

/** Shared test set-up: stand-ins emptied, a fresh local database, and a signed-in user. */
public final class TestEnv {

    private TestEnv() {
    }

    /** Empties the in-memory stand-ins and signs in userId ("client" or "trainer") on clientId/trainerId. */
    public static Application signIn(int userId, String type, int clientId, int trainerId) {
        ReflectionHelpers.setStaticField(FirebaseDatabase.class, "instances", new HashMap<>());
        ReflectionHelpers.setStaticField(FirebaseApp.class, "apps", new HashMap<>());
        ReflectionHelpers.setStaticField(FirebaseAuth.class, "instances", new HashMap<>());
        PTDDatabase.destroyInstance();
        // FFmpegAndroid picks its binary by ABI; the emulated device reports an ARM one.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86");
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("com.taldarel", Context.MODE_PRIVATE).edit()
                .putInt("user_id", userId).putString("username", "User " + userId)
                .putString("type", type).putString("token", "token-" + userId)
                .putInt("client_id", clientId).putInt("trainer_id", trainerId).commit();
        return app;
    }

    /** Lets background work finish and runs what it posts to the main thread. */
    public static void settle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
