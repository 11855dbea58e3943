/*
 * Robolectric tests send push intents as broadcasts and straight to the two IntentServices that
 * handle them, then check the posted notification, its alerts and what a tap opens, the saved
 * colours and the screens they recolour, and the dialog a push opens. setUp signs in a client
 * through TestEnv and keeps the notification manager. handle runs a service to completion by
 * idling its worker looper and then settling the main thread, so each assertion sees finished
 * work. posted fetches the one notification a test expects.
 */
package com.taldarel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.taldarel.roomSql.ImChannelsDb;
import com.taldarel.roomSql.PTDDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Action set on every push built here; the services themselves read only the extras.
     */
    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        // Signs in user 2 as a client (client id 2, trainer 1) on a freshly reset local database,
        // so no notifications or channels carry over between tests.
        app = TestEnv.signIn(2, "client", 2, 1);
        notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
    }

    /** A message push with every key NotificationService reads; alerts all "1". */
    private static Intent message(String link, String dialogContent) {
        // Every alert flag is "1", so tests expecting no alerts override single extras; putExtra
        // on an existing key replaces its value, which is how callers change ticker, vibrate,
        // sound, lights, dialog_title or add message_type.
        return new Intent(RECEIVE).putExtra("title", "Jo").putExtra("text", "See you at 6")
                .putExtra("ticker_text", "New message").putExtra("vibrate", "1").putExtra("sound", "1")
                .putExtra("lights", "1").putExtra("link", link).putExtra("dialog_content", dialogContent)
                .putExtra("dialog_title", "Note").putExtra("channel_id", "private_2_1").putExtra("message", "m");
    }

    /** Runs an IntentService on the intent through its own start path and worker thread. */
    private static void handle(Class<? extends IntentService> type, Intent intent) {
        // startCommand goes through onStartCommand, which for an IntentService only queues the
        // intent on the service's worker looper; nothing is handled until that looper runs.
        IntentService service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        // The worker looper is a private field reached by reflection; idling it runs
        // onHandleIntent, and settle then runs whatever that work posted to the main thread.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        TestEnv.settle();
    }

    private Notification posted() {
        // Each test expects exactly one notification, posted under id 1.
        assertEquals(1, shadowOf(notifications).size());
        return shadowOf(notifications).getNotification(1);
    }

    @Test
    public void receiverHandsEachPushToItsServiceWhichReleasesTheWakeLock() {
        // Pairs each push with the service expected to receive it: a colours push (push_type
        // "colors") and a message push with an empty link and empty dialog content.
        Intent[] pushes = {new Intent(RECEIVE).putExtra("push_type", "colors").putExtra("primary_color", "#112233"),
                message("", "")};
        Class<?>[] services = {UpdateColors.class, NotificationService.class};
        for (int i = 0; i < pushes.length; i++) {
            // The receiver should start the matching service and take a wake lock that stays held
            // until the service has handled the intent.
            app.sendBroadcast(pushes[i].addCategory("com.taldarel"));
            TestEnv.settle();
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(services[i].getName(), started.getComponent().getClassName());
            // The latest wake lock is the one taken for this push; handling the intent must
            // release it, so a service that never completes the wakeful start fails here.
            PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
            assertTrue(lock.isHeld());
            handle((Class<? extends IntentService>) services[i], started);
            assertFalse(lock.isHeld());
        }
    }

    @Test
    public void messagePushPostsNotificationOpeningItsChannelAndBadgesUnseenTotal() {
        // The badge count expected below, 3, equals the comma-separated entries in the fourth
        // field of these two channels: two in "a,b" plus one in "c".
        PTDDatabase.getDatabase(app).ImChannelsDbModel().addImChannel(new ImChannelsDb("private_2_1", "Sam", null, "a,b", true));
        PTDDatabase.getDatabase(app).ImChannelsDbModel().addImChannel(new ImChannelsDb("group_1", "Team", null, "c", true));
        // Registers a launcher activity that resolves BADGE_COUNT_UPDATE, so the app finds a
        // receiver for the badge broadcast checked at the end.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "launcher";
        launcher.activityInfo.name = "launcher.Badges";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("android.intent.action.BADGE_COUNT_UPDATE"), launcher);

        handle(NotificationService.class, message("", ""));

        Notification n = posted();
        assertEquals("Jo", shadowOf(n).getContentTitle());
        assertEquals("See you at 6", shadowOf(n).getContentText());
        assertEquals("See you at 6", shadowOf(n).getBigText());
        assertEquals("New message", n.tickerText);
        // Vibrate "1" yields this fixed pattern of four 500 ms steps.
        assertArrayEquals(new long[] {500, 500, 500, 500}, n.vibrate);
        assertNotNull(n.sound);
        assertTrue((n.flags & Notification.FLAG_SHOW_LIGHTS) != 0);
        // With no link and no dialog content, a tap opens the messenger on the push's channel id.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(InstantMessengerMain.class.getName(), open.getComponent().getClassName());
        assertEquals("private_2_1", open.getStringExtra("channelId"));
        Intent badge = null;
        // Keeps the last broadcast carrying badge_count, so only the final count sent is checked.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            badge = sent.hasExtra("badge_count") ? sent : badge;
        }
        assertEquals(3, badge.getIntExtra("badge_count", -1));
    }

    @Test
    public void alertsComeOnlyWithOneAndLinkWinsOverDialog() {
        // Empty ticker and sound, vibrate "0" and lights "true" must all leave that alert off, as
        // only the exact string "1" turns one on; both link and dialog content are set to show the
        // link takes precedence.
        handle(NotificationService.class, message("https://example.com/plan", "Read me")
                .putExtra("ticker_text", "").putExtra("vibrate", "0").putExtra("sound", "").putExtra("lights", "true"));

        Notification n = posted();
        assertNull(n.tickerText);
        assertNull(n.vibrate);
        assertNull(n.sound);
        assertEquals(0, n.flags & Notification.FLAG_SHOW_LIGHTS);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        // The tap opens the link through ACTION_VIEW instead of a dialog.
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://example.com/plan", open.getDataString());
    }

    @Test
    public void sendErrorAndDeletedPushesPostNothing() {
        // message_type send_error or deleted_messages must stop both services, even with every
        // other key present.
        handle(NotificationService.class, message("", "").putExtra("message_type", "send_error"));
        handle(NotificationService.class, message("", "").putExtra("message_type", "deleted_messages"));
        handle(UpdateColors.class, new Intent(RECEIVE).putExtra("message_type", "deleted_messages")
                .putExtra("primary_color", "#112233"));

        assertEquals(0, shadowOf(notifications).size());
        // No saved primary colour shows UpdateColors stopped before storing anything.
        assertNull(app.getSharedPreferences("com.taldarel", Context.MODE_PRIVATE).getString("primary_color", null));
    }

    @Test
    public void colorsPushStoresColoursNotifiesOnlyOnChangeAndRecoloursScreens() {
        // The same push is sent twice; only the first, which changes the stored colours, should
        // notify.
        Intent push = new Intent(RECEIVE).putExtra("push_type", "colors")
                .putExtra("primary_color", "#FFEB3B").putExtra("background_color", "#445566");
        handle(UpdateColors.class, push);

        assertEquals("Colors Updated", shadowOf(posted()).getContentTitle());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestEnv.settle();
        // The action bar container's background is a private field read by reflection; the hex
        // string "#FFEB3B" arrives as the opaque ARGB int 0xFFFFEB3B.
        assertEquals(0xFFFFEB3B, ((ColorDrawable) ReflectionHelpers.getField(main.findViewById(R.id.action_bar_container), "mBackground")).getColor());
        // On a light bar the overflow icon is black, once the menu is built too.
        Toolbar bar = main.findViewById(R.id.action_bar);
        assertEquals(1, bar.getMenu().size());
        assertEquals(CustomColors.colorToColorFilter(Color.BLACK), bar.getOverflowIcon().getColorFilter());
        // The background colour is applied to the root layout as a ColorDrawable.
        assertEquals(0xFF445566, ((ColorDrawable) main.findViewById(R.id.background_layout).getBackground()).getColor());

        // Clearing first means any notification now would come from the second, identical push.
        notifications.cancelAll();
        handle(UpdateColors.class, push);
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void eachDialogPushOpensNotifyDialogShowingItsTitleAndContentUntilOk() {
        // A first dialog push is posted and cleared, so the screen opened later must show the
        // second push's title and content, not the first's.
        handle(NotificationService.class, message("", "Bring water"));
        notifications.cancelAll();
        handle(NotificationService.class, message("", "Towels are no longer provided.").putExtra("dialog_title", "Bring a towel"));
        Intent open = shadowOf(posted().contentIntent).getSavedIntent();

        // The notification's saved intent starts NotifyDialog, which shows its AlertDialog during
        // setup.
        ActivityController<NotifyDialog> screen = Robolectric.buildActivity(NotifyDialog.class, open).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Bring a towel", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Towels are no longer provided.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Pressing OK must finish the screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestEnv.settle();
        assertTrue(screen.get().isFinishing());
    }
}
