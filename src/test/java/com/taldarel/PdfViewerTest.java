/*
 * Robolectric tests of PDFViewer: showing a local file, downloading a URL into external files
 * behind a loading rotator, the offline case, and the options menu whose targets depend on the
 * backTo extra. document() reads what the PDF view was handed by following its configurator's Uri
 * through the content resolver, so the tests check the shown content and not a path. select()
 * inflates the menu into a fresh MenuBuilder, selects an item and returns the class of the
 * activity it starts.
 */
package com.taldarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.view.menu.MenuBuilder;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PdfViewerTest {

    @Before
    public void setUp() {
        TestEnv.signIn(1, "trainer", 2, 1);
    }

    private PDFViewer open(String path, String fileOrUrl, String backTo) {
        // All four extras are always set; a null backTo still puts the key into the intent, with a
        // null value.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PDFViewer.class).putExtra("title", "Plan")
                .putExtra("path", path).putExtra("fileOrUrl", fileOrUrl).putExtra("backTo", backTo);
        return Robolectric.buildActivity(PDFViewer.class, intent).setup().get();
    }

    /** What a renderer reads, through the content resolver, of the document the PDF view was given; null before it has one. */
    private static String document(PDFViewer viewer) throws IOException {
        // The configurator field stays null until the view has been given a document.
        Object configurator = ReflectionHelpers.getField(viewer.findViewById(R.id.pdfView), "configurator");
        if (configurator == null) {
            return null;
        }
        try (InputStream in = viewer.getContentResolver().openInputStream(ReflectionHelpers.getField(configurator, "uri"))) {
            // The \A delimiter makes the whole stream one token, so next() returns the entire
            // content.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** Selects a menu item, failing when the menu lacks it, and returns the activity it opens. */
    private static String select(PDFViewer viewer, int id) {
        MenuBuilder menu = new MenuBuilder(viewer);
        viewer.onCreateOptionsMenu(menu);
        assertTrue(viewer.onOptionsItemSelected(menu.findItem(id)));
        // getNextStartedActivity removes the intent it returns, so repeated calls each see the
        // latest start.
        return shadowOf(viewer).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void fileIsShownFromItsPath() throws IOException {
        File plan = new File(RuntimeEnvironment.getApplication().getFilesDir(), "plan.pdf");
        Files.write(plan.toPath(), "%PDF-1.4".getBytes("UTF-8"));
        PDFViewer viewer = open(plan.getPath(), "file", "home");
        assertEquals("%PDF-1.4", document(viewer));
        assertEquals("Plan", viewer.getTitle());
    }

    @Test
    public void urlOfflineShowsNoRotator() {
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        PDFViewer viewer = open("http://127.0.0.1:9/docs/plan.pdf", "url", "home");
        assertEquals(View.GONE, viewer.findViewById(R.id.rotator_holder).getVisibility());
    }

    @Test
    public void urlIsDownloadedWhileTheRotatorShowsThenShownFromTheLocalFile() throws Exception {
        // Port 0 lets the system pick a free port; the handler serves the 8 bytes of "%PDF-1.4".
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/docs/plan.pdf", exchange -> {
            exchange.sendResponseHeaders(200, 8);
            exchange.getResponseBody().write("%PDF-1.4".getBytes("UTF-8"));
            exchange.close();
        });
        server.start();
        try {
            List<Runnable> held = new ArrayList<Runnable>();
            // AsyncTask work is held in this list instead of running, so the state before the
            // download can be checked.
            ShadowPausedAsyncTask.overrideExecutor(held::add);
            PDFViewer viewer = open("http://127.0.0.1:" + server.getAddress().getPort() + "/docs/plan.pdf", "url", "home");
            View rotator = viewer.findViewById(R.id.rotator_holder);
            assertEquals(View.VISIBLE, rotator.getVisibility());
            assertNull(document(viewer));

            // Running the held task performs the download; settling delivers its result to the
            // activity.
            held.get(0).run();
            TestEnv.settle();
            // The file is saved under PTDVideos in external files, named after the URL's last
            // segment.
            File local = new File(viewer.getExternalFilesDir(null), "PTDVideos/plan.pdf");
            assertEquals("%PDF-1.4", new String(Files.readAllBytes(local.toPath()), "UTF-8"));
            assertEquals(View.GONE, rotator.getVisibility());
            assertEquals("%PDF-1.4", document(viewer));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void menuLeadsHomeBackToProgramOrScheduleAndLogsOut() {
        PDFViewer viewer = open("/sdcard/plan.pdf", "file", "prog");
        assertEquals(MainActivity.class.getName(), select(viewer, R.id.action_home));
        assertEquals(ShowProgram.class.getName(), select(viewer, R.id.back_to_program));

        viewer = open("/sdcard/plan.pdf", "file", "sched");
        assertEquals(ScheduleActivity.class.getName(), select(viewer, R.id.back_to_schedule));
        assertEquals(MainActivity.class.getName(), select(viewer, R.id.action_logout));
        assertTrue(viewer.isFinishing());
        // A "type" preference that was removed or emptied both read as "" here.
        assertEquals("", viewer.getSharedPreferences("com.taldarel", Context.MODE_PRIVATE).getString("type", ""));

        // With a null backTo, home is still offered.
        assertEquals(MainActivity.class.getName(), select(open("/sdcard/plan.pdf", "file", null), R.id.action_home));
    }
}
