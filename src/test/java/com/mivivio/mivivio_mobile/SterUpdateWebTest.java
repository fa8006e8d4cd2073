package com.mivivio.mivivio_mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class SterUpdateWebTest {
    /**
     * The path is relative to the working directory, and its file list sets the expected file
     * count and contents.
     */
    static final File SERVED = new File("stubs/XML4MobileApk");

    /** The update job as the launcher starts it; returns the update screen once its dialog shows. */
    static SterUpdateWeb update(SterChooseActivity launcher) throws Exception {
        // Resetting first makes the wait below see this run's dialog, not one left from an earlier
        // run.
        ShadowAlertDialog.reset();
        SterChooseActivityTest.press(launcher, "Aktualizuj");
        // getNextStartedActivity takes the intent the launcher recorded, so the update screen gets
        // the launcher's extras.
        Intent i = shadowOf(launcher).getNextStartedActivity();
        SterUpdateWeb a = Robolectric.buildActivity(SterUpdateWeb.class, i).setup().get();
        ConnectedTest.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return a;
    }

    /** Downloads the served definitions into the app's files, through the update stand-in. */
    static void downloadDefinitions(SterChooseActivity launcher) throws Exception {
        // The finally block stops the server even if the update throws, which frees port 443 for
        // the next start.
        HttpsServer server = UpdateServer.start(SERVED, new File("stubs/updates.p12"), "updates");
        try {
            update(launcher);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling the main looper runs the work posted by the click before the helper returns.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void updateDownloadsEveryServedFileOrShowsTheErrorAndKeepsTheFiles() throws Exception {
        SterChooseActivity launcher = Robolectric.setupActivity(SterChooseActivity.class);
        // One saved controller of type demo, which must survive the failed update below.
        new XmlHandler().set_saved_ster(launcher, "Dom", "127.0.0.1", "5020", "800", "demo", "1", null, "true");
        HttpsServer server = UpdateServer.start(SERVED, new File("stubs/updates.p12"), "updates");
        SterUpdateWeb a;
        try {
            a = update(launcher);
        } finally {
            // The server stops as soon as the first dialog shows, so the second update finds
            // nothing listening and fails.
            server.stop(0);
        }
        assertEquals(100, ((ProgressBar) a.findViewById(R.id.progress_bar)).getProgress());
        AlertDialog ok = ShadowAlertDialog.getLatestAlertDialog();
        String[] served = SERVED.list();
        // The count is the number of served files; a folder of 3 files gives a message ending in
        // 3.
        assertEquals("Aktualizacja zakończona powodzeniem. Zaktualizowanych plików: " + served.length,
                shadowOf(ok).getMessage().toString());
        // Each file is compared byte for byte, with its name as the failure message.
        for (String f : served)
            assertArrayEquals(f, Files.readAllBytes(new File(SERVED, f).toPath()),
                    Files.readAllBytes(new File(launcher.getFilesDir(), f).toPath()));
        ok.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting the success dialog leaves a file named v in the files directory.
        assertTrue(new File(launcher.getFilesDir(), "v").exists());

        update(launcher);
        AlertDialog ko = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(launcher.getString(R.string.title_update_ko), shadowOf(ko).getMessage().toString());
        // The failed run keeps the earlier downloaded demo.xml and the saved controller.
        assertTrue(new File(launcher.getFilesDir(), "demo.xml").exists());
        assertEquals(1, new XmlHandler().get_saved_ster(launcher).size());

        // Back while the files come in: the download stops and no dialog shows.
        server = UpdateServer.start(SERVED, new File("stubs/updates.p12"), "updates");
        // Resetting here means the assertNull below sees only dialogs from this last run.
        ShadowAlertDialog.reset();
        try {
            SterChooseActivityTest.press(launcher, "Aktualizuj");
            a = Robolectric.buildActivity(SterUpdateWeb.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
            // Back is pressed right after setup, and settle then gives any running download up to
            // 3000 ms to show a dialog if it were still going.
            a.onBackPressed();
            ConnectedTest.settle(3000);
        } finally {
            server.stop(0);
        }
        assertTrue(a.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
