package com.garvavio.rockycapture;

import android.content.Context;
import android.os.Environment;
import android.os.Process;
import android.util.Log;

import com.garvavio.rockygs.PhotoMetricUser;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's handler for uncaught exceptions: it writes the crash to a log file in the RockyCapture
 * folder of external storage, sends that file to the error-log server through
 * PhotoMetricUser.uploadError, then ends the process.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "RockyCapture";
    private static CrashHandler instance = null;
    private Context context;

    private CrashHandler() {
    }

    public static synchronized CrashHandler getInstance() {
        if (instance == null)
            instance = new CrashHandler();
        return instance;
    }

    public void init(Context context) {
        this.context = context;
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e(TAG, "uncaught exception in " + thread.getName(), ex);
        final String filename = saveCrashLog(thread, ex);
        final PhotoMetricUser user = CaptureApplication.getUserInstance();
        if (filename != null && user != null) {
            // Sent from a new thread, since Android refuses network calls on the main thread,
            // where the crash may have happened; the process waits until it is sent.
            Thread upload = new Thread(new Runnable() {
                @Override
                public void run() {
                    user.uploadError(filename);
                }
            });
            upload.start();
            try {
                upload.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Process.killProcess(Process.myPid());
    }

    /** Returns the path of the new log file, e.g. .../RockyCapture/crash_20240101_120000.log, or null if it cannot be written. */
    private String saveCrashLog(Thread thread, Throwable ex) {
        Date now = new Date();
        File folder = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "RockyCapture");
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File file = new File(folder, "crash_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(now) + ".log");
        try (PrintWriter writer = new PrintWriter(new FileWriter(file))) {
            writer.println(((CaptureApplication) context).getFullName());
            writer.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(now));
            writer.println("thread: " + thread.getName());
            ex.printStackTrace(writer);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return file.getPath();
    }
}
