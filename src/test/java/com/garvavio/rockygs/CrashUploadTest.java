package com.garvavio.rockygs;

import static org.junit.Assert.assertArrayEquals;

import android.app.Application;

import com.garvavio.standin.StandInServers;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CrashUploadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void crashLogReachesTheLogServer() throws Exception {
        File logs = tmp.newFolder("logs");
        File crash = tmp.newFile("crash-2024-05-01-101500.log");
        byte[] text = "java.lang.IllegalStateException: 航线为空\r\n\tat com.garvavio.rockygs.MissionPlan\r\n"
                .getBytes("UTF-8");
        Files.write(crash.toPath(), text);
        StandInServers servers = StandInServers.start("--logs", logs.getPath());
        try {
            new PhotoMetricUser(RuntimeEnvironment.getApplication()).uploadError(crash.getPath());
        } finally {
            servers.stop();
        }
        assertArrayEquals(text, Files.readAllBytes(new File(logs, crash.getName()).toPath()));
    }
}
