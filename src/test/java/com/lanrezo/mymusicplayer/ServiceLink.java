/*
 * Test helper shared by every suite: it sets up the real service once per instance and pumps
 * intents from the app's started-service queue into onStartCommand. Between intents it idles the
 * main looper, so broadcasts and posted work run. It also makes empty audio files whose length the
 * media shadows report, and writes playlist rows straight into the database, so the screen and the
 * service read the same table.
 */
package com.lanrezo.mymusicplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Joins the app to one MusicService as Android would: each service intent that the app starts goes
 * to the service that the manifest resolves it to, and the service's broadcasts reach the screen.
 */
public class ServiceLink {
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * One service per link, with its onCreate run here, so rows added later are seen only after a
     * RELOADPLAYLIST.
     */
    public final MusicService service = Robolectric.setupService(MusicService.class);

    /**
     * Hands every started intent to the service until none is left.
     * @return the actions handed on, without their "com.lanrezo.mymusicplayer.action." prefix
     */
    public List<String> deliver() {
        List<String> actions = new ArrayList<String>();
        // Idling first lets the screen's posted work start its intents before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            // Resolving through the package manager makes an intent the manifest does not route to
            // MusicService fail the test instead of vanishing.
            if (info == null || !MusicService.class.getName().equals(info.serviceInfo.name))
                throw new IllegalStateException("no service for " + intent);
            // Every started intent must carry an action with the shared prefix.
            actions.add(intent.getAction().substring(MusicService.ACTION.length()));
            service.onStartCommand(intent, 0, 0);
            // After each command, idling lets the service's broadcasts reach the screen, which may
            // start more intents for this loop to pick up.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return actions;
    }

    /** Lets the given time pass in steps of 100 ms, handing on the intents as they come. */
    public List<String> run(long millis) {
        List<String> actions = deliver();
        // Rounds up to whole steps: run(250) idles three steps of 100 ms, 300 ms in all.
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            actions.addAll(deliver());
        }
        return actions;
    }

    /**
     * Makes a music file that the media player and the metadata retriever know to last the given
     * time.
     */
    public static File track(File dir, String name, int millis) throws IOException {
        // The file stays empty; only the registered shadow info gives it a length, so nothing real
        // is decoded.
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        file.createNewFile();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(millis, 0));
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(millis));
        return file;
    }

    /** Puts a row into playListTable, as the file browser does. */
    public void addRow(File file, String duration) {
        ContentValues cv = new ContentValues();
        cv.put(DBHelper.fileName, file.getName());
        cv.put(DBHelper.fullPath, file.getAbsolutePath());
        cv.put(DBHelper.duration, duration);
        cv.put(DBHelper.lastModifyTime, file.lastModified());
        DBHelper dbHelper = new DBHelper(app);
        dbHelper.getWritableDatabase().insert("playListTable", null, cv);
        dbHelper.close();
    }
}
