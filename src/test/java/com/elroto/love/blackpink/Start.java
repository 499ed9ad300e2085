/*
 * At mdpi one dp is one pixel, so the qualifiers fix the window the decor view is laid out in, and
 * native graphics mode makes draw() render real pixels into the bitmap. The PNG and the printed
 * texts both come from that same laid-out view tree, so they show the same state.
 */
package com.elroto.love.blackpink;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app under Robolectric, which stands in for the device: launches the launcher
 * activity, lays out its screen, writes a PNG of it and prints the toolbar title and the rows.
 * Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Audio514682 activity = new Host().<Audio514682>launch(null).get();

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; if the view had not been laid out,
        // width or height would be 0 and createBitmap would throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and the target folder must
        // already exist or FileOutputStream throws FileNotFoundException.
        File png = new File("target/audio_screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("Title: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // getChildCount counts only the rows currently attached to the list, not every item in the
        // adapter, so rows scrolled out of the screen are not printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("Row " + (i + 1) + ": " + ((TextView) row.findViewById(R.id.title)).getText()
                    + " - " + ((TextView) row.findViewById(R.id.description)).getText());
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }
}
