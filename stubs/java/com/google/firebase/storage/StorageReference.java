/*
 * Stand-in for Firebase Storage's StorageReference: one object, kept as a local file (see FirebaseStorage).
 * The work is done at once; the tasks' listeners run later, on the main thread.
 */
package com.google.firebase.storage;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Keeps one object as a local file and needs no network; failed tasks carry a plain IOException or
 * FileNotFoundException, unlike Firebase Storage, which fails them with a StorageException.
 */
public class StorageReference {
    private final String bucket;
    private final String path;

    StorageReference(String bucket, String path) {
        this.bucket = bucket;
        this.path = path;
    }

    public StorageReference child(String childPath) {
        StringBuilder joined = new StringBuilder(path);
        for (String part : childPath.split("/")) {
            if (!part.isEmpty()) {
                joined.append(joined.length() > 0 ? "/" : "").append(part);
            }
        }
        return new StorageReference(bucket, joined.toString());
    }

    public UploadTask putBytes(byte[] bytes) {
        try {
            File file = file();
            file.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            return new UploadTask(Tasks.forResult(new UploadTask.TaskSnapshot()));
        } catch (IOException e) {
            return new UploadTask(Tasks.<UploadTask.TaskSnapshot>forException(e));
        }
    }

    /** fileUri is a file:// Uri. */
    public UploadTask putFile(Uri fileUri) {
        try {
            file().getParentFile().mkdirs();
            copy(new File(fileUri.getPath()), file());
            return new UploadTask(Tasks.forResult(new UploadTask.TaskSnapshot()));
        } catch (IOException e) {
            return new UploadTask(Tasks.<UploadTask.TaskSnapshot>forException(e));
        }
    }

    /** Copies the object into destination; fails when there is no such object. */
    public FileDownloadTask getFile(File destination) {
        try {
            copy(file(), destination);
            return new FileDownloadTask(Tasks.forResult(new FileDownloadTask.TaskSnapshot()));
        } catch (IOException e) {
            return new FileDownloadTask(Tasks.<FileDownloadTask.TaskSnapshot>forException(e));
        }
    }

    /** The content type follows the object's name extension; fails when there is no such object. */
    public Task<StorageMetadata> getMetadata() {
        if (!file().isFile()) {
            return Tasks.forException(new FileNotFoundException("No object at " + this));
        }
        // Unlike Firebase, which returns the content type stored with the object, this guesses it
        // from the name's extension, so the type an upload was sent with is never kept.
        String contentType = URLConnection.guessContentTypeFromName(path);
        if (contentType == null) {
            contentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path));
        }
        return Tasks.forResult(new StorageMetadata(contentType));
    }

    @Override
    public String toString() {
        return "gs://" + bucket + "/" + path;
    }

    private File file() {
        return new File(new File(FirebaseStorage.FOLDER, bucket), path);
    }

    private static void copy(File from, File to) throws IOException {
        if (!from.isFile()) {
            throw new FileNotFoundException("No file " + from);
        }
        InputStream in = new FileInputStream(from);
        try {
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
