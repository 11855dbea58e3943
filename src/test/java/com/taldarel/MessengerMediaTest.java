/*
 * Robolectric tests of how the messenger activity attaches, processes, uploads, downloads and
 * shows photos and videos. Each test signs in, seeds Firebase messages, Room rows or files under
 * STORAGE, then builds the activity with open() and runs pending work with settle(). Results are
 * checked in four places: files under STORAGE, the channel's messages read back with messages(),
 * rows of the Room media table read with recorded(), and the views of the message list. setUp
 * empties STORAGE and FileProvider's root cache, so counts of stored files and provider roots
 * start fresh in every test.
 */
package com.taldarel;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.taldarel.roomSql.ImMediaUrls;
import com.taldarel.roomSql.PTDDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MessengerMediaTest {
    static final File STORAGE = new File(System.getProperty("java.io.tmpdir"), "firebase-storage-stand-in");
    /**
     * PHOTO and VIDEO sit in folder 2 of the bucket, the same paths that seedPhotoAndVideo writes
     * their files to.
     */
    static final String PHOTO = "gs://messenger-bucket.example/2/pic.jpg";
    static final String VIDEO = "gs://messenger-bucket.example/2/clip.mp4";

    /**
     * Set in setUp, so tests can seed Room and grant permissions on it before open() builds the
     * activity.
     */
    Application app;
    InstantMessengerMain activity;

    @Before
    public void setUp() {
        // Sign-in happens before any activity is built, because open() reads the signed-in state
        // when the activity is created.
        app = TestEnv.signIn(1, "trainer", 2, 1);
        // Without this, files from an earlier test would break the exact count of stored files and
        // the null listFiles checks.
        delete(STORAGE);
        // FileProvider keeps its roots per authority; each test has a new external storage folder.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    @Test
    public void attachAsksForMissingPermissionsThenOffersCameraAndLibrary() {
        // Permissions are denied after the activity exists, so the click below has to ask for
        // them.
        open();
        shadowOf(app).denyPermissions(READ_EXTERNAL_STORAGE, CAMERA);
        attachButton().performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The click requests both permissions at once, storage first, and shows no chooser until
        // the answer arrives.
        assertArrayEquals(new String[] {READ_EXTERNAL_STORAGE, CAMERA}, request.requestedPermissions);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, CAMERA);
        // The test delivers the answer itself; 0 is PackageManager.PERMISSION_GRANTED for each of
        // the two permissions.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0, 0});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new CharSequence[] {"Take Photo", "Take Video", "Choose from Library", "Cancel"},
                shadowOf(dialog).getItems());
        // Item 0, Take Photo, must start an image capture whose output Uri comes from the app's
        // FileProvider authority rather than being a file Uri.
        shadowOf(dialog).clickOnItem(0);
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.example.messenger.provider", output.getAuthority());
    }

    @Test
    public void refusedPermissionOpensNoChooser() {
        open();
        shadowOf(app).denyPermissions(READ_EXTERNAL_STORAGE, CAMERA);
        attachButton().performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // -1 is PackageManager.PERMISSION_DENIED for both permissions, so no chooser dialog may
        // appear.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {-1, -1});
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void takenPhotoIsTurnedStoredLinkedAndDeleted() throws IOException {
        open();
        Intent camera = pick(0);
        File taken = cameraFile(camera);
        // The photo is stored 40 wide and 20 high, tagged as needing a 90 degree turn.
        jpeg(taken, ExifInterface.ORIENTATION_ROTATE_90);
        // Robolectric's MediaStore.getBitmap does not decode the file: it takes the size from here.
        ShadowBitmapFactory.provideWidthAndHeightHints(Uri.fromFile(taken), 40, 20);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        TestEnv.settle();

        // Folder 1 of the bucket is where the upload must land; exactly one file there means one
        // upload and no leftovers.
        File[] stored = new File(STORAGE, "messenger-bucket.example/1").listFiles();
        assertEquals(1, stored.length);
        // The stored image is 20 by 40, width and height swapped from the 40 by 20 hint, which
        // shows the EXIF rotation was applied before upload.
        Bitmap upright = BitmapFactory.decodeFile(stored[0].getPath());
        assertEquals(20, upright.getWidth());
        assertEquals(40, upright.getHeight());
        DataSnapshot message = messages().getChildren().iterator().next();
        assertEquals("gs://messenger-bucket.example/1/" + stored[0].getName(), message.child("photoURL").getValue());
        assertFalse(taken.exists());
    }

    @Test
    public void videoTooLongIsRefusedOtherIsHandedToFfmpeg() throws IOException {
        open();
        // 301000 ms is 301 seconds, one second past the five minute limit.
        Uri chosen = libraryVideo("long.mp4", "301000");
        Intent picker = pick(2);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(chosen));
        assertEquals("Video must be less than 5 minutes", ShadowToast.getTextOfLatestToast());

        Intent camera = pick(1);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
        File taken = cameraFile(camera);
        write(taken, new byte[] {1, 2, 3});
        // Duration metadata is keyed by the data source of the recording's file Uri. The activity
        // must open the recording through that same Uri for the 10 second value to be found.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.fromFile(taken)),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "10000");
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        TestEnv.settle();
        // A 10 second video passes the length check and reaches the compression step, which fails
        // with this toast.
        assertEquals("Video compression is not supported on this device", ShadowToast.getTextOfLatestToast());
        // listFiles returns null because folder 1 was never created, so nothing was uploaded.
        assertNull(new File(STORAGE, "messenger-bucket.example/1").listFiles());
        // Nothing was sent, so the recording is kept.
        assertTrue(taken.exists());
    }

    @Test
    public void libraryVideoWithoutFilePathIsNotSent() throws IOException {
        open();
        Uri chosen = libraryVideo("short.mp4", "15000");
        // A 15 second video is within the limit, but the provider Uri has no _data column to give
        // a file path.
        shadowOf(activity).receiveResult(pick(2), Activity.RESULT_OK, new Intent().setData(chosen));
        TestEnv.settle();
        assertFalse(activity.isFinishing());
        assertNull(ShadowToast.getTextOfLatestToast());
        // The test expects no error toast and no running finish, and nothing at all written to the
        // channel.
        assertFalse(messages().exists());
    }

    @Test
    public void mediaUnderTheBucketIsDownloadedRecordedAndShown() throws IOException {
        // Both objects exist in STORAGE and both messages are posted before the activity opens, so
        // the downloads start on first load.
        byte[] photo = seedPhotoAndVideo();
        open();

        // get(0) throws if no row was recorded, so this also proves the photo was downloaded.
        ImMediaUrls photoRow = recorded(PHOTO).get(0);
        assertEquals("image/jpeg", photoRow.contentType);
        assertTrue(photoRow.deviceURL.endsWith(".jpg"));
        // The local copy must be byte for byte the seeded JPEG, including the EXIF block that
        // jpeg() wrote.
        assertArrayEquals(photo, Files.readAllBytes(new File(photoRow.deviceURL).toPath()));
        assertTrue(recorded(VIDEO).get(0).deviceURL.endsWith(".mp4"));

        // The video was posted after the photo and position 0 is the newest message, so row 1 is
        // the photo and row 0 the video.
        ImageView image = row(1).findViewById(R.id.messageImage);
        // Once the download finishes, the image no longer uses the loading placeholder.
        assertNotEquals(R.drawable.im_image_loading, shadowOf(image.getDrawable()).getCreatedFromResId());
        View video = row(0);
        assertEquals(View.VISIBLE, video.findViewById(R.id.videoIconOverlay).getVisibility());
        // A downloaded video shows its play overlay and hides the loading overlay.
        assertEquals(View.GONE, video.findViewById(R.id.videoLoadingOverlay).getVisibility());
    }

    @Test
    public void tappingDownloadedMediaShowsItFullScreenUntilTapped() throws IOException {
        seedPhotoAndVideo();
        open();
        View fullImage = activity.findViewById(R.id.imFullScreenImage);
        View videoHolder = activity.findViewById(R.id.imFullScreenVideoHolder);

        row(1).performClick();
        // The full-screen image is loaded asynchronously, so settle() with its clock advance is
        // needed before its drawable can be checked.
        settle();
        assertEquals(View.VISIBLE, fullImage.getVisibility());
        assertNotNull(((ImageView) fullImage).getDrawable());
        fullImage.performClick();
        assertEquals(View.GONE, fullImage.getVisibility());

        row(0).performClick();
        assertEquals(View.VISIBLE, videoHolder.getVisibility());
        assertEquals(recorded(VIDEO).get(0).deviceURL,
                shadowOf((VideoView) activity.findViewById(R.id.imFullScreenVideo)).getVideoURIString());
        videoHolder.performClick();
        assertEquals(View.GONE, videoHolder.getVisibility());
    }

    @Test
    public void downloadEndingAfterAChannelSwitchIsRecorded() throws IOException {
        jpeg(new File(STORAGE, "messenger-bucket.example/2/pic.jpg"), ExifInterface.ORIENTATION_NORMAL);
        open();
        post("photoURL", PHOTO);
        // Main looper tasks run one at a time, at most 20 of them, and stop as soon as the message
        // reaches the current channel's map. The channel switch then happens after the download
        // has started but before it has finished.
        for (int i = 0; i < 20 && activity.imMessenger.currentChannel.messagesMap.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        activity.setCurrentChannel("team");
        settle();
        // Exactly one row means the finished download was still recorded after the switch, and
        // recorded only once.
        assertEquals(1, recorded(PHOTO).size());
    }

    @Test
    public void recordedUrlIsNotDownloadedAgain() throws IOException {
        jpeg(new File(STORAGE, "messenger-bucket.example/2/pic.jpg"), ExifInterface.ORIENTATION_NORMAL);
        // The object exists and the message is posted, so a second download would be possible if
        // the stored row were ignored.
        post("photoURL", PHOTO);
        File local = new File(app.getFilesDir(), "kept.jpg");
        write(local, new byte[] {1});
        // The row is inserted before open() so the activity finds the URL already recorded on its
        // first load.
        PTDDatabase.getDatabase(app).ImMediaUrlsModel().addImMediaUrls(new ImMediaUrls(PHOTO, "image/jpeg", local.getPath()));
        open();
        assertEquals(local.getPath(), recorded(PHOTO).get(0).deviceURL);
        // The downloads folder under the files dir was never created, so nothing was downloaded
        // again.
        assertNull(new File(app.getFilesDir(), "PT Media").list());
    }

    @Test
    public void urlOutsideTheBucketIsNotDownloaded() throws IOException {
        String other = "gs://other-bucket.example/2/pic.jpg";
        // The object is seeded, so the lack of a download can only come from the bucket check and
        // not from a missing file.
        jpeg(new File(STORAGE, "other-bucket.example/2/pic.jpg"), ExifInterface.ORIENTATION_NORMAL);
        post("photoURL", other);
        open();
        assertTrue(recorded(other).isEmpty());
        ImageView image = row(0).findViewById(R.id.messageImage);
        // With no download, the image keeps the loading placeholder.
        assertEquals(R.drawable.im_image_loading, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    private void open() {
        // Each call builds, starts and resumes a new activity and replaces the field.
        activity = Robolectric.buildActivity(InstantMessengerMain.class).setup().get();
        settle();
    }

    /** Also lets the emulated clock pass Picasso's 200 ms batching of finished loads. */
    private static void settle() {
        // The first pass queues finished loads, the sleep moves the emulated clock past the
        // batching window, and the second pass runs what became due.
        TestEnv.settle();
        SystemClock.sleep(300);
        TestEnv.settle();
    }

    private View attachButton() {
        // The attach control is the first child of the input bar.
        return ((ViewGroup) activity.findViewById(R.id.im_input_bar)).getChildAt(0);
    }

    /** Attach with the permissions granted, then the chooser's item; returns the intent it started. */
    private Intent pick(int item) {
        // Permissions are granted before the click, so the click opens the chooser directly and
        // asks for nothing.
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, CAMERA);
        attachButton().performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** A video in the library, served by FileProvider, whose rows have no _data column. */
    private Uri libraryVideo(String name, String durationMs) throws IOException {
        File library = new File(Environment.getExternalStorageDirectory(), name);
        write(library, new byte[] {1, 2, 3});
        // This is the same authority the camera intents use, as the first test checks.
        Uri chosen = FileProvider.getUriForFile(app, "com.example.messenger.provider", library);
        // The duration is keyed by the provider Uri itself, since that is all the activity
        // receives from the picker.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, chosen),
                MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs);
        return chosen;
    }

    private static File cameraFile(Intent camera) {
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output Uri's last segment is the file name, and the file is expected at the root of
        // external storage, where the provider maps it.
        return new File(Environment.getExternalStorageDirectory(), output.getLastPathSegment());
    }

    private byte[] seedPhotoAndVideo() throws IOException {
        // The photo's bytes are read only after the EXIF write, so callers compare against the
        // final file.
        File photo = jpeg(new File(STORAGE, "messenger-bucket.example/2/pic.jpg"), ExifInterface.ORIENTATION_NORMAL);
        write(new File(STORAGE, "messenger-bucket.example/2/clip.mp4"), new byte[] {1, 2, 3});
        post("photoURL", PHOTO);
        // The video is posted second, so it is the newest message and is shown at position 0.
        post("videoURL", VIDEO);
        return Files.readAllBytes(photo.toPath());
    }

    private static DatabaseReference channel() {
        // All media tests read and write this one private channel.
        return FirebaseDatabase.getInstance().getReference().child("channels/private_2_1/messages");
    }

    private static void post(String field, String url) {
        Map<String, Object> message = new HashMap<>();
        message.put(field, url);
        // The date is epoch seconds kept as a string, the form the messages carry.
        message.put("date", "1700000000");
        message.put("senderId", "2");
        message.put("senderName", "Jo Bloggs");
        // push() makes a new unique key, so every call adds a separate message.
        channel().push().setValue(message);
    }

    private static DataSnapshot messages() {
        // A one-element array lets the anonymous listener hand the snapshot back.
        final DataSnapshot[] result = new DataSnapshot[1];
        channel().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                result[0] = snapshot;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // Runs the single-value callback. If it never fires, or onCancelled is called, null is
        // returned.
        TestEnv.settle();
        return result[0];
    }

    private List<ImMediaUrls> recorded(String url) {
        // Returns every recorded row for the URL; the list is empty when the URL was never
        // downloaded.
        return PTDDatabase.getDatabase(app).ImMediaUrlsModel().getImMediaUrls(url);
    }

    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.im_messages_list);
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // the caller then gets a NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static File jpeg(File file, int orientation) throws IOException {
        // 40 by 20 pixels, so any rotation is visible as swapped dimensions.
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // Compress writes no orientation tag, so EXIF is added afterwards through
            // ExifInterface, which rewrites the file.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(orientation));
        exif.saveAttributes();
        return file;
    }

    private static void write(File file, byte[] bytes) throws IOException {
        // Parent folders are created first, so a path under STORAGE works on a fresh run.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    private static void delete(File file) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // Children are deleted before their folder, because File.delete fails on a folder that is
        // not empty; the results are ignored.
        file.delete();
    }
}
