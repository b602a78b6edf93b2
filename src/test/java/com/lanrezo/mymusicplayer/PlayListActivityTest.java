/*
 * Drives the playlist screen and checks what it shows and which service actions it sends.
 * link.deliver returns the action names, so a test can assert on an exact sequence. Long-press and
 * media-key timing are stepped with the main looper, so the delays here are those of the screen's
 * own posted work.
 */
package com.lanrezo.mymusicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PlayListActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    ServiceLink link = new ServiceLink();

    private PlayListActivity start() {
        return Robolectric.buildActivity(PlayListActivity.class).setup().get();
    }

    /**
     * Builds a fresh row view from the adapter, so rows off screen can be checked too.
     */
    static TextView rowText(ListView list, int position, int id) {
        return (TextView) list.getAdapter().getView(position, null, list).findViewById(id);
    }

    @Test
    public void startShowsRowsSavedSongAndToggles() throws Exception {
        // The shown durations are the stored text passed here: 205000 ms as 3:25 and 3723000 ms as
        // 1:02:03.
        link.addRow(ServiceLink.track(tmp.getRoot(), "alpha.mp3", 205000), "3:25");
        link.addRow(ServiceLink.track(tmp.getRoot(), "charlie.flac", 3723000), "1:02:03");
        // Only saved preferences can fill the header and toggles here, since the service has not
        // answered yet.
        link.app.getSharedPreferences(link.app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString("SAVED_CURRENT_SONG_NAME", "charlie").putString("SAVED_CURRENT_SONG_DURATION", "1:02:03")
                .putInt("SAVED_CURRENT_SONG_ID", 1).putBoolean("saved_shaffle", true).putBoolean("saved_incar", true)
                .commit();

        PlayListActivity activity = start();

        ListView list = activity.findViewById(R.id.playList);
        assertEquals(2, list.getCount());
        assertEquals("alpha", rowText(list, 0, R.id.tvText).getText().toString());
        assertEquals("3:25", rowText(list, 0, R.id.tvDuration).getText().toString());
        assertEquals("charlie", rowText(list, 1, R.id.tvText).getText().toString());
        assertEquals("1:02:03", rowText(list, 1, R.id.tvDuration).getText().toString());
        // Rows other than the saved one use this grey; the saved index 1 is green.
        assertEquals(0xffdcdcdc, rowText(list, 0, R.id.tvText).getCurrentTextColor());
        assertEquals(Color.GREEN, rowText(list, 1, R.id.tvText).getCurrentTextColor());
        assertEquals("charlie", ((TextView) activity.findViewById(R.id.currentSong)).getText().toString());
        assertEquals("1:02:03", ((TextView) activity.findViewById(R.id.textDuration)).getText().toString());
        assertTrue(((ToggleButton) activity.findViewById(R.id.toggleButtonRandom)).isChecked());
        assertTrue(((ToggleButton) activity.findViewById(R.id.toggleButtonInCar)).isChecked());
        // The first intent the screen sends on start is RELOADPLAYLIST.
        assertEquals("RELOADPLAYLIST", link.deliver().get(0));
    }

    @Test
    public void clearHintsOnTapAndLongPressEmptiesListAndStopsPlayback() throws Exception {
        link.addRow(ServiceLink.track(tmp.getRoot(), "alpha.mp3", 5000), "0:05");
        PlayListActivity activity = start();
        ListView list = activity.findViewById(R.id.playList);
        shadowOf(list).performItemClick(0);
        link.deliver();
        assertTrue(link.service.player.isPlaying());

        View clear = activity.findViewById(R.id.buttonRemFiles);
        // A short tap only shows a hint toast and keeps the list.
        clear.performClick();
        assertEquals("Hold for clear...", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();

        // Holding for a full second of looper time turns the press into a long click, which clears
        // the table.
        long down = SystemClock.uptimeMillis();
        clear.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 2, 2, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        clear.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 2, 2, 0));

        assertTrue(link.deliver().contains("RELOADPLAYLIST"));
        assertEquals(0, list.getCount());
        // The service then finds no rows, stops, and leaves player null; no toast follows the long
        // press.
        assertNull(link.service.player);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void tapOnCurrentSongScrollsToItsRow() throws Exception {
        // Forty rows are more than fit on screen, so row 20 starts below the visible part.
        for (int i = 0; i < 40; i++)
            link.addRow(ServiceLink.track(tmp.getRoot(), "song" + i + ".mp3", 1000), "0:01");
        link.app.getSharedPreferences(link.app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putInt("SAVED_CURRENT_SONG_ID", 20).commit();
        PlayListActivity activity = start();
        ListView list = activity.findViewById(R.id.playList);
        assertEquals(0, list.getFirstVisiblePosition());

        activity.findViewById(R.id.currentSong).performClick();
        // The scroll runs as posted work, so the looper must run before the first visible row is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertEquals(20, list.getFirstVisiblePosition());
    }

    @Test
    public void mediaKeysToggleSkipAndRewind() {
        PlayListActivity activity = start();
        link.deliver();
        int playPause = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;

        // A single play/pause is held back: nothing is sent at 350 ms and TOGGLE_PLAYBACK arrives
        // by 400 ms, leaving room for a second press.
        assertTrue(activity.onKeyDown(playPause, new KeyEvent(KeyEvent.ACTION_DOWN, playPause)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        assertEquals(Collections.emptyList(), link.deliver());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(Collections.singletonList("TOGGLE_PLAYBACK"), link.deliver());

        activity.onKeyDown(KeyEvent.KEYCODE_HEADSETHOOK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Headset hook and play/pause count as the same key; two presses 300 ms apart send SKIP at
        // once, and no toggle follows.
        activity.onKeyDown(playPause, new KeyEvent(KeyEvent.ACTION_DOWN, playPause));
        assertEquals(Collections.singletonList("SKIP"), link.deliver());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertFalse(link.deliver().contains("TOGGLE_PLAYBACK"));

        // Next and previous are sent at once, in order, without waiting.
        activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_NEXT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
        activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_PREVIOUS, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
        assertEquals(Arrays.asList("SKIP", "REWIND"), link.deliver());
    }

    @Test
    public void screenOffStopsPositionPollingAndScreenOnResumesIt() {
        start();
        // Polling sends GET_CURRENT_POS within 1.5 s, none in 2 s after screen off, and at least
        // three in 2 s after screen on.
        assertTrue(Collections.frequency(link.run(1500), "GET_CURRENT_POS") >= 1);

        link.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertEquals(0, Collections.frequency(link.run(2000), "GET_CURRENT_POS"));

        link.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(Collections.frequency(link.run(2000), "GET_CURRENT_POS") >= 3);
    }
}
