/*
 * Robolectric tests for the controller screens and the add-controller form. The first test opens
 * five activities and checks that each has an action bar and its own root or list view. The form
 * tests use fill, which writes a type file, opens a fresh SterSettingsActivity, types the name, IP
 * and port, and touches the save row. They then check whether the form finishes, which toast it
 * shows, and what XmlHandler.get_saved_ster reads back.
 */
package com.mivivio.mivivio_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SterSettingsActivityTest {

    @Test
    public void everyScreenOpensWithItsLayoutAndActionBar() {
        // Every extra is put as a String, including the numeric port, tm and slave values.
        Intent conn = new Intent(RuntimeEnvironment.getApplication(), SterMainMenuActivity.class)
                .putExtra("ip", "127.0.0.1").putExtra("port", "1").putExtra("tm", "100")
                .putExtra("slave", "1").putExtra("signal", "false").putExtra("ster", "x");
        // Here menu is an int extra and the rest are strings.
        Intent param = new Intent(RuntimeEnvironment.getApplication(), SterParamActivity.class)
                .putExtra("menu", 0).putExtra("ster", "x").putExtra("ster_old", "x").putExtra("menu_str", "m");
        // The arrays all and views are parallel, so views[i] must be the view expected in all[i].
        // A screen added to one array needs an entry at the same index in the other.
        Activity[] all = {
                Robolectric.setupActivity(SterSettingsActivity.class),
                Robolectric.setupActivity(SterUpdateWeb.class),
                Robolectric.setupActivity(AboutCompActivity.class),
                Robolectric.buildActivity(SterMainMenuActivity.class, conn).setup().get(),
                Robolectric.buildActivity(SterParamActivity.class, param).setup().get()};
        int[] views = {R.id.layout_ster_settings, R.id.progress_bar, android.R.id.content, R.id.listView1, R.id.listParam};
        for (int i = 0; i < all.length; i++) {
            // A null here means the screen's theme gives it no action bar.
            assertNotNull(all[i].getActionBar());
            assertNotNull(all[i].findViewById(views[i]));
        }
    }

    /** A downloaded type file, so that the type spinner offers "demo". */
    static void typeFile() throws Exception {
        // Mode 0 is Context.MODE_PRIVATE, so the file goes into the app's files directory and
        // replaces any earlier demo.xml.
        FileOutputStream f = RuntimeEnvironment.getApplication().openFileOutput("demo.xml", 0);
        f.write("<sterownik><ster_nazwa>demo</ster_nazwa></sterownik>".getBytes());
        f.close();
    }

    /**
     * Saved controllers stay in the app's files between calls within one test, and the
     * duplicate-name check relies on this.
     */
    static SterSettingsActivity fill(String name, String ip, String port) throws Exception {
        typeFile();
        SterSettingsActivity a = Robolectric.setupActivity(SterSettingsActivity.class);
        ((EditText) a.findViewById(R.id.editSettName)).setText(name);
        ((EditText) a.findViewById(R.id.editSettIP)).setText(ip);
        ((EditText) a.findViewById(R.id.editSettPort)).setText(port);
        // The save control is taken to be the last child of the form layout, so reordering the
        // layout would send the touch to another row.
        ViewGroup group = a.findViewById(R.id.layout_ster_settings);
        TextView save = group.getChildAt(group.getChildCount() - 1).findViewById(R.id.message_view);
        // Only a down event at (1,1) is sent, with no up event, and the assertions that follow
        // rely on the save running on it.
        save.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        return a;
    }

    @Test
    public void addControllerSavesItInSterXml() throws Exception {
        SterSettingsActivity a = fill("Kotłownia", "127.0.0.1", "5020");
        assertTrue(a.isFinishing());
        List<XmlSterParam> saved = new XmlHandler().get_saved_ster(a);
        assertEquals(1, saved.size());
        XmlSterParam s = saved.get(0);
        // Timeout 1000, slave 1, type demo and signal false are not typed in, so they come from
        // the form itself.
        assertEquals("Kotłownia|127.0.0.1|5020|1000|1|demo|false",
                String.join("|", s.get_nazwa(), s.get_ip(), s.get_port(), s.get_timeout(), s.get_slave(), s.get_typ(), s.get_signal()));
    }

    @Test
    public void addControllerRejectsBadInput() throws Exception {
        // Each row holds name, IP, port and the expected toast, and each row breaks exactly one
        // field.
        String[][] cases = {
                {"", "127.0.0.1", "502", "Wprowadź nazwę sterownika."},
                {"A", "", "502", "Wprowadź poprawny IP sterownika."},
                {"A", "127.0.0.1", "50x", "Wprowadź poprawny port sterownika."}};
        for (String[] c : cases) {
            SterSettingsActivity a = fill(c[0], c[1], c[2]);
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
            assertTrue(!a.isFinishing());
        }
        fill("A", "127.0.0.1", "502");
        // The same name with a different IP is still refused, so the store keeps one entry.
        SterSettingsActivity again = fill("A", "10.0.0.2", "502");
        assertEquals("Sterownik o takiej nazwie już istnieje.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, new XmlHandler().get_saved_ster(again).size());
    }
}
