/*
 * The start command (see README.md): runs the app under Robolectric, its host here, as Android
 * starts it, with the app-server stand-in running on this machine and a signed-in session taken
 * from that stand-in's data, and prints what each screen shows.
 *   -Dactivity=MainActivity            the activity to start (default: the launcher, MainActivity)
 *   -Dextras=key=value,key=value       string extras of its intent
 *   -Duser=<id>                        the signed-in user, from stubs/appserver/users.json
 *   -Dclick=id,menu:id,list@n,...      taps views, menu items or a list's item n (of the screen or its dialog)
 *                                      in turn, following each screen they open
 */
package com.taldarel.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldarel.appserver.AppServer;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        appFlags = app.getApplicationInfo().flags;
        AppServer server = new AppServer();
        server.start(0);
        try {
            // FFmpegAndroid picks its binary by ABI; the emulated device reports an ARM one.
            ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86");
            // Robolectric's networks have no type names; Android names them "WIFI" and "MOBILE".
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            for (NetworkInfo ni : cm.getAllNetworkInfo()) {
                ReflectionHelpers.setField(ni, "mTypeName", ni.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
            }
            Map<String, Object> session = server.getSession(Integer.parseInt(System.getProperty("user", "1")));
            SharedPreferences.Editor prefs = app.getSharedPreferences("com.taldarel", Context.MODE_PRIVATE).edit()
                    .putString("app_server_url", server.getUrl());
            for (Map.Entry<String, Object> entry : session.entrySet()) {
                if (entry.getValue() instanceof Integer) {
                    prefs.putInt(entry.getKey(), (Integer) entry.getValue());
                } else {
                    prefs.putString(entry.getKey(), (String) entry.getValue());
                }
            }
            prefs.commit();
            System.out.println("Signed in: " + session);

            Intent intent = new Intent(app, Class.forName("com.taldarel." + System.getProperty("activity", "MainActivity")));
            for (String extra : System.getProperty("extras", "").split(",")) {
                if (extra.contains("=")) {
                    intent.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
                }
            }
            Activity activity = show(intent);
            for (String click : System.getProperty("click", "").split(",")) {
                if (click.isEmpty()) {
                    continue;
                }
                System.out.println("\n>> tap " + click);
                if (click.startsWith("menu:")) {
                    MenuBuilder menu = new MenuBuilder(activity);
                    activity.onCreateOptionsMenu(menu);
                    activity.onOptionsItemSelected(menu.findItem(id(activity, click.substring(5))));
                } else if (click.contains("@")) {
                    // a spinner or list (of the screen or its dialog): choose its item at that position
                    AdapterView<?> list = (AdapterView<?>) find(activity, click.substring(0, click.indexOf('@')));
                    int position = Integer.parseInt(click.substring(click.indexOf('@') + 1));
                    if (list instanceof AbsSpinner) {
                        list.setSelection(position);
                    } else {
                        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
                    }
                } else {
                    find(activity, click).performClick();
                }
                settle();
                Intent next = shadowOf(app).getNextStartedActivity();
                if (next == null) {
                    print(activity);
                } else {
                    activity = show(next);
                }
            }
        } finally {
            server.stop();
        }
    }

    /** The app's flags as installed; see show(). */
    private static int appFlags;

    private static Activity show(Intent intent) throws InterruptedException {
        // FFmpegAndroid's debug check overwrites the flags of the shared ApplicationInfo, which
        // Robolectric then reads as an app that is not installed: put them back before each start.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags = appFlags;
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) ReflectionHelpers.loadClass(
                RunApp.class.getClassLoader(), intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        print(activity);
        Intent next = shadowOf(activity.getApplication()).getNextStartedActivity();
        // a screen that hands on at once, as the client selector does for a client
        return next != null && activity.isFinishing() ? show(next) : activity;
    }

    /** Lets the app's background work finish and runs what it posts to the main thread. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int id(Activity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    /** The view of that id name on the screen, or else in its dialog. */
    private static View find(Activity activity, String name) {
        View view = activity.findViewById(id(activity, name));
        Dialog dialog = ShadowDialog.getLatestDialog();
        return view != null || dialog == null ? view : dialog.findViewById(id(activity, name));
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : "")
                + " | title: " + activity.getTitle());
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            items.append(" [").append(item.getTitle()).append(" = menu:")
                    .append(activity.getResources().getResourceEntryName(item.getItemId())).append("]");
        }
        System.out.println("menu:" + items);
        print(activity.findViewById(android.R.id.content), "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:");
            print(dialog.getWindow().getDecorView(), "  ");
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // only the app's own ids (package 0x7f) have names worth printing
        String name = (view.getId() >>> 24) == 0x7f ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + "\"" + ((TextView) view).getText() + "\"" + name);
        } else if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            System.out.println(indent + "list" + name + ": " + ((AdapterView<?>) view).getCount() + " items");
        } else if (view instanceof ImageView && !name.isEmpty()) {
            System.out.println(indent + "[image" + name + "]");
        } else if (!name.isEmpty() && !(view instanceof ViewGroup)) {
            System.out.println(indent + view.getClass().getSimpleName() + name);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
