/*
 * Static helpers that split a file name at its last dot, giving the extension used to tell file
 * types apart and the bare name for display.
 */
package com.lanrezo.mymusicplayer.filemanager;

import java.io.File;

/**
 * Имя и расширение файла
 */
public class Utils {

    /**
     * @return расширение в нижнем регистре без точки, null если его нет
     */
    public static String getExtension(File f) {
        return getExtension(f.getName());
    }

    /**
     * "song." and "song" both give null; "a.b.MP3" gives "mp3".
     */
    public static String getExtension(String name) {
        int i = name.lastIndexOf('.');
        if (i < 0 || i == name.length() - 1)
            return null;
        return name.substring(i + 1).toLowerCase();
    }

    /**
     * @return имя файла без расширения
     */
    public static String getFileName(String name) {
        // Only the last dot splits: "a.b.mp3" gives "a.b", and a name with no dot comes back
        // whole.
        int i = name.lastIndexOf('.');
        return i < 0 ? name : name.substring(0, i);
    }
}
