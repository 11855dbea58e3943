package com.taldarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.taldarel.roomSql.ImChannelsDb;
import com.taldarel.roomSql.PTDDatabase;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ConversationsTest {

    Application app;

    @Before
    public void setUp() {
        app = TestEnv.signIn(1, "trainer", 2, 1);
        // A launcher receiver for ShortcutBadger's broadcast, so the badge count can be read back.
        ComponentName badges = new ComponentName("com.example.launcher", "com.example.launcher.Badges");
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(badges);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(badges,
                new IntentFilter("me.leolin.shortcutbadger.BADGE_COUNT_UPDATE"));
        // ShortcutBadger finds the app's launcher activity on first use. Done here, because under
        // Robolectric FFmpegAndroid's Util.isDebug ("flags &= FLAG_DEBUGGABLE") zeroes the shared
        // ApplicationInfo flags once the messenger loads, and the package then counts as not installed.
        ShortcutBadger.applyCount(app, 0);
    }

    void save(String id, String name, long seconds) {
        PTDDatabase.getDatabase(app).ImChannelsDbModel().addImChannel(
                new ImChannelsDb(id, name, new Date(seconds * 1000), "", true));
    }

    DatabaseReference messages(String channelId) {
        return FirebaseDatabase.getInstance().getReference().child("channels/" + channelId + "/messages");
    }

    /** Another user's message; returns its key. */
    String post(String channelId, long seconds) {
        Map<String, Object> m = new HashMap<>();
        m.put("text", "hello");
        m.put("date", Long.toString(seconds));
        m.put("senderId", "2");
        m.put("senderName", "Jo Bloggs");
        DatabaseReference ref = messages(channelId).push();
        ref.setValue(m);
        return ref.getKey();
    }

    ActivityController<InstantMessengerMain> start() {
        ActivityController<InstantMessengerMain> c = Robolectric.buildActivity(
                InstantMessengerMain.class, new Intent(app, InstantMessengerMain.class)).setup();
        TestEnv.settle();
        return c;
    }

    static String texts(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString();
        }
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = texts(((ViewGroup) v).getChildAt(i));
                s.append(s.length() > 0 && t.length() > 0 ? " " : "").append(t);
            }
        }
        return s.toString();
    }

    /** Each row of the conversations list as "name count". */
    static List<String> rows(InstantMessengerMain a) {
        ListView list = a.findViewById(R.id.im_channel_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(texts(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    int badge() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).hasExtra("badge_count")) {
                return sent.get(i).getIntExtra("badge_count", -1);
            }
        }
        return -1;
    }

    String storedKeys(String id) {
        return PTDDatabase.getDatabase(app).ImChannelsDbModel().getChannel(id).get(0).unseenMessageKeysImploded;
    }

    @Test
    public void listsSavedChannelsNewestFirstThenByName() {
        save("b", "Beta", 100);
        save("c", "Carl", 200);
        save("a", "alpha", 100);
        post("a", 50);
        InstantMessengerMain a = start().get();
        assertEquals(Arrays.asList("Carl 0", "alpha 1", "Beta 0"), rows(a));
    }

    @Test
    public void unseenMessagesAreSavedAndTheBadgeShowsTheirTotal() {
        save("g1", "Gym", 100);
        save("g2", "Diet", 100);
        String k1 = post("g1", 10);
        String k2 = post("g1", 20);
        messages("g1").child(k2 + "/seenBy/1").setValue(true);
        post("g2", 30);
        post("g2", 40);
        start();
        assertEquals(k1, storedKeys("g1"));
        assertEquals(3, badge());
    }

    @Test
    public void tappingARowOpensThatChannelInTheMessenger() {
        save("g1", "Gym", 200);
        save("g2", "Diet", 100);
        InstantMessengerMain a = start().get();
        a.viewPager.setCurrentItem(1);
        TestEnv.settle();
        ListView list = a.findViewById(R.id.im_channel_list);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        TestEnv.settle();
        assertEquals(0, a.viewPager.getCurrentItem());
        assertTrue(texts(a.tabLayout), texts(a.tabLayout).startsWith("Diet"));
    }

    @Test
    public void tabsShowOnlyWithTwoOrMoreChannels() {
        save("g1", "Gym", 100);
        ActivityController<InstantMessengerMain> c = start();
        assertEquals(View.GONE, c.get().tabLayout.getVisibility());
        c.destroy();
        save("g2", "Diet", 100);
        assertEquals(View.VISIBLE, start().get().tabLayout.getVisibility());
    }

    @Test
    public void menuGoesHomeAndLogsOut() {
        InstantMessengerMain a = start().get();
        shadowOf(a).clickMenuItem(R.id.action_home);
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        shadowOf(a).clickMenuItem(R.id.action_logout);
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(app.getSharedPreferences("com.taldarel", Context.MODE_PRIVATE).contains("user_id"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void aSeenMessageDropsFromTheCountAndTheBadge() {
        save("g1", "Gym", 100);
        String k1 = post("g1", 10);
        post("g1", 20);
        InstantMessengerMain a = start().get();
        assertEquals(2, badge());
        messages("g1").child(k1 + "/seenBy/1").setValue(true);
        TestEnv.settle();
        assertEquals(Arrays.asList("Gym 1"), rows(a));
        assertEquals(1, storedKeys("g1").split(",").length);
        assertEquals(1, badge());
    }

    @Test
    public void aNewMessageMovesItsChannelToTheTop() {
        save("g1", "Gym", 200);
        save("g2", "Diet", 100);
        InstantMessengerMain a = start().get();
        post("g2", 300);
        TestEnv.settle();
        assertEquals(Arrays.asList("Diet 1", "Gym 0"), rows(a));
        assertEquals(1, badge());
    }

    @Test
    public void aRotatedScreenKeepsItsListAndAClosedOneStopsCounting() {
        save("g1", "Gym", 100);
        int flags = app.getApplicationInfo().flags;
        ActivityController<InstantMessengerMain> c = start();
        // FFmpegAndroid's debug check overwrote the flags by which Robolectric finds the activity.
        app.getApplicationInfo().flags = flags;
        c.recreate();
        TestEnv.settle();
        assertTrue(c.get().imChannels.isAdded());
        assertEquals(Arrays.asList("Gym 0"), rows(c.get()));
        c.pause().stop().destroy();
        post("g1", 300);
        TestEnv.settle();
        assertEquals("", storedKeys("g1"));
    }

    @Test
    public void savedChannelsComeBackAfterARestart() {
        save("g1", "Gym", 200);
        save("g2", "Diet", 100);
        String k = post("g2", 300);
        start().destroy();
        // The next start, before any message has come in again.
        TestEnv.signIn(1, "trainer", 2, 1);
        InstantMessengerMain a = start().get();
        assertEquals("Diet", rows(a).get(0).split(" ")[0]);
        assertEquals(k, storedKeys("g2"));
    }
}
