package com.garvavio.rockygs;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;

public class LogUtil {
    static private FileOutputStream file_log = null;
    static private ReentrantLock lock_log = null;

    static public void initLog() {
        lock_log = new ReentrantLock();
        try {
            String NdMsRoot = Environment.getExternalStorageDirectory().getPath() + File.separator + "RockyCapture";
            File file = new File(NdMsRoot);
            if (!file.exists()) {
                file.mkdirs();
            }
            String log_file = NdMsRoot + File.separator + "log.txt";
            file_log = new FileOutputStream(log_file,true);
        }
        catch (IOException e){
            e.printStackTrace();
        }
    }

    static public void log(String msg) {
        if (file_log != null && lock_log != null) {
            if (!msg.endsWith("\n")) {
                msg += "\n";
            }
            try {
                lock_log.lock();
                file_log.write(msg.getBytes());
                lock_log.unlock();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            Log.d("RockyCapture",msg);
        }
    }

    static public void uninitLog(){
        if (file_log != null) {
            try {
                file_log.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
