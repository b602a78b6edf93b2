/*
 * Snapshot of one file-browser row: name, path, directory and readability flags taken from a File,
 * plus a box flag for the row's checkbox. FileManager creates these while listing a folder, and
 * FileManagerAdapter reads them to draw rows and stores checkbox changes in box.
 */
package com.lanrezo.mymusicplayer.filemanager;

import java.io.File;

public class FileInfo {	
    /**
     * Checked state of the row; changed by the adapter's checkbox listener and by the Check All
     * button.
     */
    private boolean box;
    long id;
	boolean isDir;
	boolean canRead;
	
	String fileName;
	String fullPath;
	String duration;
	long lastModifyTime;
    File file;
	
	public long getLastModifyTime() {
		return lastModifyTime;
	}
	
	FileInfo(File file, boolean box) {
	    setBox(box);
	    this.fullPath = file.getAbsolutePath();
	    this.fileName = file.getName();
	    this.isDir = file.isDirectory();
	    this.canRead = file.canRead();
	    this.lastModifyTime = file.lastModified();
	}
	
	FileInfo(File file, boolean box, boolean dir)
    {
 	    this(file, box);
 	   // With dir true this becomes the up-level row: it points at the folder's parent and carries
 	   // the padded marker name that the adapter checks to hide the checkbox.
 	   if (dir)
 	   {
 	        this.fullPath = file.getParent();
            this.fileName = "..           ";
            this.isDir = true;
            this.canRead = file.canRead();
 	   }
    }
	
	public FileInfo(long idDB, String fileName, String path, long date)
    {
	    this.fileName = fileName;
        this.fullPath = path;
        this.lastModifyTime = date;
        this.id = idDB;
    }
	
	public String getName() {
		return this.fileName;
	}
	
	public boolean isDir() {
		return this.isDir;
	}
	
	public String getFullPath() {
		return this.fullPath;
	}
	
	public boolean canRead() {
		return this.canRead;
	}
	
	public long getID() {
		return this.id;
	}

    public boolean isBox() {
        return box;
    }

    public void setBox(boolean box) {
        this.box = box;
    }
}
