/*
 * Drives the whole connect path under Robolectric. Each test saves controller Dom, presses the
 * launcher's connect button and builds SterMainMenuActivity from the recorded intent; a
 * ControllerSlave loaded with PRESETS usually listens on a fresh local port. Robolectric starts no
 * activity or service by itself, so helpers build each started screen and Notif_srv from the
 * recorded intents. settle and await advance the main looper while the connection thread runs in
 * real time. Static state in SterMainMenuActivity.t, SterParamActivity.ctx and
 * ControllerSlave.writes is shared by every test, so stop clears it after each one.
 */
package com.mivivio.mivivio_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ControllerSlave;

/**
 * The jobs that talk to a controller, from the launcher through the app's own classes to the
 * controller stand-in, with the definitions downloaded by the app's own update.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class ConnectedTest {
    /**
     * These are the registers the ControllerSlave starts with, as address=value, and the expected
     * texts follow from them. For example, 4000=235 shows as 23.5|°C in Temp. zadana, and setting
     * it to 240 shows 24.0.
     */
    static final String[] PRESETS = {"4000=235", "4001=-25", "4002=3", "4010=20", "4012=1", "4013=2", "4014=30",
            "4030=7", "4031=5", "4032=22", "4033=45", "4034=0x0A1E", "4035=0x1600", "4036=0x0815", "4037=0x1230",
            "4038=0x0100", "4039=0x0200", "4040=6", "4041=30", "4042=21", "4043=15", "4044=1", "4045=2", "4046=3",
            "4047=4", "4050=12", "4051=5", "4052=1", "4053=2345", "4054=67", "4100=0x8019", "4101=0x8005"};
    /**
     * This is static and incremented by connect, so each connect in a run gets its own port from
     * 15100 up.
     */
    static int nextPort = 15100;
    ControllerSlave slave;
    SterChooseActivity launcher;
    Intent connectIntent;
    /**
     * connect sets this only when the main menu started Notif_srv, because Robolectric creates no
     * service on its own.
     */
    org.robolectric.android.controller.ServiceController<Notif_srv> service;

    @After
    public void stop() {
        // t and ctx are static. A thread left over from this test would let the next connect's
        // await on t.connected pass before its own connection exists.
        if (SterMainMenuActivity.t != null) SterMainMenuActivity.t.add_command(2, 0, 0);
        SterMainMenuActivity.t = null;
        SterParamActivity.ctx = null;
        if (slave != null) slave.close();
        // writes is static, so each test must start with it empty to see only its own writes.
        ControllerSlave.writes.clear();
    }

    static void settle(long ms) throws InterruptedException {
        // Each step sleeps for the background threads and idles the main looper for the same 25
        // ms, so ms rounds up to whole steps. A value of 60 gives three steps (75 ms), and 0 gives
        // none.
        for (long t = 0; t < ms; t += 25) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
    }

    static void await(BooleanSupplier cond) throws InterruptedException {
        // Gives up after 400 rounds, about 10 s, and then fails through the assertion rather than
        // hanging.
        for (int i = 0; i < 400 && !cond.getAsBoolean(); i++) settle(25);
        assertTrue(cond.getAsBoolean());
    }

    /** Downloads the definitions, saves controller "Dom" of this type and presses Połącz on it. */
    SterMainMenuActivity connect(String typ, String signal, boolean withSlave) throws Exception {
        launcher = Robolectric.setupActivity(SterChooseActivity.class);
        SterUpdateWebTest.downloadDefinitions(launcher);
        int port = nextPort++;
        new XmlHandler().set_saved_ster(launcher, "Dom", "127.0.0.1", "" + port, "1000", typ, "1", null, signal);
        // Without a slave nothing listens on the port, which the failure and retry tests rely on.
        if (withSlave) slave = new ControllerSlave(port, 1, PRESETS);
        // The launcher was set up before Dom was saved, so onResume is called directly to make
        // fill_list reread the file.
        launcher.onResume();
        ListView lv = launcher.findViewById(R.id.choose_list);
        // Dom is the only row, so clicking position 0 sets sel_ster and the stored last choice.
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        SterChooseActivityTest.press(launcher, "Połącz");
        // Robolectric records the started activity instead of starting it, so the main menu is
        // built from this same intent.
        connectIntent = shadowOf(launcher).getNextStartedActivity();
        SterMainMenuActivity mm = Robolectric.buildActivity(SterMainMenuActivity.class, connectIntent).setup().get();
        // The host's part: Android creates the service that the main menu starts.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // started is null when the main menu asked for no service. Otherwise the service is
        // created and given a start command, as the system would do.
        if (started != null) service = Robolectric.buildService(Notif_srv.class, started).create().startCommand(0, 1);
        // Only a listening slave can ever reach connected == 1, so the other callers wait on their
        // own toasts.
        if (withSlave) await(() -> SterMainMenuActivity.t != null && SterMainMenuActivity.t.connected == 1);
        return mm;
    }

    static List<String> menus(SterMainMenuActivity mm) {
        ListView lv = mm.findViewById(R.id.listView1);
        List<String> names = new ArrayList<String>();
        // Only rows the ListView has laid out are read, so menus off screen are not listed.
        for (int i = 0; i < lv.getChildCount(); i++)
            names.add(((TextView) lv.getChildAt(i).findViewById(R.id.message_view_param)).getText().toString());
        return names;
    }

    static View menuRow(SterMainMenuActivity mm, String name) {
        ListView lv = mm.findViewById(R.id.listView1);
        int i = menus(mm).indexOf(name);
        if (i >= 0) return lv.getChildAt(i);
        // The AssertionError names the missing menu instead of failing on a bare index.
        throw new AssertionError("no menu " + name);
    }

    /** Opens a menu by tapping its row, as the user does, and waits for its values. */
    static SterParamActivity open(SterMainMenuActivity mm, String name) throws Exception {
        menuRow(mm, name).findViewById(R.id.message_view_param).performClick();
        settle(50);
        // The tap only recorded the intent. The 500 ms settle that follows lets the first polls
        // fill the rows.
        SterParamActivity pa = Robolectric.buildActivity(SterParamActivity.class, shadowOf(mm).getNextStartedActivity()).setup().get();
        settle(500);
        return pa;
    }

    static View row(SterParamActivity pa, String name) {
        ListView lv = pa.findViewById(R.id.listParam);
        for (int i = 0; i < lv.getChildCount(); i++) {
            View r = lv.getChildAt(i);
            if (((TextView) ((ViewGroup) r).getChildAt(0)).getText().toString().equals(name)) return r;
        }
        // Null for a row that is hidden or not among the laid-out children; the tests use this to
        // assert absence.
        return null;
    }

    /** What a row shows after its name: its texts joined by '|'. */
    static String shown(View v) {
        // Walks the views depth-first, skips empty texts and joins the rest with |; a null view
        // gives the empty string.
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String s = shown(((ViewGroup) v).getChildAt(i));
                if (!s.isEmpty()) sb.append(sb.length() > 0 ? "|" : "").append(s);
            }
        return sb.toString();
    }

    static String shown(SterParamActivity pa, String name) {
        String s = shown(row(pa, name));
        // Drops the name and one separator, so "Start|07|:|05" becomes "07|:|05". A row showing
        // only its name, or a missing row, gives "".
        return s.substring(Math.min(s.length(), name.length() + 1));
    }

    /** Waits for the next polls to show text in the row, then compares. */
    static void expect(SterParamActivity pa, String name, String text) throws InterruptedException {
        // Values arrive with the polls, so this retries up to 400 settles, about 10 s. It then
        // asserts with the row's name as the message.
        for (int i = 0; i < 400 && !text.equals(shown(pa, name)); i++) settle(25);
        assertEquals(name, text, shown(pa, name));
    }

    /** The colour in the middle of the icon a row shows. */
    static int icon(SterParamActivity pa, String name, int id) {
        ImageView iv = row(pa, name).findViewById(id);
        android.graphics.Bitmap b = ((BitmapDrawable) iv.getDrawable()).getBitmap();
        // The drawable must be a BitmapDrawable. The mask drops alpha, so colours compare as
        // 0xRRGGBB.
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2) & 0xFFFFFF;
    }

    static void confirm() throws InterruptedException {
        // Edits in these tests reach the ControllerSlave only after the dialog's positive button
        // is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(50);
    }

    static void type(SterParamActivity pa, String name, int field, String text) throws InterruptedException {
        EditText e = row(pa, name).findViewById(field);
        e.setText(text);
        // Done is the action that submits the entry; another action confirms nothing, as
        // rejectedEntriesShowTheirToastAndWriteNothing checks.
        e.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle(50);
    }

    static Notification notification(int id) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null when nothing with that id is posted, which the alarm and back tests assert
        // after a cancel or destroy.
        return shadowOf(nm).getNotification(id);
    }

    static void longPressAndTrash(View name, View trash) throws InterruptedException {
        // The trash view must be visible after the long press before it is clicked. The settles
        // give the removal time to finish before the caller checks the list.
        name.performLongClick();
        settle(600);
        assertEquals(View.VISIBLE, trash.getVisibility());
        trash.performClick();
        settle(700);
    }

    @Test
    public void connectShowsTheMenusTheNotificationAndConnected() throws Exception {
        SterMainMenuActivity mm = connect("demo", "true", true);
        assertEquals("Połączony", ShadowToast.getTextOfLatestToast());
        assertEquals("[Temperatury, Tryby, Czasy, Liczniki]", menus(mm).toString());
        assertEquals("Dom - Menu", mm.getActionBar().getTitle());
        ImageView ico = menuRow(mm, "Tryby").findViewById(R.id.thumbnail_view_param);
        assertEquals(0x43A047, ((BitmapDrawable) ico.getDrawable()).getBitmap().getPixel(5, 5) & 0xFFFFFF);
        // 531 is posted once connected and is flagged ongoing.
        Notification n = notification(531);
        assertNotNull(n);
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }

    @Test
    public void connectFailsOnABrokenDefinitionOrWhereNothingListens() throws Exception {
        // No slave listens, so the attempt fails, the toast shows and the main menu finishes.
        SterMainMenuActivity mm = connect("demo", "false", false);
        await(() -> "Niestety nie udało się połączyć. Sprawdź ustawienia sterownika i połączenie sieciowe".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(mm.isFinishing());

        SterMainMenuActivity.t = null;
        // Same intent, but with "1 s" as tm, which ends in the data error toast.
        SterMainMenuActivity badTm = Robolectric.buildActivity(SterMainMenuActivity.class, new Intent(connectIntent).putExtra("tm", "1 s")).setup().get();
        await(() -> "Błąd danych!".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(badTm.isFinishing());

        // Mode 0 is MODE_PRIVATE. The definition has a value parameter with param_max but no min,
        // which the error toast names.
        java.io.FileOutputStream f = launcher.openFileOutput("zly.xml", 0);
        f.write(("<sterownik><ster_nazwa>zly</ster_nazwa><ster_format>U2</ster_format><menu><menu_nazwa>M</menu_nazwa>"
                + "<parametry><param_typ>val</param_typ><param_nazwa>P</param_nazwa><param_adres>4000</param_adres>"
                + "<param_edycja>true</param_edycja><param_format>X</param_format><param_max>9</param_max></parametry>"
                + "</menu></sterownik>").getBytes());
        f.close();
        // Cleared so the later assertNull shows that the broken definition started no thread.
        SterMainMenuActivity.t = null;
        // connectIntent carries no typ, so overwriting Dom with typ zly is what makes the next
        // main menu load zly.xml.
        new XmlHandler().set_saved_ster(launcher, "Dom", "127.0.0.1", "1", "1000", "zly", "1", "Dom", "false");
        SterMainMenuActivity bad = Robolectric.buildActivity(SterMainMenuActivity.class, connectIntent).setup().get();
        assertEquals("Błąd xml! Brak min parametru typu wartość.", ShadowToast.getTextOfLatestToast());
        assertNull(SterMainMenuActivity.t);
        // Parsing fails before the menu list gets an adapter.
        assertNull(((ListView) bad.findViewById(R.id.listView1)).getAdapter());
    }

    @Test
    public void connectTriesAgainWhileTheControllerIsBrieflyUnreachable() throws Exception {
        connect("demo", "true", false);
        // The retry toast appears first. The slave then opens on the port connect used, nextPort -
        // 1, and the connection completes.
        await(() -> "Łączenie...".equals(ShadowToast.getTextOfLatestToast()));
        slave = new ControllerSlave(nextPort - 1, 1, PRESETS);
        await(() -> SterMainMenuActivity.t.connected == 1);
    }

    @Test
    public void hiddenMenuStaysHiddenAfterReconnectAndComesBackWithDefault() throws Exception {
        SterMainMenuActivity mm = connect("demo", "true", true);
        View r = menuRow(mm, "Czasy");
        longPressAndTrash(r.findViewById(R.id.message_view_param), r.findViewById(R.id.trash_thumb_param));
        assertEquals("[Temperatury, Tryby, Liczniki]", menus(mm).toString());
        assertTrue(new String(java.nio.file.Files.readAllBytes(new java.io.File(mm.getFilesDir(), "_disabled.xml").toPath()), "UTF-8")
                .contains("<menu_nazwa>Czasy</menu_nazwa>"));
        // Hiding Czasy wrote it to _disabled.xml, so it stays hidden when the main menu is built
        // again from the same intent.
        mm.onBackPressed();
        settle(500);
        SterMainMenuActivity again = Robolectric.buildActivity(SterMainMenuActivity.class, connectIntent).setup().get();
        await(() -> SterMainMenuActivity.t.connected == 1);
        assertEquals("[Temperatury, Tryby, Liczniki]", menus(again).toString());
        // The default item brings hidden menus back in their place, with Czasy again between Tryby
        // and Liczniki.
        again.onOptionsItemSelected(new RoboMenuItem(R.id.action_default));
        settle(100);
        assertEquals("[Temperatury, Tryby, Czasy, Liczniki]", menus(again).toString());
    }

    @Test
    public void everyParameterKindShowsTheControllersValuesLive() throws Exception {
        SterMainMenuActivity mm = connect("demo", "true", true);
        SterParamActivity pa = open(mm, "Temperatury");
        assertEquals("Dom - Temperatury", pa.getActionBar().getTitle());
        expect(pa, "Temp. zadana", "23.5|°C");
        expect(pa, "Temp. zewnętrzna", "-2.5|°C");
        expect(pa, "Histereza", "3|°C");
        slave.set("4000=240");
        expect(pa, "Temp. zadana", "24.0|°C");
        pa.onBackPressed();

        // Opening Tryby writes 4020=1 and 4021=5, as asserted below, so earlier writes are cleared
        // first.
        ControllerSlave.writes.clear();
        pa = open(mm, "Tryby");
        expect(pa, "Tryb pracy", "Dzień");
        expect(pa, "Pompa", "Zał.");
        assertEquals(0x4FC3F7, icon(pa, "Sezon", R.id.spinner_ico));
        assertEquals(0x283593, icon(pa, "Stan", R.id.row_param_ico_dis));
        assertTrue(ControllerSlave.writes.toString(), ControllerSlave.writes.contains("4020=1") && ControllerSlave.writes.contains("4021=5"));
        pa.onBackPressed();

        pa = open(mm, "Czasy");
        // A row made of several views shows its texts joined by |, as Start does, while Stop shows
        // a single text.
        expect(pa, "Start", "07|:|05");
        expect(pa, "Stop", "22:45");
        expect(pa, "Czas dzienny", "10|:|30");
        expect(pa, "Czas nocny", "22:00");
        expect(pa, "Przedział 1", "08|:|21|-|18|:|48");
        expect(pa, "Przedział 2", "01:00 -- 02:00");
        expect(pa, "Program 1", "06|:|30|-|21|:|15");
        pa.onBackPressed();

        pa = open(mm, "Liczniki");
        expect(pa, "Energia", "12.5|kWh");
        expect(pa, "Przepływ", "12345.67|m3");
    }

    @Test
    public void mzFormatShowsSignMagnitudeAndOutOfRangeAsQuestionMark() throws Exception {
        // Uses the kociol definitions. Moc's preset 0x8005 shows as -5, so the top bit gives the
        // sign and the rest the magnitude.
        SterMainMenuActivity mm = connect("kociol", "false", true);
        SterParamActivity pa = open(mm, "Kocioł");
        expect(pa, "Temp. spalin", "-2.5|°C");
        expect(pa, "Moc", "-5|%");
        slave.set("4101=200");
        // 200 is out of the parameter's range and shows as ?.
        expect(pa, "Moc", "?|%");
        type(pa, "Moc", R.id.row_param_val, "-7");
        confirm();
        // -7 is written as 0x8000 | 7, the same sign-magnitude form.
        await(() -> ControllerSlave.writes.contains("4101=" + (0x8000 | 7)));
    }

    @Test
    public void confirmedChangesAreWrittenToTheController() throws Exception {
        SterMainMenuActivity mm = connect("demo", "true", true);
        SterParamActivity pa = open(mm, "Temperatury");
        type(pa, "Temp. zadana", R.id.row_param_val, "24.5");
        confirm();
        // 24.5 is written as 245, the same one-decimal scaling as the preset 235 showing 23.5.
        await(() -> ControllerSlave.writes.contains("4000=245"));
        pa.onBackPressed();

        pa = open(mm, "Tryby");
        expect(pa, "Tryb pracy", "Dzień");
        ((Spinner) row(pa, "Tryb pracy").findViewById(R.id.row_param_list_spinner)).setSelection(3);
        settle(50);
        // A spinner change asks for confirmation just like a typed entry.
        confirm();
        ((Spinner) row(pa, "Sezon").findViewById(R.id.row_param_ico_spinner)).setSelection(1);
        settle(50);
        confirm();
        // Choice 3 of Tryb pracy writes 30 to 4010, and choice 1 of Sezon writes 1 to 4013.
        await(() -> ControllerSlave.writes.contains("4010=30") && ControllerSlave.writes.contains("4013=1"));
        pa.onBackPressed();

        pa = open(mm, "Czasy");
        expect(pa, "Przedział 1", "08|:|21|-|18|:|48");
        type(pa, "Start", R.id.row_param_time_h, "8");
        confirm();
        type(pa, "Czas dzienny", R.id.row_param_time_m, "45");
        confirm();
        type(pa, "Przedział 1", R.id.row_param_prg_p21, "19");
        confirm();
        type(pa, "Program 1", R.id.row_param_prg_p12, "40");
        confirm();
        // A shared time register holds hour*256+minute and keeps the half that was not edited.
        // Czas dzienny 10:30 with minute 45 gives 10*256+45, and Przedział 1's end 18:48 with hour
        // 19 gives 19*256+48. Start and Program 1 use one register per field instead.
        await(() -> ControllerSlave.writes.containsAll(java.util.Arrays.asList(
                "4030=8", "4034=" + (10 * 256 + 45), "4037=" + (19 * 256 + 48), "4041=40")));
    }

    @Test
    public void rejectedEntriesShowTheirToastAndWriteNothing() throws Exception {
        SterMainMenuActivity mm = connect("demo", "true", true);
        SterParamActivity pa = open(mm, "Temperatury");
        String[][] val = {{"Temp. zadana", "99.0", "Wartość spoza zakresu!"}, {"Temp. zadana", "4.9", "Wartość spoza zakresu!"},
                {"Temp. zadana", "abc", "Nieprawidłowy format wprowadzanej wartości!"}, {"Histereza", "2.5", "Wpisano złą wartość!"}};
        for (String[] c : val) {
            type(pa, c[0], R.id.row_param_val, c[1]);
            // The input is the assertion message, so a failure names its case.
            assertEquals(c[1], c[2], ShadowToast.getTextOfLatestToast());
        }
        // A keyboard action other than done comes with no key event, and confirms nothing.
        EditText next = row(pa, "Histereza").findViewById(R.id.row_param_val);
        next.setText("4");
        next.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        pa.onBackPressed();
        pa = open(mm, "Czasy");
        Object[][] time = {{"Start", R.id.row_param_time_h, "24"}, {"Start", R.id.row_param_time_m, "60"},
                {"Czas dzienny", R.id.row_param_time_h, "25"}, {"Przedział 1", R.id.row_param_prg_p12, "60"},
                {"Program 1", R.id.row_param_prg_p11, "24"}, {"Program 1", R.id.row_param_prg_p22, "-1"}};
        for (Object[] c : time) {
            // Reset so a toast left from the previous case cannot satisfy the assertion.
            ShadowToast.reset();
            type(pa, (String) c[0], (Integer) c[1], (String) c[2]);
            assertEquals(c[0] + " " + c[2], "Wartość spoza zakresu!", ShadowToast.getTextOfLatestToast());
        }
        type(pa, "Start", R.id.row_param_time_h, "x");
        assertEquals("Wpisano złą wartość!", ShadowToast.getTextOfLatestToast());
        // Waits 1.5 s for any write to reach the ControllerSlave before asserting that none did.
        settle(1500);
        assertTrue(ControllerSlave.writes.toString(), ControllerSlave.writes.isEmpty());
    }

    @Test
    public void hiddenParameterGoesAndComesBackWithDefault() throws Exception {
        SterMainMenuActivity mm = connect("demo", "true", true);
        SterParamActivity pa = open(mm, "Temperatury");
        View r = row(pa, "Histereza");
        // The name label takes the long press, and row_param_val_remove is the trash.
        longPressAndTrash(r.findViewById(R.id.row_param_val_name), r.findViewById(R.id.row_param_val_remove));
        assertNull(row(pa, "Histereza"));
        assertNotNull(row(pa, "Temp. zadana"));
        assertTrue(new String(java.nio.file.Files.readAllBytes(new java.io.File(pa.getFilesDir(), "_disabled.xml").toPath()), "UTF-8")
                .contains("<param_nazwa>Histereza</param_nazwa>"));
        // Default brings Histereza back, and the polls fill its value again.
        pa.onOptionsItemSelected(new RoboMenuItem(R.id.action_default));
        expect(pa, "Histereza", "3|°C");
    }

    @Test
    public void faultCodeRaisesOneAlarmWithVibrationAndSound() throws Exception {
        connect("demo", "true", true);
        // Setting 4011 to 7 raises notification 532 naming 7.
        slave.set("4011=7");
        await(() -> notification(532) != null);
        Notification n = notification(532);
        assertEquals("Awaria sterownika: 7", shadowOf(n).getContentText().toString());
        assertNotNull(n.sound);
        android.os.Vibrator v = (android.os.Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        await(() -> shadowOf(v).isVibrating());
        assertEquals(1000, shadowOf(v).getMilliseconds());
        ((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(532);
        // After the cancel, 1.5 s more of polls with 4011 still at 7 post nothing new, so the same
        // fault raises one alarm.
        settle(1500);
        assertNull(notification(532));
    }

    @Test
    public void backReleasesTheMenusRegistersAndThenClosesTheConnection() throws Exception {
        SterMainMenuActivity mm = connect("demo", "false", true);
        Comm_thread t = SterMainMenuActivity.t;
        // registers is private, so reflection reads which addresses the thread polls.
        java.lang.reflect.Field f = Comm_thread.class.getDeclaredField("registers");
        f.setAccessible(true);
        SterParamActivity pa = open(mm, "Czasy");
        assertTrue(f.get(t).toString().contains("4036"));
        pa.onBackPressed();
        // After leaving Czasy, only 4011 is still polled.
        assertEquals("[4011]", f.get(t).toString());
        mm.onBackPressed();
        await(() -> !t.isAlive());
        assertEquals(Notif_srv.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        // The service was stopped, yet 531 stays until the service is destroyed.
        assertNotNull(notification(531));
        service.destroy();
        assertNull(notification(531));
    }

    @Test
    @Config(qualifiers = "w360dp-h240dp")
    public void rowScrolledIntoViewAfterItsValueArrivedShowsTheValue() throws Exception {
        SterParamActivity pa = open(connect("demo", "true", true), "Czasy");
        ListView lv = pa.findViewById(R.id.listParam);
        // At 240dp high, Przedział 1 starts below the laid-out rows, so row returns null for it.
        assertNull(row(pa, "Przedział 1"));
        expect(pa, "Start", "07|:|05");
        settle(1000);
        // Just enough to bring the next row in while the top one stays: a row made anew.
        lv.scrollListBy(lv.getChildAt(lv.getChildCount() - 1).getBottom() - lv.getHeight() + lv.getDividerHeight() + 1);
        settle(100);
        // Start is still child 0, so the scroll only added rows at the bottom.
        assertEquals("Start", shown(lv.getChildAt(0)).substring(0, 5));
        expect(pa, "Przedział 1", "08|:|21|-|18|:|48");
    }

    @Test
    public void defaultOnTheParameterScreenKeepsItsMenuWhenAHiddenMenuComesBack() throws Exception {
        // Temperatury is hidden before connecting, so the main menu lacks it.
        new XmlHandler().write_disabled_menu(RuntimeEnvironment.getApplication(), "demo", "Temperatury");
        SterMainMenuActivity mm = connect("demo", "true", true);
        assertEquals("[Tryby, Czasy, Liczniki]", menus(mm).toString());
        SterParamActivity pa = open(mm, "Tryby");
        pa.onOptionsItemSelected(new RoboMenuItem(R.id.action_default));
        settle(1500);
        // Default on the Tryby screen brings back only that screen's parameters, never
        // Temperatury's rows.
        assertNull(row(pa, "Temp. zadana"));
        expect(pa, "Tryb pracy", "Dzień");
    }

    @Test
    @Config(qualifiers = "w360dp-h200dp")
    public void unknownListValueMarksItsOwnRowWhenTheListIsScrolled() throws Exception {
        SterParamActivity pa = open(connect("demo", "true", true), "Tryby");
        ListView lv = pa.findViewById(R.id.listParam);
        // At 200dp high, selecting position 1 scrolls the list, so child indexes no longer equal
        // list positions.
        lv.setSelection(1);
        settle(100);
        assertEquals(1, lv.getFirstVisiblePosition());
        expect(pa, "Pompa", "Zał.");
        slave.set("4012=7");
        // 7 is not one of Pompa's list values, so the row shows ?.
        expect(pa, "Pompa", "?");
    }
}
