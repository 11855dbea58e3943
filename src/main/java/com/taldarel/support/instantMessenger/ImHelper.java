package com.taldarel.support.instantMessenger;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.taldarel.InstantMessengerMain;
import com.taldarel.PTDUser;
import com.taldarel.roomSql.ImChannelsDb;
import com.taldarel.roomSql.PTDDatabase;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Messenger helpers: saved channels, the app badge, the app server's notifications, the Firebase
 * app and sign-in, and media names, sizes and thumbnails.
 */
public class ImHelper {

    /**
     * Longest video that may be sent, in seconds.
     */
    public static final int MAX_VIDEO_LENGTH = 300;
    /**
     * Longest side of a compressed video, in pixels.
     */
    static final int MAX_VIDEO_SIDE = 640;

    Context mContext;

    public ImHelper(Context context) {
        mContext = context;
    }

    public ArrayList<ImChannel> loadImChannels() {
        ArrayList<ImChannel> channels = new ArrayList<ImChannel>();
        for (ImChannelsDb row : PTDDatabase.getDatabase(mContext).ImChannelsDbModel().getAllChannels()) {
            channels.add(new ImChannel(mContext, row));
        }
        return channels;
    }

    public Boolean channelExists(String id) {
        return PTDDatabase.getDatabase(mContext).ImChannelsDbModel().getChannel(id).size() > 0;
    }

    public void setBadgeToUnreadMessagesNumber() {
        int unseenTotal = 0;
        for (ImChannel channel : loadImChannels()) {
            unseenTotal += channel.getUnseenMessageCount();
        }
        ShortcutBadger.applyCount(mContext, unseenTotal);
    }

    /**
     * Asks the app server to notify the channel's other users of a new message. Runs off the UI
     * thread; a failure is only logged.
     */
    public void sendAppNotification(String senderId, String channelId, String text) {
        final Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("rtype", "im_notification");
        params.put("token", new PTDUser(mContext).getToken());
        params.put("uid", senderId);
        params.put("channel_id", channelId);
        params.put("text", text);
        final String serverUrl = getAppServerUrl(mContext);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    StringBuilder postData = new StringBuilder();
                    for (Map.Entry<String, Object> param : params.entrySet()) {
                        if (postData.length() != 0) postData.append('&');
                        postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                        postData.append('=');
                        postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                    }
                    byte[] postDataBytes = postData.toString().getBytes("UTF-8");

                    HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                    conn.setDoOutput(true);
                    OutputStream out = conn.getOutputStream();
                    out.write(postDataBytes);
                    out.close();
                    InputStream in = conn.getInputStream();
                    while (in.read() != -1) {
                    }
                    in.close();
                    conn.disconnect();
                } catch (Exception e) {
                    Log.e("Exception", "Send app notification failed: " + e.toString());
                }
            }
        }).start();
    }

    public static String getAppServerUrl(Context context) {
        SharedPreferences appData = context.getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
        return appData.getString("app_server_url", "https://app-server.example/app_server_android.php");
    }

    /**
     * Points a gs:// URL of another bucket at this project's bucket; other URLs, and all URLs
     * while no "loaded" Firebase app exists, are returned unchanged.
     */
    public String adjustFirebaseStorageUrlForProject(String url) {
        if (url == null || !url.startsWith("gs://")) {
            return url;
        }
        String bucket;
        try {
            bucket = getFirebaseStorageBucket(mContext);
        } catch (IllegalStateException e) {
            return url;
        }
        if (bucket == null) {
            return url;
        }
        int pathStart = url.indexOf('/', "gs://".length());
        String path = pathStart < 0 ? "" : url.substring(pathStart);
        return "gs://" + bucket + path;
    }

    /**
     * Starts the "loaded" Firebase app from the settings the app keeps, once they are all there.
     */
    public static void configureFirebaseIfNeeded(Context context) {
        SharedPreferences appData = context.getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
        String appId = appData.getString("firebase_app_id", null);
        String databaseUrl = appData.getString("firebase_database_url", null);
        String storageBucket = appData.getString("firebase_storage_bucket", null);
        if (appId == null || databaseUrl == null || storageBucket == null) {
            return;
        }
        try {
            FirebaseApp.getInstance("loaded");
        } catch (IllegalStateException e) {
            FirebaseOptions options = new FirebaseOptions.Builder()
                    .setApplicationId(appId)
                    .setDatabaseUrl(databaseUrl)
                    .setStorageBucket(storageBucket)
                    .build();
            FirebaseApp.initializeApp(context, options, "loaded");
        }
    }

    /**
     * Signs in anonymously (to the "loaded" app, else the default one) and then runs onSignedIn on
     * the main thread, unless the activity has stopped by then.
     */
    public static void signInToFirebase(InstantMessengerMain activity, final Callable<Boolean> onSignedIn) {
        FirebaseAuth auth;
        try {
            auth = FirebaseAuth.getInstance(FirebaseApp.getInstance("loaded"));
        } catch (IllegalStateException e) {
            auth = FirebaseAuth.getInstance();
        }
        auth.signInAnonymously().addOnSuccessListener(activity, new OnSuccessListener<AuthResult>() {
            @Override
            public void onSuccess(AuthResult authResult) {
                try {
                    onSignedIn.call();
                } catch (Exception e) {
                    Log.e("Exception", "After Firebase sign-in: " + e.toString());
                }
            }
        });
    }

    public static String getFirebaseStorageBucket(Context context) {
        return FirebaseApp.getInstance("loaded").getOptions().getStorageBucket();
    }

    public static String generateMediaFilename(String ext) {
        return System.currentTimeMillis() + "_" + UUID.randomUUID().toString() + "." + ext;
    }

    /**
     * The video's length in whole seconds, rounded up; 0 when it can't be read.
     */
    public static Integer getVideoLength(Context context, Uri videoUri) {
        String durationMs = extractMetadata(context, videoUri, MediaMetadataRetriever.METADATA_KEY_DURATION)[0];
        long millis = parseLong(durationMs);
        return (int) ((millis + 999) / 1000);
    }

    /**
     * The "WxH" output size for ffmpeg -s: the video's displayed size scaled down to fit
     * MAX_VIDEO_SIDE on its long side (never scaled up), in even numbers.
     */
    public static String getFFMPEGOutputScale(Context context, Uri videoUri) {
        String[] values = extractMetadata(context, videoUri,
                MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH,
                MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT,
                MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        long width = parseLong(values[0]);
        long height = parseLong(values[1]);
        long rotation = parseLong(values[2]);
        // ffmpeg turns a rotated video upright, and -s sizes the upright output.
        if (rotation == 90 || rotation == 270) {
            long swap = width;
            width = height;
            height = swap;
        }
        long longSide = Math.max(width, height);
        if (longSide > MAX_VIDEO_SIDE) {
            width = Math.round(width * (double) MAX_VIDEO_SIDE / longSide);
            height = Math.round(height * (double) MAX_VIDEO_SIDE / longSide);
        }
        // libx264 needs even sizes.
        width -= width % 2;
        height -= height % 2;
        return width + "x" + height;
    }

    private static String[] extractMetadata(Context context, Uri uri, int... keys) {
        String[] values = new String[keys.length];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            for (int i = 0; i < keys.length; i++) {
                values[i] = retriever.extractMetadata(keys[i]);
            }
        } catch (RuntimeException e) {
            Log.e("Exception", "Read video metadata failed: " + e.toString());
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                Log.e("Exception", "Release video metadata failed: " + e.toString());
            }
        }
        return values;
    }

    private static long parseLong(String value) {
        if (value == null) {
            return 0;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The file extension for a content type, e.g. "jpg" for image/jpeg.
     */
    public static String contentTypeToExt(String contentType) {
        if (contentType == null) {
            return null;
        }
        if (contentType.equalsIgnoreCase("image/jpeg")) {
            return "jpg";
        }
        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentType);
        if (ext == null && contentType.contains("/")) {
            ext = contentType.substring(contentType.indexOf('/') + 1);
        }
        return ext;
    }

    /**
     * A width x height black bitmap with the thumbnail fitted in its middle, keeping the
     * thumbnail's aspect ratio. A null thumbnail leaves it all black.
     */
    public static Bitmap getThumbOnBlackForBubble(Bitmap thumbnail, int width, int height) {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.BLACK);
        if (thumbnail != null && thumbnail.getWidth() > 0 && thumbnail.getHeight() > 0) {
            float scale = Math.min((float) width / thumbnail.getWidth(), (float) height / thumbnail.getHeight());
            float scaledWidth = thumbnail.getWidth() * scale;
            float scaledHeight = thumbnail.getHeight() * scale;
            float left = (width - scaledWidth) / 2;
            float top = (height - scaledHeight) / 2;
            canvas.drawBitmap(thumbnail, null, new RectF(left, top, left + scaledWidth, top + scaledHeight), new Paint(Paint.FILTER_BITMAP_FLAG));
        }
        return result;
    }
}
