/*
 * Each test starts with three rows lasting 3, 2 and 4 seconds, opens the playlist screen and
 * drives it with taps and broadcasts. After every action link.deliver hands the screen's intents
 * to the one MusicService and runs its replies, so assertions can read both service fields and
 * views. Time moves only through link.run, which lets track completions and position polling
 * happen in 100 ms steps.
 */
package com.lanrezo.mymusicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The playlist screen and the player service, joined as the app runs them. */
@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    ServiceLink link = new ServiceLink();
    SharedPreferences prefs;
    ActivityController<PlayListActivity> controller;
    PlayListActivity screen;

    @Before
    public void startWithThreeTracks() throws Exception {
        // Rows go in as one, two, three, which these tests take as indexes 0, 1 and 2.
        link.addRow(ServiceLink.track(tmp.getRoot(), "one.mp3", 3000), "0:03");
        link.addRow(ServiceLink.track(tmp.getRoot(), "two.flac", 2000), "0:02");
        link.addRow(ServiceLink.track(tmp.getRoot(), "three.mp3", 4000), "0:04");
        prefs = link.app.getSharedPreferences(link.app.getPackageName(), Context.MODE_PRIVATE);
        controller = Robolectric.buildActivity(PlayListActivity.class).setup();
        screen = controller.get();
        // Hands on the screen's start-up intents before any test acts.
        link.deliver();
    }

    private void tapRow(int position) {
        shadowOf((ListView) screen.findViewById(R.id.playList)).performItemClick(position);
        link.deliver();
    }

    /**
     * Every helper tap is followed by deliver, so the service has acted and its broadcast has
     * reached the screen before anything is asserted.
     */
    private void tap(int id) {
        screen.findViewById(id).performClick();
        link.deliver();
    }

    private String song() {
        return ((TextView) screen.findViewById(R.id.currentSong)).getText().toString();
    }

    private boolean playChecked() {
        return ((ToggleButton) screen.findViewById(R.id.buttonPlay)).isChecked();
    }

    @Test
    public void tapOnRowPlaysItAndScreenShowsIt() {
        // Row 1 is two.flac: the name shows without extension, the duration is the stored text,
        // the seek bar max is the player's 2000 ms, the row turns green, and play has saved its
        // preferences.
        tapRow(1);

        assertTrue(link.service.player.isPlaying());
        assertEquals("two", song());
        assertEquals("0:02", ((TextView) screen.findViewById(R.id.textDuration)).getText().toString());
        assertEquals(2000, ((SeekBar) screen.findViewById(R.id.seekBarSongDuration)).getMax());
        ListView list = screen.findViewById(R.id.playList);
        TextView row = PlayListActivityTest.rowText(list, 1, R.id.tvText);
        assertEquals(Color.GREEN, row.getCurrentTextColor());
        assertTrue(playChecked());
        assertEquals(1, prefs.getInt("SAVED_CURRENT_SONG_ID", -1));
        assertEquals("two", prefs.getString("SAVED_CURRENT_SONG_NAME", ""));
        assertEquals("0:02", prefs.getString("SAVED_CURRENT_SONG_DURATION", ""));
    }

    @Test
    public void playButtonStartsSavedTrackThenPausesAndResumes() {
        // Index 2 is saved while no player exists yet, so the first toggle starts "three" rather
        // than row 0.
        prefs.edit().putInt("SAVED_CURRENT_SONG_ID", 2).commit();
        tap(R.id.buttonPlay);
        assertEquals("three", song());
        assertTrue(link.service.player.isPlaying());

        tap(R.id.buttonPlay);
        // The extra time lets the screen's polling report the paused state, which the play button
        // follows.
        link.run(600);
        assertFalse(link.service.player.isPlaying());
        assertFalse(playChecked());

        tap(R.id.buttonPlay);
        link.run(600);
        assertTrue(link.service.player.isPlaying());
        assertTrue(playChecked());
    }

    @Test
    public void nextAndPreviousWrapAround() {
        // From row 2, next wraps to 0 by (2 + 1) % 3, previous from 0 wraps to 2, and then 2 goes
        // to 1.
        tapRow(2);
        tap(R.id.buttonNext);
        assertEquals("one", song());
        tap(R.id.buttonPrev);
        assertEquals("three", song());
        tap(R.id.buttonPrev);
        assertEquals("two", song());
    }

    @Test
    public void endedTrackGoesOnToTheNext() {
        tapRow(0);
        // Track one lasts 3000 ms, so by 3500 ms its completion has skipped to row 1.
        link.run(3500);
        assertEquals("two", song());
        assertTrue(link.service.player.isPlaying());
    }

    @Test
    public void clearedListFilledAgainPlaysFromItsOwnRows() throws Exception {
        tapRow(2);
        screen.findViewById(R.id.buttonRemFiles).performLongClick();
        link.deliver();
        link.addRow(ServiceLink.track(tmp.getRoot(), "four.mp3", 1000), "0:01");
        tap(R.id.buttonAddFolder);
        // Answering the browser's request with RESULT_OK is what makes the screen send
        // RELOADPLAYLIST.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, null);
        link.deliver();

        tap(R.id.buttonPrev);
        assertEquals("four", song());
    }

    @Test
    public void shuffleIsSavedAndPicksAtRandom() {
        tap(R.id.toggleButtonRandom);
        assertTrue(prefs.getBoolean("saved_shaffle", false));

        tapRow(0);
        List<String> played = new ArrayList<String>();
        List<String> inOrder = new ArrayList<String>();
        String[] names = { "one", "two", "three" };
        // Thirty shuffled picks are compared with the in-order run two, three, one and so on; all
        // thirty matching by chance has odds of (1/3)^30.
        for (int i = 1; i <= 30; i++) {
            tap(R.id.buttonNext);
            played.add(song());
            inOrder.add(names[i % 3]);
        }
        assertNotEquals(inOrder, played);
    }

    @Test
    public void inCarPowerStartsAndStopsPlayback() {
        // The tap only stores the flag; the power broadcasts then reach the receiver that the
        // service registered in onCreate.
        tap(R.id.toggleButtonInCar);
        assertTrue(prefs.getBoolean("saved_incar", false));

        link.app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        link.deliver();
        assertTrue(link.service.player.isPlaying());
        // No index is saved, so togglePlayback starts row 0.
        assertEquals("one", song());

        link.app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        link.deliver();
        assertFalse(link.service.player.isPlaying());
        assertFalse(((ToggleButton) screen.findViewById(R.id.toggleButtonInCar)).isChecked());
        assertFalse(prefs.getBoolean("saved_incar", true));
    }

    @Test
    public void draggingSeekBarSeeksAndPolledPositionMovesIt() {
        tapRow(2);
        SeekBar bar = screen.findViewById(R.id.seekBarSongDuration);
        long down = SystemClock.uptimeMillis();
        // A tap in the middle of the bar maps to about half of 4000 ms, hence the window from 1000
        // to 3000.
        float middle = bar.getWidth() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, middle, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, middle, bar.getHeight() / 2f, 0));
        int sought = bar.getProgress();
        assertTrue(sought > 1000 && sought < 3000);
        // The bar change goes out as SET_CURRENT_POS, and after delivery the player sits exactly
        // there.
        link.deliver();
        assertEquals(sought, link.service.player.getCurrentPosition());

        // One second of playback and polling must move the bar by at least half a second, but
        // never past the player's real position.
        link.run(1000);
        assertTrue(bar.getProgress() >= sought + 500);
        assertTrue(bar.getProgress() <= link.service.player.getCurrentPosition());
    }

    @Test
    public void comingBackShowsTheCurrentSong() {
        tapRow(0);
        // While stopped, the screen keeps showing "one" even though the service moved on at 3000
        // ms; after restarting and delivering, it shows "two" with the play button checked.
        controller.pause().stop();
        link.run(3500);
        assertEquals("one", song());

        controller.restart().start().resume();
        link.deliver();
        assertEquals("two", song());
        assertTrue(playChecked());
    }
}
