/*
 * Tests for XmlHandler's definition checks and for hiding menus and parameters per controller.
 * Helpers write files into the app's files directory. check wraps a head and body in a sterownik
 * root named t and returns check_valid_params of read_param, and checkParam places one parameter
 * in menu M under format U2. The second test hides items in the served demo.xml, reads through
 * read_menu and read_param, then restores them with del_disabled_menu.
 */
package com.mivivio.mivivio_mobile;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the connected jobs rest on: definition checks and hidden menus and parameters. */
@RunWith(RobolectricTestRunner.class)
public class XmlHandlerTest {
    /**
     * Files written through this context land in ctx.getFilesDir(), where read_param reads them
     * and where _disabled.xml is read directly.
     */
    final Context ctx = RuntimeEnvironment.getApplication();
    final XmlHandler xh = new XmlHandler();

    void file(String name, String content) throws Exception {
        FileOutputStream f = ctx.openFileOutput(name, 0);
        // UTF-8 is set explicitly so Polish letters in names keep the same bytes whatever the
        // default charset.
        f.write(content.getBytes("UTF-8"));
        f.close();
    }

    int check(String head, String body) throws Exception {
        // Each call overwrites t.xml, so only the latest definition is checked.
        file("t.xml", "<sterownik><ster_nazwa>t</ster_nazwa>" + head + body + "</sterownik>");
        return xh.check_valid_params(xh.read_param(ctx, "t"));
    }

    /**
     * Format U2 and the names M and P are fixed, so the codes 2 to 10 from earlier stages don't
     * fire and the result comes from the parameter fields. For example, an empty parameter gives
     * 11.
     */
    int checkParam(String param) throws Exception {
        return check("<ster_format>U2</ster_format>", "<menu><menu_nazwa>M</menu_nazwa><parametry><param_nazwa>P</param_nazwa>"
                + param + "</parametry></menu>");
    }

    @Test
    public void checkValidParamsGivesTheCodeOfTheFirstBrokenPartOfEachKind() throws Exception {
        file("empty.xml", "<x/>");
        // A file without a sterownik root and its fields gives 1.
        assertEquals(1, xh.check_valid_params(xh.read_param(ctx, "empty")));
        // This time_short parameter is valid and serves as the baseline: with format MZ the whole
        // file checks 0.
        String menu = "<menu><menu_nazwa>M</menu_nazwa><parametry><param_typ>time_short</param_typ><param_nazwa>P</param_nazwa>"
                + "<param_edycja>true</param_edycja><param_adres>4000</param_adres></parametry></menu>";
        assertEquals(0, check("<ster_format>MZ</ster_format>", menu));
        // Without ster_format the code is 2.
        assertEquals(2, check("", menu));
        // S16 gives 4, while MZ and U2 pass this stage.
        assertEquals(4, check("<ster_format>S16</ster_format>", menu));
        // A U2 file with no menu gives 5.
        assertEquals(5, check("<ster_format>U2</ster_format>", ""));
        // A menu without menu_nazwa gives 6, even though it has parameters.
        assertEquals(6, check("<ster_format>U2</ster_format>", "<menu><parametry><param_typ>val</param_typ></parametry></menu>"));
        // A named menu without parametry gives 10.
        assertEquals(10, check("<ster_format>U2</ster_format>", "<menu><menu_nazwa>M</menu_nazwa></menu>"));
        // Each row holds the expected code, then the parameter fields. The fields double as the
        // failure message, so a failing row names itself.
        String[][] params = {
                {"11", ""},
                {"17", "<param_typ>val</param_typ><param_adres>4000</param_adres><param_edycja>true</param_edycja><param_format>X</param_format><param_max>9</param_max>"},
                {"31", "<param_typ>list</param_typ><param_adres>4000</param_adres><param_edycja>true</param_edycja><param_text>A</param_text>"},
                {"38", "<param_typ>list_ico</param_typ><param_adres>4000</param_adres><param_edycja>true</param_edycja><param_text>A</param_text><param_val>1</param_val>"},
                {"40", "<param_typ>prg</param_typ><param_adres_godz2>4001</param_adres_godz2><param_adres_min1>4002</param_adres_min1><param_adres_min2>4003</param_adres_min2>"},
                {"52", "<param_typ>time</param_typ><param_edycja>true</param_edycja><param_adres_godz>4000</param_adres_godz>"},
                {"57", "<param_typ>gauge</param_typ>"},
                {"62", "<param_typ>big_val</param_typ><param_min>0</param_min><param_max>9</param_max><param_adres_1>4000</param_adres_1>"},
                {"71", "<param_typ>time_short</param_typ><param_edycja>true</param_edycja>"},
                {"81", "<param_typ>time_short_prg</param_typ><param_adres_godz1>4000</param_adres_godz1><param_adres_godz2>4001</param_adres_godz2>"}};
        for (String[] p : params) assertEquals(p[1], Integer.parseInt(p[0]), checkParam(p[1]));
        // The served demo and kociol definitions must check 0, which keeps these rules and the
        // served files in step.
        for (String served : new String[] {"demo", "kociol"}) {
            file(served + ".xml", new String(Files.readAllBytes(new File("stubs/XML4MobileApk/" + served + ".xml").toPath()), "UTF-8"));
            assertEquals(served, 0, xh.check_valid_params(xh.read_param(ctx, served)));
        }
    }

    /**
     * Joins parameter names with a trailing comma, e.g. "A,B,".
     */
    static String names(XmlDataMenu m) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < m.get_param_count(); i++) sb.append(m.getParam(i).getNazwa()).append(',');
        return sb.toString();
    }

    /**
     * Only the first XmlData of the list is read.
     */
    static String menus(List<XmlData> d) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < d.get(0).get_menu_count(); i++) sb.append(d.get(0).getMenu(i).getNazwa()).append(',');
        return sb.toString();
    }

    @Test
    public void hiddenMenusAndParametersAreFilteredPerControllerAndRestoredTogether() throws Exception {
        file("demo.xml", new String(Files.readAllBytes(new File("stubs/XML4MobileApk/demo.xml").toPath()), "UTF-8"));
        // Saving controller Dom with type demo lets read_menu(ctx, "Dom") resolve demo's hidden
        // entries.
        xh.set_saved_ster(ctx, "Dom", "127.0.0.1", "502", "1000", "demo", "1", null, "false");
        xh.write_disabled_param(ctx, "demo", "Temperatury", "Histereza");
        xh.write_disabled_param(ctx, "demo", "Czasy", "Stop");
        xh.write_disabled_menu(ctx, "demo", "Czasy");
        // Tryby is hidden only for kociol, so it must still show for demo.
        xh.write_disabled_menu(ctx, "kociol", "Tryby");

        // read_menu drops the hidden menu Czasy but keeps Tryby.
        assertEquals("Temperatury,Tryby,Liczniki,", menus(xh.read_menu(ctx, "Dom")));
        // read_menu still lists Histereza, so hidden parameters are not filtered there.
        assertEquals("Temp. zadana,Temp. zewnętrzna,Histereza,", names(xh.read_menu(ctx, "Dom").get(0).getMenu(0)));
        List<XmlData> param = xh.read_param(ctx, "demo");
        assertEquals("Temperatury,Tryby,Liczniki,", menus(param));
        // read_param drops Histereza, so parameters are filtered there.
        assertEquals("Temp. zadana,Temp. zewnętrzna,", names(param.get(0).getMenu(0)));
        String disabled = new String(Files.readAllBytes(new File(ctx.getFilesDir(), "_disabled.xml").toPath()), "UTF-8");
        // Stop was hidden in Czasy, which is itself hidden, and _disabled.xml holds no entry for
        // it.
        assertEquals(-1, disabled.indexOf("<param_nazwa>Stop</param_nazwa>"));

        // Restoring demo brings back both Czasy and the three parameters of its first menu, and
        // kociol's entry stays in _disabled.xml.
        xh.del_disabled_menu(ctx, "demo");
        assertEquals("Temperatury,Tryby,Czasy,Liczniki,", menus(xh.read_param(ctx, "demo")));
        assertEquals(3, xh.read_param(ctx, "demo").get(0).getMenu(0).get_param_count());
        disabled = new String(Files.readAllBytes(new File(ctx.getFilesDir(), "_disabled.xml").toPath()), "UTF-8");
        assertEquals(true, disabled.contains("<ster_nazwa>kociol</ster_nazwa>"));
    }
}
