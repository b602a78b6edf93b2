/*
 * Sets up a ServiceLink before the screen, so the service exists when the screen starts sending to
 * it, then lets one second pass so the start-up intents and replies settle. It then reads the
 * current song, every playlist row and the text of the three toggles straight from the views.
 * Last, it draws the decor view into a bitmap and writes it as a PNG.
 */
package com.lanrezo.mymusicplayer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start (README): Robolectric hosts the app from its manifest, as a phone would, and every
 * service intent of the screen goes to MusicService. It prints what the screen shows and saves a
 * picture of it as target/screen.png. Left out of the plain test run; run it with
 * mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        ServiceLink link = new ServiceLink();
        PlayListActivity screen = Robolectric.buildActivity(PlayListActivity.class).setup().get();
        // Hands on the screen's queued intents, such as RELOADPLAYLIST, plus any polling within
        // that second.
        link.run(1000);

        System.out.println("Current song: " + ((TextView) screen.findViewById(R.id.currentSong)).getText()
                + " " + ((TextView) screen.findViewById(R.id.textDuration)).getText());
        ListView list = screen.findViewById(R.id.playList);
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are built through the adapter rather than taken from visible children, so rows
            // outside the screen are printed too.
            View row = list.getAdapter().getView(i, null, list);
            System.out.println((i + 1) + ". " + ((TextView) row.findViewById(R.id.tvText)).getText()
                    + " " + ((TextView) row.findViewById(R.id.tvDuration)).getText());
        }
        for (int id : new int[] { R.id.buttonPlay, R.id.toggleButtonRandom, R.id.toggleButtonInCar })
            System.out.println(((ToggleButton) screen.findViewById(id)).getText());

        View window = screen.getWindow().getDecorView();
        // Native graphics mode gives the window a real size and real pixels to draw; the target
        // folder must already exist for the output stream to open.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screen.png");
    }
}
