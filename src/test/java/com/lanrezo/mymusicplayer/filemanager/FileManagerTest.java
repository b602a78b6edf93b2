/*
 * Checks the file browser opened from the playlist screen's Add button over a fixed tree of music
 * files and folders, plus a text file, a hidden file and a wav that must not be listed. Before
 * each test, the CURRENT_PATH preference points the browser at the temporary root. Helpers open
 * the browser from the intent the screen started, read names from freshly built adapter rows, and
 * tick check boxes by name.
 */
package com.lanrezo.mymusicplayer.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrezo.mymusicplayer.PlayListActivity;
import com.lanrezo.mymusicplayer.R;
import com.lanrezo.mymusicplayer.ServiceLink;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    ServiceLink link = new ServiceLink();
    File root;

    @Before
    public void makeFiles() throws Exception {
        root = tmp.getRoot();
        ServiceLink.track(root, "alpha.mp3", 205000);
        ServiceLink.track(root, "bravo.flac", 61000);
        // notes.txt, .hidden.mp3 and sub/echo.wav are the entries the listing must leave out;
        // delta.FLAC shows that extensions match in any case.
        new File(root, "notes.txt").createNewFile();
        new File(root, ".hidden.mp3").createNewFile();
        ServiceLink.track(root, "sub/charlie.mp3", 3723000);
        ServiceLink.track(root, "sub/deep/delta.FLAC", 1000);
        new File(root, "sub/echo.wav").createNewFile();
        link.app.getSharedPreferences(link.app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString(FileManager.CURRENT_PATH, root.getPath()).commit();
    }

    /** Opens the browser from the playlist screen's Add button, as the user does. */
    static FileManager open(PlayListActivity screen) {
        screen.findViewById(R.id.buttonAddFolder).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivityForResult().intent;
        // Built from the screen's own intent, so the browser starts with whatever the screen put
        // into it.
        return Robolectric.buildActivity(FileManager.class, intent).setup().get();
    }

    static List<String> names(FileManager browser) {
        ListView list = browser.findViewById(R.id.fileList);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++)
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.fileName)).getText().toString().trim());
        return names;
    }

    static void check(FileManager browser, String name) {
        ListView list = browser.findViewById(R.id.fileList);
        int i = names(browser).indexOf(name);
        // Clicks the box on a freshly built row, so the test relies on the click changing state
        // kept behind the adapter, not only in that view.
        list.getAdapter().getView(i, null, list).findViewById(R.id.cbBox).performClick();
    }

    @Test
    public void listsFoldersAndMusicOpensFolderAndGoesUp() {
        FileManager browser = open(Robolectric.buildActivity(PlayListActivity.class).setup().get());
        // Compared as sets, so the sort order is left open; files show without extension.
        assertEquals(new HashSet<String>(Arrays.asList("..", "sub", "alpha", "bravo")), new HashSet<String>(names(browser)));

        ListView list = browser.findViewById(R.id.fileList);
        shadowOf(list).performItemClick(names(browser).indexOf("sub"));
        assertEquals(new HashSet<String>(Arrays.asList("..", "deep", "charlie")), new HashSet<String>(names(browser)));

        // ".." goes back to the root's four entries.
        shadowOf(list).performItemClick(names(browser).indexOf(".."));
        assertEquals(4, names(browser).size());
        assertTrue(names(browser).contains("alpha"));
    }

    @Test
    public void addPutsCheckedFilesAndFolderMusicIntoPlaylist() {
        PlayListActivity screen = Robolectric.buildActivity(PlayListActivity.class).setup().get();
        link.deliver();
        FileManager browser = open(screen);
        check(browser, "alpha");
        // Checking a folder adds the music below it at every depth, so "sub" brings in charlie and
        // deep/delta.
        check(browser, "sub");
        browser.findViewById(R.id.btnAddList).performClick();

        assertTrue(browser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        // The result is handed to the screen by hand with the browser's intent, and the screen
        // then sends exactly one RELOADPLAYLIST.
        shadowOf(screen).receiveResult(browser.getIntent(), Activity.RESULT_OK, null);
        assertEquals(Arrays.asList("RELOADPLAYLIST"), link.deliver());

        ListView list = screen.findViewById(R.id.playList);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.tvText)).getText() + " " + ((TextView) row.findViewById(R.id.tvDuration)).getText());
        }
        // Durations come from the metadata registered in track: 205000 ms is 3:25, 3723000 ms is
        // 1:02:03 and 1000 ms is 0:01; bravo was not checked, so it is absent.
        assertEquals(new HashSet<String>(Arrays.asList("alpha 3:25", "charlie 1:02:03", "delta 0:01")), new HashSet<String>(rows));
    }

    @Test
    public void checkAllChecksEverythingButUp() {
        FileManager browser = open(Robolectric.buildActivity(PlayListActivity.class).setup().get());
        browser.findViewById(R.id.btnCheckAll).performClick();

        ListView list = browser.findViewById(R.id.fileList);
        for (int i = 0; i < list.getCount(); i++) {
            FileInfo file = (FileInfo) list.getAdapter().getItem(i);
            CheckBox box = list.getAdapter().getView(i, null, list).findViewById(R.id.cbBox);
            // Every row except ".." must be checked; the file name serves as the assert message.
            assertEquals(file.getName(), !file.getName().startsWith(".."), box.isChecked());
        }
    }

    @Test
    public void emptySelectionStaysAndCancelAddsNothing() {
        PlayListActivity screen = Robolectric.buildActivity(PlayListActivity.class).setup().get();
        FileManager browser = open(screen);
        // Adding with nothing checked keeps the browser open and shows a toast.
        browser.findViewById(R.id.btnAddList).performClick();
        assertEquals(browser.getString(R.string.noObjectsSelected), ShadowToast.getTextOfLatestToast());
        assertFalse(browser.isFinishing());

        check(browser, "alpha");
        // Cancel finishes with RESULT_CANCELED, so the checked alpha never reaches the table.
        browser.findViewById(R.id.btnCancelAdd).performClick();
        assertTrue(browser.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(browser).getResultCode());
        assertEquals(0, ((ListView) screen.findViewById(R.id.playList)).getCount());
    }

    @Test
    public void missingSavedFolderStillLetsButtonsWork() {
        // A saved folder that does not exist must still give a working browser: add warns that
        // nothing is selected, and check all does not throw.
        link.app.getSharedPreferences(link.app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString(FileManager.CURRENT_PATH, new File(root, "gone").getPath()).commit();
        FileManager browser = open(Robolectric.buildActivity(PlayListActivity.class).setup().get());
        browser.findViewById(R.id.btnAddList).performClick();
        assertEquals(browser.getString(R.string.noObjectsSelected), ShadowToast.getTextOfLatestToast());
        browser.findViewById(R.id.btnCheckAll).performClick();
    }
}
