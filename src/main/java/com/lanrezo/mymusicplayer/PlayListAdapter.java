/*
 * Binds rows of the playlist cursor to list items, showing each file's duration and its name
 * without the extension. The row whose cursor position equals currentPos, which the activity sets
 * from the service's broadcasts, is drawn in green and all others in a fixed grey. getView moves
 * the shared cursor to the requested position and then reuses or inflates a view before binding
 * it. getFile turns a row into a FileInfo, and getBox collects the FileInfo entries whose isBox
 * flag is set.
 */
package com.lanrezo.mymusicplayer;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.lanrezo.mymusicplayer.filemanager.FileInfo;
import com.lanrezo.mymusicplayer.filemanager.Utils;

import java.util.ArrayList;

public class PlayListAdapter extends CursorAdapter {
	ArrayList<FileInfo> objects;
	Context ctx;
	LayoutInflater lInflater;
	/**
	 * This is the cursor position to highlight, and it starts at 0.
	 */
	int currentPos;

	PlayListAdapter(Context context, Cursor c ) {
		// With autoRequery set to true, the adapter requeries itself when the database content
		// changes.
		super(context, c, true);
		
        ctx = context;
        currentPos=0;
        // получаем системный сервис
        lInflater = (LayoutInflater) ctx
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    
	}

	public int getCurrentPos() {
		return currentPos;
	}

	public void setCurrentPos(int currentPos) {
		this.currentPos = currentPos;
	}
    
	public void bindView(View view, Context context, Cursor c) {
    	TextView tvDuration = (TextView)view.findViewById(R.id.tvDuration); 
        String dur = c.getString(c.getColumnIndex("duration"));
        tvDuration.setText(dur);

    	
        TextView tvText = (TextView)view.findViewById(R.id.tvText); 
        String name = c.getString(c.getColumnIndex("fileName"));
        // Shows the name without its extension, as the file browser does.
        tvText.setText(Utils.getFileName(name));
        
        
        // The comparison is with the cursor's row position, not the _id, which matches the list
        // position that the activity stores.
        if(getCurrentPos() ==  c.getPosition()) {
        	tvText.setTextColor(Color.GREEN);
        	 tvDuration.setTextColor(Color.GREEN);
    	} else {
    		// Every other row is reset explicitly, because recycled views keep the color from
    		// their previous binding.
    		tvText.setTextColor(0xffdcdcdc);
    		 tvDuration.setTextColor(0xffdcdcdc);
    	}  
    }
    
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.item_play_list, parent, false);
    }

	/**
	 * Moves the cursor first, because bindView reads whatever row the cursor is on. A position
	 * past the end throws instead of binding a stale row.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
        Cursor cursor=getCursor();
        View v=null;

        if (!cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }

        if (convertView==null) {
            v=newView(ctx, cursor, parent);
        }
        else {
            v=convertView;
        }

        bindView(v, ctx, cursor);

        return v;
    }

	// файл по позиции
	FileInfo getFile(int position) {
		// The getItem call returns the cursor already moved to that position.
		Cursor c = (Cursor) getItem(position);
		return new FileInfo(c.getLong(c.getColumnIndex("_id")), c.getString(c.getColumnIndex("fileName")),
				c.getString(c.getColumnIndex("fullPath")), c.getLong(c.getColumnIndex("lastModifyTime")));
	}

	// содержимое корзины
	ArrayList<FileInfo> getBox() {
		// Returns only the entries whose isBox is true, in list order, and returns an empty list
		// if there are none.
		ArrayList<FileInfo> box = new ArrayList<FileInfo>();
		for (FileInfo file : objects) {
			// если в корзине
			if (file.isBox())
				box.add(file);
		}
			return box;
	}

}
