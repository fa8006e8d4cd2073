/*
 * Exercises the launcher on its own: listing saved controllers, choosing one, and what each button
 * and menu item starts or changes. Results are checked through the intents Robolectric records,
 * the toasts, and the controllers read back with XmlHandler. Settings screens are driven through
 * SterSettingsActivityTest helpers between pause and resume, so the assertions see the list as the
 * launcher's onResume refilled it.
 */
package com.mivivio.mivivio_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SterChooseActivityTest {

    /** Touches the launcher button whose label is text, as a finger does. */
    static void press(Activity a, String text) {
        ViewGroup group = a.findViewById(R.id.layout_ster_choose);
        for (int i = 0; i < group.getChildCount(); i++) {
            TextView label = group.getChildAt(i).findViewById(R.id.message_view);
            if (label != null && label.getText().toString().equals(text)) {
                // Only ACTION_DOWN is sent, which is enough because the launcher's labels click on
                // touch-down; no up event follows.
                label.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
                return;
            }
        }
        // Fails the test when no button carries that label.
        throw new AssertionError("no button " + text);
    }

    static List<String> listed(Activity a) {
        ListView lv = a.findViewById(R.id.choose_list);
        List<String> names = new ArrayList<String>();
        // Reads the adapter, so rows off screen are listed too, unlike ConnectedTest.menus.
        for (int i = 0; i < lv.getCount(); i++) names.add((String) lv.getItemAtPosition(i));
        return names;
    }

    private ActivityController<SterChooseActivity> launcherWithTwo() {
        XmlHandler xh = new XmlHandler();
        ActivityController<SterChooseActivity> c = Robolectric.buildActivity(SterChooseActivity.class);
        // Saved before setup, so the onResume that setup runs lists both, Dom then Biuro.
        xh.set_saved_ster(c.get(), "Dom", "127.0.0.1", "5020", "800", "demo", "1", null, "true");
        xh.set_saved_ster(c.get(), "Biuro", "10.1.1.2", "502", "1000", "mz", "3", null, "false");
        return c.setup();
    }

    private static void choose(Activity a, int position) {
        ListView lv = a.findViewById(R.id.choose_list);
        // The position is also passed as the id; the launcher's listener reads only the position.
        lv.performItemClick(lv.getChildAt(position), position, position);
    }

    @Test
    public void chooseAndConnectStartsMainMenuWithTheControllersExtras() {
        SterChooseActivity a = launcherWithTwo().get();
        assertEquals("[Dom, Biuro]", listed(a).toString());
        choose(a, 1);
        // Choosing a row stores its name as the last controller at once.
        assertEquals("Biuro", new XmlHandler().get_last_ster(a));
        press(a, "Połącz");
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(SterMainMenuActivity.class.getName(), i.getComponent().getClassName());
        // These are the six extras in with_extras order; connect sends no typ.
        assertEquals("10.1.1.2|502|1000|3|false|Biuro", String.join("|", i.getStringExtra("ip"), i.getStringExtra("port"),
                i.getStringExtra("tm"), i.getStringExtra("slave"), i.getStringExtra("signal"), i.getStringExtra("ster")));
    }

    @Test
    public void editPassesSevenExtrasAndRenameShowsInTheList() throws Exception {
        ActivityController<SterChooseActivity> c = launcherWithTwo();
        SterChooseActivity a = c.get();
        choose(a, 0);
        press(a, "Edytuj");
        Intent i = shadowOf(a).getNextStartedActivity();
        // Edit adds typ, demo here, to the six.
        assertEquals("127.0.0.1|5020|800|Dom|demo|1|true", String.join("|", i.getStringExtra("ip"), i.getStringExtra("port"),
                i.getStringExtra("tm"), i.getStringExtra("ster"), i.getStringExtra("typ"), i.getStringExtra("slave"), i.getStringExtra("signal")));
        // Pausing and later resuming the controller reproduces leaving for the settings screen and
        // coming back, which triggers fill_list.
        c.pause();
        SterSettingsActivityTest.typeFile();
        SterSettingsActivity s = Robolectric.buildActivity(SterSettingsActivity.class, i).setup().get();
        ((EditText) s.findViewById(R.id.editSettName)).setText("Kotłownia");
        s.OnSave();
        c.resume();
        assertEquals("[Kotłownia, Biuro]", listed(a).toString());
        // The renamed controller is still the checked row.
        assertEquals(0, ((ListView) a.findViewById(R.id.choose_list)).getCheckedItemPosition());
    }

    @Test
    public void deleteRemovesTheChosenController() {
        SterChooseActivity a = launcherWithTwo().get();
        choose(a, 0);
        press(a, "Usuń");
        // Both the list and the saved file lose Dom.
        assertEquals("[Biuro]", listed(a).toString());
        assertEquals(1, new XmlHandler().get_saved_ster(a).size());
    }

    @Test
    public void addLeadsToSettingsAndTheSavedControllerShowsOnResume() throws Exception {
        ActivityController<SterChooseActivity> c = Robolectric.buildActivity(SterChooseActivity.class).setup();
        SterChooseActivity a = c.get();
        // With nothing saved, the prompt shows list_view_empty.
        assertEquals(a.getString(R.string.list_view_empty), ((TextView) a.findViewById(R.id.choose_text)).getText().toString());
        press(a, "Dodaj");
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(SterSettingsActivity.class.getName(), i.getComponent().getClassName());
        // Add sends no extras at all.
        assertNull(i.getExtras());
        c.pause();
        SterSettingsActivityTest.fill("Nowy", "127.0.0.1", "502");
        c.resume();
        assertEquals("[Nowy]", listed(a).toString());
    }

    @Test
    public void aboutEntriesShowTheAboutLayoutAndTheCompanyScreen() {
        SterChooseActivity a = Robolectric.setupActivity(SterChooseActivity.class);
        assertTrue(shadowOf(a).getOptionsMenu().findItem(R.id.action_about) != null);
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_about));
        View about = ShadowDialog.getLatestDialog().findViewById(android.R.id.custom);
        // The dialog's custom area holds the inflated about layout.
        assertTrue(about.toString(), ((ViewGroup) about).getChildCount() > 0);
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_about_mivivio));
        assertEquals(AboutCompActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void buttonsNeedAChosenController() {
        SterChooseActivity a = Robolectric.setupActivity(SterChooseActivity.class);
        // A fresh launcher has nothing chosen, so each of these three buttons only shows the toast
        // and starts nothing.
        for (String b : new String[] {"Połącz", "Edytuj", "Usuń"}) {
            // Reset so each button's own toast is the one checked.
            ShadowToast.reset();
            press(a, b);
            assertEquals("Wybierz sterownik z listy.", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(a).getNextStartedActivity());
        }
    }
}
