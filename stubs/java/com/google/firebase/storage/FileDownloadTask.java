/*
 * Stand-in for Firebase Storage's FileDownloadTask (see FirebaseStorage).
 */
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

/**
 * The snapshot here offers no byte counts, unlike Firebase's.
 */
public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {
    FileDownloadTask(Task<TaskSnapshot> task) {
        super(task);
    }

    public static class TaskSnapshot {
        TaskSnapshot() {
        }
    }
}
