/*
 * Builds the launcher through its whole start-up under Robolectric and prints its title, prompt
 * text, list rows and button labels. It then draws the decor view into a bitmap and saves it as a
 * PNG.
 */
package com.mivivio.mivivio_mobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the app's launcher activity under Robolectric as Android would, prints what
 * the screen shows and writes a PNG of it to target/screens/. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        SterChooseActivity a = Robolectric.setupActivity(SterChooseActivity.class);
        System.out.println("Title: " + a.getActionBar().getTitle());
        System.out.println(((TextView) a.findViewById(R.id.choose_text)).getText());
        ListView lv = a.findViewById(R.id.choose_list);
        for (int i = 0; i < lv.getCount(); i++)
            System.out.println((i == lv.getCheckedItemPosition() ? " (*) " : " ( ) ") + lv.getItemAtPosition(i));
        ViewGroup group = a.findViewById(R.id.layout_ster_choose);
        for (int i = 0; i < group.getChildCount(); i++) {
            TextView label = group.getChildAt(i).findViewById(R.id.message_view);
            // Children without a message_view label are skipped.
            if (label != null) System.out.println("[" + label.getText() + "]");
        }
        View root = a.getWindow().getDecorView();
        // The decor view is already measured and laid out at the 360x640dp qualifier, so its size
        // sets the bitmap's size.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        // The path is relative to the working directory, and mkdirs does nothing when the folder
        // exists.
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/launcher.png")) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/screens/launcher.png");
    }
}
