/*
 * Robolectric tests start TrainerSelector against a local AppServer and check where each kind of
 * user is sent, what the client spinner and My training button offer, and how offline,
 * unreachable, cut-off and error replies are reported. setUp starts the server, switches on real
 * spinner selection and names the emulated networks, and tearDown undoes both. open signs in
 * through TestEnv, points the app at the server with a token, builds the activity and settles. The
 * token picks which of the server's users answers, and assertions read the next started activity
 * and the preferences the selector writes.
 */
package com.taldarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Spinner;

import com.taldarel.appserver.AppServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TrainerSelectorTest {

    AppServer server;
    Application app;
    SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // A fresh server for each test; tearDown stops it, and one test stops it early to make it
        // unreachable.
        server = new AppServer();
        server.start();
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
        // A spinner that selects as Android's does, instead of always calling its listener at once.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // Robolectric's networks have no type names; Android names them "WIFI" and "MOBILE".
        for (NetworkInfo ni : networks())
            ReflectionHelpers.setField(ni, "mTypeName", ni.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
    }

    @After
    public void tearDown() {
        // Cleared so real spinner selection does not carry into other tests run in the same JVM.
        System.clearProperty("robolectric.useRealSpinnerSelection");
        server.stop();
    }

    /**
     * Every network of the emulated ConnectivityManager, used both to name them and to switch them
     * all off and on.
     */
    private NetworkInfo[] networks() {
        return ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo();
    }

    /** Signs in as a user of the server's data (token "token-" + first name) and starts the selector. */
    private TrainerSelector open(int id, String token, String type, int clientId) {
        TestEnv.signIn(id, type, clientId, 0);
        // Replaces the token signIn wrote, so the server identifies the user by the given token.
        prefs.edit().putString("app_server_url", server.getUrl()).putString("token", token).commit();
        TrainerSelector selector = Robolectric.buildActivity(TrainerSelector.class).setup().get();
        TestEnv.settle();
        return selector;
    }

    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * A logout shows as an empty type, a start of MainActivity and the selector finishing.
     */
    private void assertLoggedOut(TrainerSelector selector) {
        assertEquals("", prefs.getString("type", ""));
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(selector.isFinishing());
    }

    @Test
    public void clientsAndTrainersOnAnotherUsersProgramGoStraightToMain() {
        // A client, and a trainer whose client id is another user, are forwarded to MainActivity
        // and the selector finishes during setup.
        assertTrue(open(2, "token-jo", "client", 1).isFinishing());
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());

        assertTrue(open(1, "token-sam", "trainer", 2).isFinishing());
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
        // The trainer's own id, 1, is stored as trainer_id, where signIn had written 0.
        assertEquals(1, prefs.getInt("trainer_id", 0));
    }

    @Test
    public void spinnerShowsSavedClientsThenServersListAndChoosingOneOpensMain() {
        TestEnv.signIn(1, "trainer", 0, 0);
        // One saved client is stored as a size key plus indexed ids, with its name under
        // "username" + id; these fill the spinner before the server replies.
        prefs.edit().putString("app_server_url", server.getUrl()).putString("token", "token-sam")
                .putInt("downloadedClients_size", 1).putString("downloadedClients_0", "3")
                .putString("username3", "Lee (saved)").commit();
        List<Runnable> held = new ArrayList<Runnable>();
        // Background tasks are queued instead of run, so the spinner can be checked before the
        // server's list arrives; held.get(0) is the first task queued.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        TrainerSelector selector = Robolectric.buildActivity(TrainerSelector.class).setup().get();
        Spinner spinner = selector.findViewById(R.id.client_spinner);
        assertEquals(1, spinner.getCount());
        assertEquals("Lee (saved)", spinner.getItemAtPosition(0));

        held.get(0).run();
        TestEnv.settle();
        // Filling the list must not pick a client by itself, which real spinner selection makes
        // testable.
        assertNull(next());
        assertEquals(2, spinner.getCount());
        assertEquals("Lee Park", spinner.getItemAtPosition(1));
        // Choosing Lee Park (id 3) stores 3 as client_id and the signed-in trainer, 1, as
        // trainer_id.
        spinner.setSelection(1);
        TestEnv.settle();
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
        assertEquals(3, prefs.getInt("client_id", 0));
        assertEquals(1, prefs.getInt("trainer_id", 0));

        // Back on the selector, choosing the same client again opens it again.
        spinner.setSelection(1);
        // Reselecting the same position must still start MainActivity at once, which a spinner
        // that reports only changes would not do.
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void myTrainingOpensMainWithTheOneTrainerOrAsksWhichOfSeveral() {
        // User 5 gets no My training button; user 4 has one trainer (5) and goes straight to main
        // as its own client; user 1 is asked to pick from two.
        assertEquals(View.GONE, open(5, "token-max", "trainer", 0).findViewById(R.id.my_training_button).getVisibility());

        open(4, "token-alex", "trainer", 0).findViewById(R.id.my_training_button).performClick();
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
        assertEquals(5, prefs.getInt("trainer_id", 0));
        assertEquals(4, prefs.getInt("client_id", 0));

        TrainerSelector selector = open(1, "token-sam", "trainer", 0);
        assertNull(next());
        View button = selector.findViewById(R.id.my_training_button);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, dialog.getListView().getCount());
        // Item 1 is trainer 5; the signed-in user's id, 1, becomes client_id.
        dialog.getListView().performItemClick(null, 1, 1);
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
        assertEquals(5, prefs.getInt("trainer_id", 0));
        assertEquals(1, prefs.getInt("client_id", 0));
    }

    @Test
    public void offlineOrUnreachableServerShowToastsAndRefreshReruns() {
        // With every network disconnected, the selector reports offline before any request and the
        // spinner gets no adapter.
        for (NetworkInfo ni : networks())
            shadowOf(ni).setConnectionStatus(false);
        TrainerSelector selector = open(1, "token-sam", "trainer", 0);
        assertEquals("Only programs you have downloaded to your device are available offline", ShadowToast.getTextOfLatestToast());
        Spinner spinner = selector.findViewById(R.id.client_spinner);
        assertNull(spinner.getAdapter());

        for (NetworkInfo ni : networks())
            shadowOf(ni).setConnectionStatus(true);
        // Refresh reruns the load once connected; the spinner gains two entries and the progress
        // holder is hidden.
        shadowOf(selector).clickMenuItem(R.id.check_progd);
        TestEnv.settle();
        assertEquals(2, spinner.getCount());
        assertEquals(View.GONE, selector.findViewById(R.id.rotator_holder).getVisibility());

        // With the server stopped, the same refresh cannot connect and shows the connection toast.
        server.stop();
        shadowOf(selector).clickMenuItem(R.id.check_progd);
        TestEnv.settle();
        assertEquals("There was a problem with your internet connection. Try refreshing later.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void replyCutOffWhileReadShowsTheConnectionToast() throws Exception {
        // A one-connection socket on a free local port answers the request: it reads headers and
        // body, then sends a chunked reply whose 0x40-byte chunk holds only a fragment before the
        // socket closes.
        try (ServerSocket cut = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                try (Socket socket = cut.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                    int length = 0;
                    // Headers end at the first empty line; the body length is kept so the body is
                    // read before replying.
                    for (String line; !(line = request.readLine()).isEmpty(); ) {
                        if (line.toLowerCase().startsWith("content-length:")) {
                            // 15 is the length of "content-length:", leaving just the number.
                            length = Integer.parseInt(line.substring(15).trim());
                        }
                    }
                    request.read(new char[length]);
                    // Closing the socket after this write cuts the reply off mid-chunk.
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n40\r\n{\"clients\"".getBytes("UTF-8"));
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }).start();
            TestEnv.signIn(1, "trainer", 0, 0);
            prefs.edit().putString("app_server_url", "http://127.0.0.1:" + cut.getLocalPort() + "/").putString("token", "token-sam").commit();
            TrainerSelector selector = Robolectric.buildActivity(TrainerSelector.class).setup().get();
            TestEnv.settle();
            // The truncated reply is reported like a connection failure, and the progress holder
            // is still hidden.
            assertEquals("There was a problem with your internet connection. Try refreshing later.", ShadowToast.getTextOfLatestToast());
            assertEquals(View.GONE, selector.findViewById(R.id.rotator_holder).getVisibility());
        }
    }

    @Test
    public void serverErrorsAndMenuLogout() {
        TrainerSelector selector = open(6, "token-kim", "trainer", 0);
        // User 6 has no clients, so a toast shows and the spinner gets no adapter.
        assertEquals("You don't have any clients", ShadowToast.getTextOfLatestToast());
        assertNull(((Spinner) selector.findViewById(R.id.client_spinner)).getAdapter());

        // A token the server does not accept logs the user out.
        assertLoggedOut(open(1, "token-1", "trainer", 0));

        selector = open(1, "token-sam", "trainer", 0);
        // Logout from the menu goes through the same sign-out checks.
        shadowOf(selector).clickMenuItem(R.id.action_logout);
        assertLoggedOut(selector);
    }
}
