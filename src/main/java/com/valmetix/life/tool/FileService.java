/*
 * Stores a name and password as one "name:pwd" string in an app-private file, and reads it back
 * into a map keyed "name" and "pass".
 */
package com.valmetix.life.tool;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

public class FileService {
    public Context context;

    public FileService(Context context) {
        super();
        this.context=context;
    }

    /**
     * MODE_PRIVATE replaces any earlier content, so each save leaves one pair; false means an
     * exception was caught.
     */
    public boolean saveToRom(String name,String pwd,String filename){
        boolean result=false;
        try {
            FileOutputStream outputStream=context.openFileOutput(filename,Context.MODE_PRIVATE);
            String datas=name+":"+pwd;
            outputStream.write(datas.getBytes());
            outputStream.flush();
            outputStream.close();
            result=true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public Map<String, String> readFile(String name){
        Map<String, String> data=null;
        try {
            FileInputStream inputStream=context.openFileInput(name);//获取读到的内容
            // Parts after a second colon are dropped.
            String[] infos=TextTools.getValue(inputStream).split(":");//拆分读取的内容
            if(infos.length>0){
                data=new HashMap<String, String>();
                data.put("name",infos[0]);
                // With no colon in the content, this throws after "name" is stored, so the
                // returned map lacks "pass".
                data.put("pass",infos[1]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null when the file cannot be opened or read.
        return data;
    }



}
