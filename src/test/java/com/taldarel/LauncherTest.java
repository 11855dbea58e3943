package com.taldarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    private Application app;

    @Before
    public void setUp() {
        app = TestEnv.signIn(1, "trainer", 2, 1);
    }

    private MainActivity launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("com.taldarel");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    @Test
    public void launcherShowsUserAndTwoWaysOnEachOpeningItsScreen() {
        MainActivity main = launch();
        assertEquals("User 1", main.getTitle().toString());
        int[] buttons = {R.id.messenger_button, R.id.clients_button};
        Class<?>[] screens = {InstantMessengerMain.class, TrainerSelector.class};
        for (int i = 0; i < buttons.length; i++) {
            assertTrue(main.findViewById(buttons[i]).isShown());
            main.findViewById(buttons[i]).performClick();
            Intent next = shadowOf(app).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertEquals(screens[i].getName(), app.getPackageManager().resolveActivity(next, 0).activityInfo.name);
        }
        // The trainer, on client 2's program, gets the selector to choose another.
        TrainerSelector selector = Robolectric.buildActivity(TrainerSelector.class).setup().get();
        assertFalse(selector.isFinishing());
        assertTrue(selector.findViewById(R.id.client_spinner).isShown());
    }

    @Test
    public void clientOpeningClientsKeepsTheirProgram() {
        app = TestEnv.signIn(2, "client", 2, 1);
        launch().findViewById(R.id.clients_button).performClick();
        assertEquals(2, app.getSharedPreferences("com.taldarel", Context.MODE_PRIVATE).getInt("client_id", 0));
    }

    @Test
    public void logoutClearsSessionAndRestartsApp() {
        MainActivity main = launch();
        shadowOf(main).clickMenuItem(R.id.action_logout);
        TestEnv.settle();

        SharedPreferences session = app.getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
        for (String key : new String[] {"user_id", "username", "type", "token", "client_id", "trainer_id"}) {
            assertFalse(key, session.contains(key));
        }
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(main.isFinishing());
    }
}
