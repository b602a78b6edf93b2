/*
 * Activity that lets the user browse folders, tick MP3 or FLAC files and folders, and write the
 * chosen tracks into the playlist table. onCreate reopens the last folder saved in shared
 * preferences. getDir lists a folder through filterFilesAndDirs and swaps in a new
 * FileManagerAdapter, and tapping a readable folder row calls getDir again. On Add, checked files
 * are inserted directly, while checked folders are expanded by GetAllFiles into every matching
 * file below them, each row getting a duration string from GetDuration. The caller receives
 * RESULT_OK or RESULT_CANCELED.
 */
package com.lanrezo.mymusicplayer.filemanager;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.lanrezo.mymusicplayer.DBHelper;
import com.lanrezo.mymusicplayer.R;
import com.lanrezo.mymusicplayer.TrackedActivity;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Внутренний файловый менеджер. Выбор фалов для добавления в плейлист
 * 
 */
public class FileManager extends TrackedActivity implements View.OnClickListener {
    final String LOG_TAG = "myLogs";   
    private ListView lvMain;
    FileManagerAdapter boxAdapter;
    DBHelper dbHelper;
    /**
     * Top of browsing; when this exact folder is listed no up-level row is added.
     */
    private String root;
    SharedPreferences sPref;
    /**
     * Shared preferences key holding the last folder that was listed successfully.
     */
    static final String CURRENT_PATH = "CURRENT_PATH";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_browser);
        
        lvMain = (ListView) findViewById(R.id.fileList);
        // Only readable folder rows react to a tap, by opening that folder; checking is done
        // through each row's checkbox, not through list selection.
        lvMain.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                if ((boxAdapter.getFile(pos).isDir()) && (boxAdapter.getFile(pos).canRead()))
                    getDir(boxAdapter.getFile(pos).getFullPath());
            }
        });
        root = "/mnt";

        sPref = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        // Falls back to root on first launch, when no path has been saved yet.
        String curPath = sPref.getString(CURRENT_PATH, root);
        getDir(curPath);
        // сохранённой папки больше нет или она не читается: открываем корень
        if (boxAdapter == null)
            getDir(root);
        
        Button btnCheckedAll = (Button) findViewById(R.id.btnCheckAll);
        btnCheckedAll.setOnClickListener(this);
        Button btnChecked = (Button) findViewById(R.id.btnAddList);
        btnChecked.setOnClickListener(this);
        Button btnCancel = (Button) findViewById(R.id.btnCancelAdd);
        btnCancel.setOnClickListener(this);
        
        dbHelper = new DBHelper(this);
    }

    /**
     * Lists dirPath into a fresh adapter. If listFiles returns null (path missing, not a folder,
     * or unreadable), the method returns early and leaves the previous adapter and the saved path
     * unchanged.
     */
    private void getDir(String dirPath) {
        ArrayList<FileInfo> fileInfos = new ArrayList<FileInfo>();
        
        File dirFile = new File(dirPath);
        File[] files = dirFile.listFiles(filterFilesAndDirs);
        if (files == null) return;

        // The path is saved only after a successful listing, so the next launch reopens the last
        // folder that could actually be read.
        SharedPreferences.Editor ed = sPref.edit();
        ed.putString(CURRENT_PATH, dirPath);
        ed.commit();
        
        if (!dirPath.equals(root))
        {  
            // Up-level row built from the listed folder itself; for /mnt/sdcard/Music it leads to
            // /mnt/sdcard.
            fileInfos.add(new FileInfo(dirFile, false, true));
        }
        

        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            // Hidden and unreadable entries are dropped after the filter, so the list holds only
            // visible, readable folders and music files.
            if (!file.isHidden() && file.canRead())
                fileInfos.add(new FileInfo(file, false));
        }

        // A new adapter per folder means checks made in the previous folder are discarded when
        // navigating.
        boxAdapter = new FileManagerAdapter(this, fileInfos);
        lvMain.setAdapter(boxAdapter);
    }
    
    /**
     * Проверка расширения файла
     */
    FileFilter filterFiles = new FileFilter() {
        // Accepts only regular files whose extension equals mp3 or flac; GetAllFiles uses it to
        // collect tracks.
        public boolean accept(File pathname) {
            boolean res = false;
            if (!pathname.isDirectory())
            {
                String exp = Utils.getExtension(pathname);

                if ((exp != null) && ((exp.equals("mp3") || exp.equals("flac"))))
                    res = true;
            }
            return res;
        }
    };
    
    /**
     * Проверка на дирректорию
     */
    FileFilter filterDirs = new FileFilter() {
        public boolean accept(File pathname) {
            return pathname.isDirectory();
        }
    };
    
    /**
     * Проверка расширения файла и на дирректорию   
     */
    FileFilter filterFilesAndDirs = new FileFilter() {
        // Directories always pass so they can be browsed; files pass only with an mp3 or flac
        // extension, and a file with no extension is rejected.
        public boolean accept(File pathname) {
            boolean res = true;
            if (!pathname.isDirectory())
            {
                String exp = Utils.getExtension(pathname);
                if (exp != null)
                {
                    if(!(exp.equals("mp3") || exp.equals("flac")))
                        res = false;
                }
                else
                {
                    res = false;
                }
            }
            return res;
        }
    };
   

    /**
     * Обработчик кнопок
     */
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btnAddList:
            Log.d(LOG_TAG, "checked: ");
            ArrayList<FileInfo> box = boxAdapter.getBox();
            if (box.isEmpty()) {
                Toast.makeText(this, R.string.noObjectsSelected, Toast.LENGTH_SHORT).show();
            } else {
                // получаем базу данных
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                for (FileInfo p : box){
                    if (p.isBox()){
                        ContentValues cv ;
                        // A checked file becomes one playlist row with its name, absolute path,
                        // modification time and formatted duration.
                        if (p.isDir == false)
                        {
                            cv = new ContentValues();
                            cv.put("fileName", p.getName());
                            cv.put("fullPath", p.getFullPath());
                            cv.put("lastModifyTime", p.getLastModifyTime());
                            cv.put("duration", GetDuration(p.getFullPath()));
                            // вставляем запись
                            db.insert("playListTable", null, cv);
                        }
                        else {
                            File folder = new File(p.getFullPath());
                            // A checked folder contributes every mp3 or flac file beneath it, at
                            // any depth; the folder itself is not stored.
                            ArrayList<File> files = GetAllFiles(folder);
                            if (files.isEmpty() == false)
                            {
                                for(File file : files)
                                {                                   
                                    // создаем объект для данных
                                    cv = new ContentValues();
                                    cv.put("fileName", file.getName());
                                    cv.put("fullPath", file.getAbsolutePath());
                                    cv.put("lastModifyTime", file.lastModified());
                                    cv.put("duration", GetDuration(file.getAbsolutePath()));
                                    // вставляем запись
                                    db.insert("playListTable", null, cv);
                                }
                            }
                            
                        }
                    }
                }         
                // The database is closed once, after all inserts, before RESULT_OK is returned to
                // the caller.
                dbHelper.close();
                setResult(RESULT_OK);
                finish();
            }
            break;
            
        case R.id.btnCancelAdd:
            setResult(RESULT_CANCELED);
            finish();
            break;
            
        case R.id.btnCheckAll:
            // The up-level row is excluded so it is never marked; notifyDataSetChanged redraws the
            // rows so the visible checkboxes show the new state.
            ArrayList<FileInfo> boxCheck = boxAdapter.getAllBox();
            if (!boxCheck.isEmpty()) {
                for (FileInfo p : boxCheck) {
                    p.setBox(true);
                    }
                boxAdapter.notifyDataSetChanged();
            }
            break;
        default:
            break;
        }
    }
    
    /**
     * Получение всех файлов с указанием пути
     * @param f дирректория из которой осуществляется поиск
     * @return список файлов
     */
    private ArrayList<File> GetAllFiles(File f)
    {
        // Depth-first: files from subfolders are added before the folder's own files, so for Music
        // holding Album/a.mp3 and b.mp3 the result is Album/a.mp3 then b.mp3. A folder that cannot
        // be listed contributes nothing.
        ArrayList<File> res = new ArrayList<File>();
        File[] temp = f.listFiles(filterDirs);
        if (temp != null)
        {
            ArrayList<File> dirs = new ArrayList<File>(Arrays.asList(temp));
            if (dirs.isEmpty() == false) 
            {
                for(File dir : dirs)
                    res.addAll(GetAllFiles(dir));
            }
        }
        File[] temp1 = f.listFiles(filterFiles);
        if (temp1 != null)
        {
            ArrayList<File> files = new ArrayList<File>(Arrays.asList(temp1));
            if(files.isEmpty() == false)
                res.addAll(files);
        }
        return res;
    }
    
    /**
     * Получение длительности трека
     * @param filePath полный путь к файлу
     * @return длительность
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
    private String GetDuration(String filePath){
        String s = "";
        // On older API levels no duration is read and an empty string is stored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1){
            try
            {
                MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                metaRetriever.setDataSource(filePath);
                String duration = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // The retriever is released before parsing, so a missing duration key still frees
                // it; a null or non-numeric value then throws and lands in the catch.
                metaRetriever.release();
                long dur = Long.parseLong(duration);
                
                // Milliseconds are split into clock parts: 185000 gives 3:05, and 3725000 gives
                // hours 1, minutes 2, seconds 5, shown as 1:02:05.
                int seconds = (int) (dur / 1000) % 60 ;
                int minutes = (int) ((dur / (1000*60)) % 60);
                int hours   = (int) ((dur / (1000*60*60)) % 24);
    
                s = String.format("%d:%02d", minutes, seconds);
                if (hours != 0)
                    s = String.format("%d:", hours) + String.format("%02d:%02d", minutes, seconds);
                
            }
            catch (Exception e)
            {
                // Any failure to open or read the file stores an empty duration instead of
                // stopping the insert loop.
                s = "";
            }
        }
        return s;
    }
    
}
