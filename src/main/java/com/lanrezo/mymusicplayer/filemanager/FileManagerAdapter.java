/*
 * Adapter that turns the FileInfo list built by FileManager into rows with a name, an extension
 * and a checkbox. Checkbox changes are written straight back into each FileInfo's box flag, and
 * getBox and getAllBox read those objects for the Add and Check All buttons.
 */
package com.lanrezo.mymusicplayer.filemanager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lanrezo.mymusicplayer.R;

import java.util.ArrayList;

/**
 * Адаптер для списка файлов и папок
 */
public class FileManagerAdapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<FileInfo> objects;
    
    FileManagerAdapter(Context context, ArrayList<FileInfo> filesList) {
        ctx = context;
        objects = filesList;
        lInflater = (LayoutInflater) ctx
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return objects.size();
    }

    // элемент по позиции
    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled views are reused, so every field below is reset for the current position.
        View view = convertView;
        if (view == null) {
          view = lInflater.inflate(R.layout.file_item, parent, false);
        }
        
        FileInfo p = getFile(position);
        String name;
        String exp ="";
        // Files are split into base name and extension for the two text views; folders show their
        // full name and an empty extension.
        if (p.isDir() == false)
        {
            name = Utils.getFileName(p.getName());
            exp = Utils.getExtension(p.getName());
               
        }
        else{
            name = p.getName();
        }
        ((TextView) view.findViewById(R.id.fileName)).setText(name);
        ((TextView) view.findViewById(R.id.fileExp)).setText(exp);
        CheckBox cbBox = (CheckBox) view.findViewById(R.id.cbBox);  
        
        // The up-level row, recognised by the marker name set in FileInfo, gets a hidden checkbox
        // so it cannot be checked.
        if (name != "..           ")
        {
            // The tag is set before setChecked so any callback fired while restoring a recycled
            // checkbox updates the current row, not the row that view showed before.
            cbBox.setOnCheckedChangeListener(myCheckChangList);
            cbBox.setTag(position);
            cbBox.setChecked(p.isBox());
            cbBox.setVisibility(View.VISIBLE);
        } 
        else
            cbBox.setVisibility(View.INVISIBLE);
        return view;      
    }

    FileInfo getFile(int position) {
        return ((FileInfo) getItem(position));
    }

    // все элементы, кроме перехода на уровень вверх
    ArrayList<FileInfo> getAllBox() {
        ArrayList<FileInfo> box = new ArrayList<FileInfo>();
        for (FileInfo p : objects) {
            if (p.getName() != "..           ")
                box.add(p);
        }
        return box;
    }

    // возвращаем отмеченные элементы
    ArrayList<FileInfo> getBox() {
        // Returns the checked entries in list order; an empty list means nothing is checked.
        ArrayList<FileInfo> box = new ArrayList<FileInfo>();
        for (FileInfo p : objects) {
            if (p.isBox())
                box.add(p);
        }
        return box;
    }

    CompoundButton.OnCheckedChangeListener myCheckChangList = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView,
                boolean isChecked) {
            // The tag holds the row position set in getView, which links the one shared listener
            // to the right FileInfo.
            getFile((Integer) buttonView.getTag()).setBox(isChecked);
        }
    };
}
