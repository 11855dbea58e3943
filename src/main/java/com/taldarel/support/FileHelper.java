package com.taldarel.support;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * File and network helpers shared by the screens.
 */
public class FileHelper {

    Context mContext;
    DownloadPdfCompleteListener downloadPdfListener;

    public FileHelper(Context context) {
        mContext = context;
    }

    public boolean haveNetworkConnection() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public void setDownloadPdfListener(DownloadPdfCompleteListener listener) {
        downloadPdfListener = listener;
    }

    /**
     * Downloads url into the file at path off the UI thread, then tells the listener on the UI
     * thread. The listener is told after a failed download too (the failure is logged).
     */
    public void asynchDownloadPdf(String url, String path) {
        new DownloadPdfTask().execute(url, path);
    }

    private class DownloadPdfTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            try {
                downloadToFile(params[0], new File(params[1]));
            } catch (IOException e) {
                Log.e("Exception", "PDF download failed: " + e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (downloadPdfListener != null) {
                downloadPdfListener.onComplete();
            }
        }
    }

    private static void downloadToFile(String url, File file) throws IOException {
        File folder = file.getParentFile();
        if (folder != null) {
            folder.mkdirs();
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            conn.disconnect();
        }
    }

    /**
     * The file system path of a file: or content: (MediaStore) uri. A uri with no path (a provider
     * without a _data column, or no row) throws URISyntaxException.
     */
    public static String getFilePath(Context context, Uri uri) throws URISyntaxException {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {MediaStore.MediaColumns.DATA};
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                try {
                    int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    if (column >= 0 && cursor.moveToFirst()) {
                        String path = cursor.getString(column);
                        if (path != null) {
                            return path;
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        throw new URISyntaxException(uri.toString(), "No file path for this uri");
    }

    /**
     * A new file named name in folder under the app's files directory. The folder is made; the
     * file is left for its writer to make (ffmpeg will not write over a file that exists).
     */
    public File createFile(String name, String folder) {
        File dir = new File(mContext.getFilesDir(), folder);
        dir.mkdirs();
        return new File(dir, name);
    }

    public static void deleteFileAtUri(Uri uri) {
        File file = new File(uri.getPath());
        if (file.exists()) {
            file.delete();
        }
    }
}
