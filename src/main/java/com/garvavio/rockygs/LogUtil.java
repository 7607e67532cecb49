/*
 * Writes log lines to one append-mode file under external storage, guarded by a lock, and falls
 * back to logcat whenever the file is not open. initLog must run first to open the file, log may
 * then be called from any thread, and uninitLog closes the file so that later messages go back to
 * logcat.
 */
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
            // The true flag opens in append mode, so lines from earlier runs are kept; if the
            // directory or file cannot be created the exception is printed, file_log stays null,
            // and log falls back to logcat.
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
            lock_log.lock();
            try {
                // Checked again under the lock because uninitLog may have closed and cleared the
                // stream between the first check and taking the lock.
                if (file_log != null) {
                    file_log.write(msg.getBytes());
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                lock_log.unlock();
            }
        } else {
            Log.d("RockyCapture",msg);
        }
    }

    static public void uninitLog(){
        if (file_log != null) {
            lock_log.lock();
            try {
                if (file_log != null) {
                    file_log.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Cleared even when close throws, so later log calls fall back to logcat instead
                // of writing to a closed stream.
                file_log = null;
                lock_log.unlock();
            }
        }
    }
}
