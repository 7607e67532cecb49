package com.garvavio.rockycapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.garvavio.standin.StandInServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UpdateInfoServiceTest {
    @Test
    public void updateCheckAnswersTheServersRelease() throws Exception {
        StandInServers servers = StandInServers.start("--update", "2.1.0",
                "https://updates.example/capture/RockyCapture-2.1.0.apk", "Terrain \"follow\" fixes\nnew cameras");
        try {
            UpdateInfo info = new UpdateInfoService(RuntimeEnvironment.getApplication()).getUpDateInfo();
            assertEquals("2.1.0", info.getVersion());
            assertEquals("https://updates.example/capture/RockyCapture-2.1.0.apk", info.getUrl());
            assertEquals("Terrain \"follow\" fixes\nnew cameras", info.getDescription());
        } finally {
            servers.stop();
        }
    }

    @Test
    public void unreachableServerGivesAnEmptyUpdateInfo() throws Exception {
        UpdateInfo info = new UpdateInfoService(RuntimeEnvironment.getApplication()).getUpDateInfo();
        assertNotNull(info);
        assertNull(info.getVersion());
        assertNull(info.getUrl());
    }
}
