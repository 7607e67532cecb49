/*
 * Starts a StandInServers update answer for 1.1.0, opens the main screen and waits for the update
 * alert. It checks that the title and message come from the server's answer and that the positive
 * button starts a view of the download link.
 */
package com.garvavio.rockycapture;

import android.app.AlertDialog;
import android.content.Intent;

import com.garvavio.standin.StandInServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The main screen asks the update server at start and announces a newer version. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    @Test
    public void newerVersionIsAnnouncedWithItsDescriptionAndDownload() throws Exception {
        // The description carries a quote and a newline so that any change to them between the
        // server and the dialog message shows up.
        StandInServers servers = StandInServers.start("--update", "1.1.0",
                "https://updates.example/capture/RockyCapture-1.1.0.apk", "Terrain \"follow\" fixes\nnew cameras");
        try {
            CaptureActivity a = App.openMain();
            // The check runs after start, so the test waits until an alert appears instead of
            // reading it at once.
            App.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Version 1.1.0 is available", shadowOf(update).getTitle().toString());
            assertEquals("Terrain \"follow\" fixes\nnew cameras", shadowOf(update).getMessage().toString());
            update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Idling the main looper lets the click's work finish before the started activity is
            // read.
            ShadowLooper.idleMainLooper();
            Intent download = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, download.getAction());
            assertEquals("https://updates.example/capture/RockyCapture-1.1.0.apk", download.getDataString());
        } finally {
            servers.stop();
        }
    }
}
