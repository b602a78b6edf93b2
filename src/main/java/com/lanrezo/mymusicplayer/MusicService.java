/*
 * Keeps the playlist rows in memory with one MediaPlayer for the loaded row, and is driven by
 * action intents handed to onStartCommand. Every action works on the shared fields tracks, player
 * and current. Skip, rewind, toggle and track completion all end in play, which releases any
 * earlier player, prepares and starts the chosen path, saves its index, name and duration to the
 * preferences, and broadcasts the track. Shuffle and in-car are only preference flags, read later
 * by skip and by the power receiver. Rows must be loaded before any index is used, which onCreate
 * and RELOADPLAYLIST do.
 */
package com.lanrezo.mymusicplayer;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import com.lanrezo.mymusicplayer.filemanager.Utils;

import java.util.ArrayList;
import java.util.Random;

/**
 * Plays the rows of playListTable for PlayListActivity. Every control of the screen arrives as an
 * action intent, and the service reports back through the "servicebackbroadcast" broadcast.
 */
public class MusicService extends Service implements MediaPlayer.OnCompletionListener {
    private static final String LOG_TAG = "M2P";
    /**
     * Prefix of every action onStartCommand accepts; a full action is this plus a name such as
     * SKIP, and ServiceLink strips it off again.
     */
    static final String ACTION = "com.lanrezo.mymusicplayer.action.";
    static final String BACK_BROADCAST = "com.lanrezo.mymusicplayer.servicebackbroadcast";

    // строки плейлиста в порядке запроса экрана: имя без расширения, путь, длительность
    final ArrayList<String[]> tracks = new ArrayList<String[]>();
    /**
     * Null when nothing is loaded, after stop, or when a file could not be prepared, so every
     * branch that touches it checks for null first.
     */
    MediaPlayer player;
    // позиция загруженного трека, -1 если ничего не загружено
    int current = -1;
    /**
     * Set in onCreate before the power receiver is registered, because that receiver reads it.
     */
    SharedPreferences sPref;
    /**
     * Shuffle picks uniformly among all rows, so the same track, even the one just played, can
     * come again.
     */
    final Random random = new Random();

    /**
     * In-car mode: external power starts playback, and its loss pauses it and ends the mode.
     */
    final BroadcastReceiver powerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver stays registered for the whole life of the service, so this flag alone
            // turns the mode on and off.
            if (!sPref.getBoolean("saved_incar", false))
                return;
            if (Intent.ACTION_POWER_CONNECTED.equals(intent.getAction())) {
                // Starts or resumes only when not already playing, so a repeated connect event
                // never pauses.
                if (player == null || !player.isPlaying())
                    togglePlayback();
            } else {
                if (player != null && player.isPlaying())
                    player.pause();
                // One disconnect ends the mode; PARAM_IN_CAR_OFF tells the screen to uncheck its
                // in-car toggle.
                sPref.edit().putBoolean("saved_incar", false).commit();
                sendBroadcast(new Intent(BACK_BROADCAST).putExtra("PARAM_IN_CAR_OFF", true));
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before registerReceiver, because onReceive reads sPref.
        sPref = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        loadPlaylist();
        IntentFilter powerFilter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
        powerFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        registerReceiver(powerReceiver, powerFilter);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate; stop then releases any player.
        unregisterReceiver(powerReceiver);
        stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started with intents and offers no binding.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart can deliver a null intent; it becomes the empty action, which matches
        // no branch.
        String action = intent == null || intent.getAction() == null ? "" : intent.getAction();
        if (action.equals(ACTION + "RELOADPLAYLIST")) {
            loadPlaylist();
            // An emptied list also drops the player and the position. For example, after playing
            // row 2, clearing and loading one new row, REWIND sees -1 and plays row 0 instead of a
            // stale index.
            if (tracks.isEmpty()) {
                stop();
                current = -1;
            }
        } else if (action.equals(ACTION + "SET_CURRENT_TRACK")) {
            // The index must name an existing row, or tracks.get throws.
            play(intent.getIntExtra("com.lanrezo.mymusicplayer.CURRENT_TRACK", 0));
        } else if (action.equals(ACTION + "TOGGLE_PLAYBACK")) {
            togglePlayback();
        } else if (action.equals(ACTION + "SKIP")) {
            skip();
        } else if (action.equals(ACTION + "REWIND")) {
            // Wraps backwards: with three rows, current 2 goes to 1, and current 0 or -1 goes to
            // the last row, 2.
            if (!tracks.isEmpty())
                play(current <= 0 ? tracks.size() - 1 : current - 1);
        } else if (action.equals(ACTION + "SET_SHUFFLE")) {
            // Only the flag is stored here; the next skip reads it. commit writes at once, so the
            // preference is readable right after.
            sPref.edit().putBoolean("saved_shaffle",
                    intent.getBooleanExtra("com.lanrezo.mymusicplayer.SHUFFLE", false)).commit();
        } else if (action.equals(ACTION + "SET_IN_CAR")) {
            sPref.edit().putBoolean("saved_incar", intent.getBooleanExtra("in_car", false)).commit();
        } else if (action.equals(ACTION + "SET_CURRENT_POS")) {
            if (player != null)
                player.seekTo(intent.getIntExtra("PARAM_SONG_CURRENT_POS", 0));
        } else if (action.equals(ACTION + "GET_CURRENT_POS")) {
            // Reply to the screen's polling; nothing is sent while no player exists.
            if (player != null)
                sendBroadcast(new Intent(BACK_BROADCAST)
                        .putExtra("PARAM_SONG_CURRENT_POS", player.getCurrentPosition())
                        .putExtra("PARAM_SONG_DURATION_MS", player.getDuration())
                        .putExtra("PARAM_STATE", player.isPlaying()));
        } else if (action.equals(ACTION + "GET_CURRENT_SONG")) {
            if (player != null)
                sendTrack();
        }
        // Asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The end of a track goes on exactly like SKIP, shuffle included.
        skip();
    }

    /**
     * Rebuilds tracks from every row of playListTable in the order the query returns them; the
     * shown name drops the extension, so "two.flac" becomes "two".
     */
    private void loadPlaylist() {
        tracks.clear();
        DBHelper dbHelper = new DBHelper(this);
        Cursor c = dbHelper.getReadableDatabase().query("playListTable", null, null, null,
                null, null, null);
        while (c.moveToNext()) {
            tracks.add(new String[] { Utils.getFileName(c.getString(c.getColumnIndex(DBHelper.fileName))),
                    c.getString(c.getColumnIndex(DBHelper.fullPath)),
                    c.getString(c.getColumnIndex(DBHelper.duration)) });
        }
        c.close();
        dbHelper.close();
    }

    /**
     * With no player, starts the saved row, or row 0 when that index no longer exists (saved 5
     * with three rows gives 0). Otherwise it pauses or resumes the same player without reloading.
     */
    private void togglePlayback() {
        if (tracks.isEmpty())
            return;
        if (player == null) {
            int saved = sPref.getInt("SAVED_CURRENT_SONG_ID", 0);
            play(saved < tracks.size() ? saved : 0);
        } else if (player.isPlaying()) {
            player.pause();
        } else {
            player.start();
        }
    }

    private void skip() {
        if (tracks.isEmpty())
            return;
        // In order, (current + 1) % size: with three rows, 2 goes to 0, and -1 (nothing loaded)
        // also goes to 0.
        if (sPref.getBoolean("saved_shaffle", false))
            play(random.nextInt(tracks.size()));
        else
            play((current + 1) % tracks.size());
    }

    /**
     * position must index tracks. The old player is released first, so at most one MediaPlayer
     * exists, and current moves before preparing, so it names the chosen row even when preparing
     * fails.
     */
    private void play(int position) {
        stop();
        current = position;
        String[] track = tracks.get(position);
        try {
            player = new MediaPlayer();
            player.setDataSource(track[1]);
            player.prepare();
        } catch (Exception e) {
            Log.e(LOG_TAG, "cannot play " + track[1], e);
            player.release();
            player = null;
            return;
        }
        // Set only after a successful prepare; it makes finished tracks advance on their own.
        player.setOnCompletionListener(this);
        player.start();
        // Saved only once playback has started, so a later toggle with no player resumes the last
        // row that really played.
        sPref.edit().putInt("SAVED_CURRENT_SONG_ID", position)
                .putString("SAVED_CURRENT_SONG_NAME", track[0])
                .putString("SAVED_CURRENT_SONG_DURATION", track[2]).commit();
        sendTrack();
    }

    private void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Needs a live player and a valid current, as its callers ensure; it sends the stored duration
     * text along with the player's length in milliseconds.
     */
    private void sendTrack() {
        String[] track = tracks.get(current);
        sendBroadcast(new Intent(BACK_BROADCAST)
                .putExtra("songName", track[0])
                .putExtra("songDuration", track[2])
                .putExtra("PARAM_SONG_DURATION_MS", (long) player.getDuration())
                .putExtra("songID", current)
                .putExtra("PARAM_STATE", player.isPlaying()));
    }
}
