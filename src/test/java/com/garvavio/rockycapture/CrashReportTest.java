/*
 * Opens the main screen while the servers started by StandInServers collect uploaded logs in a
 * temporary folder. It checks that RockyCapture/log.txt under external storage records "uplink=".
 * It then checks that an uncaught exception on a plain thread leaves exactly one crash_ file with
 * the stack trace, and that the server receives that file byte for byte.
 */
package com.garvavio.rockycapture;

import android.os.Environment;
import android.os.Looper;

import com.garvavio.standin.StandInServers;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The running app keeps its log file, and a crash leaves its log, which reaches the error-log server. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void crashLeavesItsLogAndReachesTheErrorLogServer() throws Exception {
        File uploads = tmp.newFolder("logs");
        StandInServers servers = StandInServers.start("--logs", uploads.getPath());
        try {
            App.openMain();
            // This advances the main looper by two seconds of virtual time, so posted work due in
            // that span runs before the log is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            File folder = new File(Environment.getExternalStorageDirectory(), "RockyCapture");
            String log = new String(Files.readAllBytes(new File(folder, "log.txt").toPath()));
            assertTrue(log, log.contains("uplink="));

            // The exception is thrown on its own thread, so the process's uncaught-exception
            // handling deals with it instead of failing the test. That handling runs on the dying
            // thread, so join returns only after it is done.
            Thread worker = new Thread(() -> {
                throw new IllegalStateException("route is empty");
            });
            worker.start();
            worker.join();
            File[] crashes = folder.listFiles((dir, name) -> name.startsWith("crash_"));
            assertEquals(1, crashes.length);
            byte[] crash = Files.readAllBytes(crashes[0].toPath());
            assertTrue(new String(crash).contains("java.lang.IllegalStateException: route is empty"));
            // The uploaded copy keeps the crash file's name and must match it byte for byte.
            assertArrayEquals(crash, Files.readAllBytes(new File(uploads, crashes[0].getName()).toPath()));
        } finally {
            servers.stop();
        }
    }
}
