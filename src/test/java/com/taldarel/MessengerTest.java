/*
 * Robolectric tests of the instant messenger screen. They cover which channel opens and whether it
 * can be written to, how messages are listed under date headers, which messages are dropped,
 * sending text with an app server notification, typing flags, seen receipts and channel switches.
 * Helpers write messages straight into Firebase as other users, seed Room channel rows, bind list
 * rows from the adapter and read values back with single-value listeners. Most tests write data
 * first and then open the activity, so what is checked is the activity's first load plus any later
 * changes it listens for.
 */
package com.taldarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.stfalcon.chatkit.messages.MessageInput;
import com.taldarel.appserver.AppServer;
import com.taldarel.roomSql.ImChannelsDb;
import com.taldarel.roomSql.PTDDatabase;
import com.taldarel.support.instantMessenger.ImChannel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MessengerTest {

    /**
     * The private channel the activity opens by default; when the intent names an unsaved channel,
     * it falls back to this one.
     */
    static final String CHAT = "private_2_1";
    /**
     * Epoch seconds, the unit that message dates are written in.
     */
    static final long NOW = System.currentTimeMillis() / 1000;
    InstantMessengerMain activity;

    @Before
    public void setUp() {
        // Every test runs signed in; messages from sender 2 are shown as outgoing, as the date
        // header test checks.
        TestEnv.signIn(2, "client", 2, 1);
    }

    private InstantMessengerMain open(String channelId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InstantMessengerMain.class);
        // With a null channelId the intent carries no extra at all, so the activity picks its
        // default channel.
        if (channelId != null) {
            intent.putExtra("channelId", channelId);
        }
        activity = Robolectric.buildActivity(InstantMessengerMain.class, intent).setup().get();
        TestEnv.settle();
        return activity;
    }

    private static DatabaseReference ref(String path) {
        return FirebaseDatabase.getInstance().getReference().child(path);
    }

    /** Writes a message as another user; a null value leaves the field out. */
    private static String write(String channel, String senderId, String text, Long date) {
        Map<String, Object> m = new HashMap<>();
        m.put("text", text);
        m.put("senderId", senderId);
        m.put("senderName", "User " + senderId);
        // The date is stored as a decimal string of seconds.
        m.put("date", date == null ? null : Long.toString(date));
        DatabaseReference message = ref("channels/" + channel + "/messages").push();
        message.setValue(m);
        // Settling lets each write land before the next, so messages keep the order of the calls.
        TestEnv.settle();
        return message.getKey();
    }

    private static void save(String id, String name, boolean enabled) {
        PTDDatabase.getDatabase(RuntimeEnvironment.getApplication()).ImChannelsDbModel()
                .addImChannel(new ImChannelsDb(id, name, new Date(0), "", enabled));
    }

    private RecyclerView.Adapter rows() {
        return ((RecyclerView) activity.findViewById(R.id.im_messages_list)).getAdapter();
    }

    /** The row at position (0 = newest) as the list binds it. */
    @SuppressWarnings("unchecked")
    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.im_messages_list);
        // A fresh holder is created with the position's own view type and bound directly. This
        // works for positions that are not on screen, and header rows get the header layout.
        RecyclerView.ViewHolder holder = rows().createViewHolder(list, rows().getItemViewType(position));
        rows().bindViewHolder(holder, position);
        return holder.itemView;
    }

    private static String text(View row, String idName) {
        if (row instanceof TextView) {
            // Date headers are bare TextViews, so their text is read directly and idName is not
            // used.
            return ((TextView) row).getText().toString();
        }
        int id = row.getResources().getIdentifier(idName, "id", "com.taldarel");
        TextView view = row.findViewById(id);
        // A hidden view reads as null, so tests can assert that a field is not shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private String tabTitle() {
        // This relies on TabLayout's view tree: the first tab's view holds its title text as child
        // 1.
        ViewGroup tab = (ViewGroup) ((ViewGroup) activity.tabLayout.getChildAt(0)).getChildAt(0);
        return ((TextView) tab.getChildAt(1)).getText().toString();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private static Object value(String path) {
        // An array lets the anonymous listener hand the value back; if nothing is stored at the
        // path, the result stays null.
        Object[] found = {null};
        ref(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                found[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        TestEnv.settle();
        return found[0];
    }

    @Test
    public void opensClientTrainerChannelWhenIntentChannelIsNotSaved() {
        save(CHAT, "Sam Carter", false);
        // "deleted_group" has no saved row, so the activity falls back to CHAT and shows its saved
        // name.
        open("deleted_group");
        assertEquals("Sam Carter", tabTitle());
        // CHAT was saved disabled, so its input bar is hidden.
        assertEquals(View.GONE, view(R.id.im_input_bar).getVisibility());
    }

    @Test
    public void savedGroupChannelOpensWithInputBarEvenWhenDisabled() {
        save("team", "Team", false);
        // The group row is also disabled, yet its input bar stays visible.
        open("team");
        assertEquals("Team", tabTitle());
        assertEquals(View.VISIBLE, view(R.id.im_input_bar).getVisibility());
    }

    @Test
    public void showsMessagesUnderDateHeadersAndNewOnesAsTheyArrive() {
        write(CHAT, "1", "Old", 1577966400L); // 2 January 2020, midday UTC
        // NOW - 86400 is exactly one day earlier, so it falls under the Yesterday header.
        write(CHAT, "2", "Mine", NOW - 86400);
        write(CHAT, "1", "Hi", NOW);
        ActivityController<InstantMessengerMain> controller = Robolectric.buildActivity(InstantMessengerMain.class).setup();
        activity = controller.get();
        TestEnv.settle();
        // A full pause and resume cycle runs before the last write, to check that the channel
        // listener still delivers new messages afterwards without repeating old ones.
        controller.pause().stop().restart().start().resume();
        TestEnv.settle();
        write(CHAT, "1", "New", NOW);

        // Four messages plus three date headers make 7 rows. Newest first, they run New, Hi,
        // Today, Mine, Yesterday, Old, then the 2 January 2020 header, so each header sits just
        // after the oldest message of its day.
        assertEquals(7, rows().getItemCount());
        assertEquals("New", text(row(0), "messageText"));
        assertNull(text(row(0), "messageTopText"));
        assertEquals("Hi", text(row(1), "messageText"));
        assertEquals("Today", text(row(2), null));
        assertEquals("Mine", text(row(3), "messageText"));
        // The outgoing view type is one more than the incoming type.
        assertEquals(rows().getItemViewType(1) + 1, rows().getItemViewType(3)); // outgoing
        assertEquals("Yesterday", text(row(4), null));
        assertEquals("Old", text(row(5), "messageText"));
        assertEquals("2 January 2020", text(row(6), null));
    }

    @Test
    public void skipsMessagesMissingSenderIdNameOrDate() {
        write(CHAT, null, "No sender", NOW);
        String noName = write(CHAT, "1", "No name", NOW);
        // The name is removed after the push, because write() always supplies senderName.
        ref("channels/" + CHAT + "/messages/" + noName + "/senderName").setValue(null);
        write(CHAT, "1", "No date", null);
        write(CHAT, "1", "Good", NOW);
        open(null);
        // Only Good survives: its row plus its Today header make 2.
        assertEquals(2, rows().getItemCount());
        assertEquals("Good", text(row(0), "messageText"));
    }

    @Test
    public void showsPhotoAndVideoRowsWhileTheirFilesLoad() {
        String photo = write(CHAT, "1", null, NOW);
        // Neither message has text; the media URLs still say "uploading".
        ref("channels/" + CHAT + "/messages/" + photo + "/photoURL").setValue("uploading");
        String video = write(CHAT, "2", null, NOW);
        ref("channels/" + CHAT + "/messages/" + video + "/videoURL").setValue("uploading");
        open(null);
        // Two media rows plus one header make 3; the video was written later, so it is row 0.
        assertEquals(3, rows().getItemCount());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.videoLoadingOverlay).getVisibility());
        // The photo row still has a drawable while its file loads, the loading image.
        assertNotNull(((ImageView) row(1).findViewById(R.id.messageImage)).getDrawable());
    }

    @Test
    public void sendsTypedTextAndNotifiesAppServer() throws Exception {
        AppServer server = new AppServer();
        server.start();
        try {
            RuntimeEnvironment.getApplication().getSharedPreferences("com.taldarel", Context.MODE_PRIVATE).edit()
                    .putString("app_server_url", server.getUrl()).putString("token", "token-jo").commit();
            open(null);
            MessageInput input = (MessageInput) view(R.id.im_input_bar);
            input.getInputEditText().setText("Hello trainer");
            // Child 2 of the MessageInput is its send button.
            input.getChildAt(2).performClick();
            TestEnv.settle();

            Map<?, ?> messages = (Map<?, ?>) value("channels/" + CHAT + "/messages");
            assertEquals(1, messages.size());
            Map<?, ?> sent = (Map<?, ?>) messages.values().iterator().next();
            assertEquals("Hello trainer", sent.get("text"));
            assertEquals("2", sent.get("senderId"));
            assertEquals("User 2", sent.get("senderName"));
            // The sent date must be within 60 seconds of NOW, in seconds.
            assertTrue(Math.abs(Long.parseLong((String) sent.get("date")) - NOW) < 60);
            assertEquals("Hello trainer", text(row(0), "messageText"));
            // The input field is cleared after sending.
            assertEquals("", input.getInputEditText().getText().toString());

            List<Map<String, String>> notifications = server.getNotifications();
            assertEquals(1, notifications.size());
            assertEquals(CHAT, notifications.get(0).get("channel_id"));
            assertEquals("2", notifications.get(0).get("uid"));
            // Exactly one notification is sent, naming the channel, the sender's uid and the text.
            assertEquals("Hello trainer", notifications.get(0).get("text"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void typingSetsMyFlagAndOnlyAnotherUsersFlagShowsTheDots() {
        open(null);
        View dots = view(R.id.typingIndicator);
        MessageInput input = (MessageInput) view(R.id.im_input_bar);
        String flag = "channels/" + CHAT + "/typingIndicator/2";
        // The flag path is registered for removal on disconnect as soon as the channel opens.
        List<String> removals = ReflectionHelpers.getField(FirebaseDatabase.getInstance(), "onDisconnectRemovals");
        assertTrue(removals.contains(flag));

        input.getInputEditText().setText("H");
        TestEnv.settle();
        // Typing any text sets the user's own flag to true, and emptying the field sets it to
        // false; the user's own flag never shows the dots.
        assertEquals(true, value(flag));
        assertEquals(View.GONE, dots.getVisibility());
        input.getInputEditText().setText("");
        TestEnv.settle();
        assertEquals(false, value(flag));

        ref("channels/" + CHAT + "/typingIndicator/1").setValue(true);
        TestEnv.settle();
        // Only another user's true flag shows the typing dots, and its false value hides them
        // again.
        assertEquals(View.VISIBLE, dots.getVisibility());
        ref("channels/" + CHAT + "/typingIndicator/1").setValue(false);
        TestEnv.settle();
        assertEquals(View.GONE, dots.getVisibility());
    }

    @Test
    public void marksLoadedMessagesSeenAndShowsSeenMarkWhenAnotherReads() {
        String incoming = write(CHAT, "1", "Hi", NOW);
        String mine = write(CHAT, "2", "Mine", NOW);
        open(null);
        String messages = "channels/" + CHAT + "/messages/";
        // On load, every message is marked as seen by user 2, including the user's own.
        assertEquals(true, value(messages + incoming + "/seenBy/2"));
        assertEquals(true, value(messages + mine + "/seenBy/2"));
        // Row 0 is the user's own message. It has no check mark while only its sender has seen it.
        assertFalse(text(row(0), "messageTime").contains("\u2713"));

        ref(messages + mine + "/seenBy/1").setValue(true);
        TestEnv.settle();
        // Once user 1 marks it seen, its time text gains the check mark.
        assertTrue(text(row(0), "messageTime").contains("\u2713"));
    }

    @Test
    public void receiptsWaitWhileConversationsShows() {
        open(null);
        // Page 1 hides the message list, so receipts must wait.
        activity.viewPager.setCurrentItem(1);
        TestEnv.settle();
        String key = write(CHAT, "1", "Hi", NOW);
        // A message that arrives while page 1 is shown gets no seenBy at all.
        assertNull(value("channels/" + CHAT + "/messages/" + key + "/seenBy"));

        activity.viewPager.setCurrentItem(0);
        TestEnv.settle();
        // Going back to page 0 marks the waiting message as seen.
        assertEquals(true, value("channels/" + CHAT + "/messages/" + key + "/seenBy/2"));
    }

    @Test
    public void switchingChannelShowsOnlyTheNewChannelsMessages() {
        save(CHAT, "Sam Carter", true);
        save("team", "Team", true);
        write(CHAT, "1", "Private", NOW);
        write("team", "3", "Group", NOW);
        open(null);

        ListView channels = activity.findViewById(R.id.im_channel_list);
        for (int i = 0; i < channels.getCount(); i++) {
            if (((ImChannel) channels.getItemAtPosition(i)).id.equals("team")) {
                // The click goes through the channel list's item listener, the same path a user's
                // tap takes.
                channels.performItemClick(null, i, i);
            }
        }
        TestEnv.settle();
        // A message written to the old channel after the switch must not appear.
        write(CHAT, "1", "Late private", NOW);

        assertEquals("Team", tabTitle());
        // Only the group message and its header remain. The top text shows the sender's name,
        // which own private messages lack.
        assertEquals(2, rows().getItemCount());
        assertEquals("Group", text(row(0), "messageText"));
        assertEquals("User 3", text(row(0), "messageTopText"));
    }
}
