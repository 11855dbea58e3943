package com.taldarel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * The signed-in user's session, kept in SharedPreferences "com.taldarel": user_id, username, type
 * ("client" or a trainer type, "" when nobody is signed in), token, and the client and trainer ids
 * of the program being worked on.
 */
public class PTDUser {

    private final Context context;
    private final SharedPreferences appData;
    int clientId;
    int trainerId;

    public PTDUser(Context context) {
        this.context = context.getApplicationContext();
        appData = context.getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
        clientId = appData.getInt("client_id", 0);
        trainerId = appData.getInt("trainer_id", 0);
    }

    public int getUserId() {
        return appData.getInt("user_id", 0);
    }

    public String getUserName() {
        return appData.getString("username", "");
    }

    public String getType() {
        return appData.getString("type", "");
    }

    public String getToken() {
        return appData.getString("token", "");
    }

    public int getClientId() {
        return clientId;
    }

    public void setClientId(int clientId) {
        this.clientId = clientId;
        appData.edit().putInt("client_id", clientId).apply();
    }

    public void setTrainerId(int trainerId) {
        this.trainerId = trainerId;
        appData.edit().putInt("trainer_id", trainerId).apply();
    }

    /**
     * Clears the stored session and returns the Intent that starts the app again, on a new task
     * that replaces the old one.
     */
    public Intent resetAndReauth() {
        appData.edit().remove("user_id").remove("username").remove("type").remove("token")
                .remove("client_id").remove("trainer_id").apply();
        clientId = 0;
        trainerId = 0;
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }
}
