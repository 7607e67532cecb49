/*
 * Drives the finder dialog against a tracker that StandInServers serves from a JSON-lines feed of
 * positions. A one-off query fills the dialog. Subscribing streams fixes into the textFinder bar
 * and onto the map as a marker. The reset dialog changes the tracker password, which
 * RockyFinder.QueryLatest then confirms. The second test gives a wrong password and expects the
 * "Connect failed." toast and an N/A bar.
 */
package com.garvavio.rockycapture;

import android.app.Dialog;
import android.widget.TextView;

import com.garvavio.standin.StandInServers;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The finder follows a lost drone's tracker, queries its latest position and changes its password. */
@RunWith(RobolectricTestRunner.class)
public class FinderTest {
    private static final String IMEI = "860000000000001";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static TextView view(Dialog d, int id) {
        return d.findViewById(id);
    }

    /**
     * Exact equality is used, so the expected coordinates must be the values the feed gives.
     */
    private static boolean markerAt(CaptureActivity a, double lat, double lon) {
        MapView map = a.findViewById(R.id.gmap);
        for (Overlay o : map.getOverlays()) {
            if (o instanceof Marker && ((Marker) o).getPosition().getLatitude() == lat
                    && ((Marker) o).getPosition().getLongitude() == lon) return true;
        }
        return false;
    }

    @Test
    public void finderStreamsTheTrackerQueriesItAndChangesItsPassword() throws Exception {
        CaptureActivity a = App.openMain();
        // Four fixes one second apart; each one moves 0.0001 in latitude and longitude and drops
        // 0.5 m.
        File feed = tmp.newFile("positions.jsonl");
        Files.write(feed.toPath(), Arrays.asList(
                "{\"t\":\"2024-05-01 10:00:00\",\"stat\":1,\"lat\":31.1001,\"lon\":121.5601,\"alt\":12.5}",
                "{\"t\":\"2024-05-01 10:00:01\",\"stat\":1,\"lat\":31.1002,\"lon\":121.5602,\"alt\":12.0}",
                "{\"t\":\"2024-05-01 10:00:02\",\"stat\":1,\"lat\":31.1003,\"lon\":121.5603,\"alt\":11.5}",
                "{\"t\":\"2024-05-01 10:00:03\",\"stat\":1,\"lat\":31.1004,\"lon\":121.5604,\"alt\":11.0}"));
        RockyFinder finder = CaptureApplication.getFinderInstance();
        TextView bar = a.findViewById(R.id.textFinder);
        Dialog d = Plan.dialog(a, R.id.btnFinder, "Finder");
        view(d, R.id.textIMEI).setText(IMEI);
        view(d, R.id.textPsw).setText("secret");
        StandInServers servers = StandInServers.start("--tracker", IMEI, "secret", feed.getPath(), "--interval", "300");
        try {
            // The fields are checked right after the click with no wait, so the query is expected
            // to fill the dialog at once with some fix from the feed.
            view(d, R.id.btnQuery).performClick();
            assertTrue(view(d, R.id.textLatest).getText().toString().startsWith("2024-05-01 10:00:0"));
            assertTrue(view(d, R.id.textLatitude).getText().toString().startsWith("31.100"));
            view(d, R.id.btnSubscribe).performClick();
            Set<String> seen = new HashSet<>();
            // Each bar text seen while waiting is recorded, so the test can show that earlier
            // fixes appeared and not just the last one.
            App.until(() -> {
                seen.add(bar.getText().toString());
                return bar.getText().toString().contains("10:00:03");
            });
            // Bar format: the IMEI, the status in brackets, the fix time, latitude and longitude
            // to six decimals, then altitude to one decimal in metres.
            assertEquals("Finder " + IMEI + " (OK) 2024-05-01 10:00:03: 31.100400, 121.560400, 11.0 m", bar.getText());
            // Only the bar texts that show an OK fix are kept; two or more distinct ones show the
            // bar updated while streaming.
            seen.removeIf(text -> !text.contains("(OK) 2024-05-01"));
            assertTrue(seen.toString(), seen.size() >= 2);
            assertTrue(markerAt(a, 31.1004, 121.5604));

            d = Plan.dialog(a, R.id.btnFinder, "Finder");
            assertEquals(IMEI + " OK 31.100400", view(d, R.id.textIMEI).getText() + " " + view(d, R.id.textStatus).getText()
                    + " " + view(d, R.id.textLatitude).getText());

            // Reset opens a separate EditFinder dialog once the main looper has run; it comes
            // prefilled with the IMEI and the current password.
            view(d, R.id.btnReset).performClick();
            ShadowLooper.idleMainLooper();
            Dialog edit = Plan.dialog(a, "EditFinder");
            assertEquals(IMEI + " secret", view(edit, R.id.textIMEI).getText() + " " + view(edit, R.id.textPsw0).getText());
            view(edit, R.id.textPsw1).setText("granite");
            view(edit, R.id.textPsw2).setText("granite");
            view(edit, R.id.btnOK).performClick();
            assertEquals("Reset done", ShadowToast.getTextOfLatestToast());
            // The old password now fails and the new one works, so the password was changed on the
            // tracker itself.
            assertFalse(finder.QueryLatest(IMEI, "secret"));
            assertTrue(finder.QueryLatest(IMEI, "granite"));

            view(Plan.dialog(a, R.id.btnFinder, "Finder"), R.id.btnSubscribe).performClick();
            App.until(() -> bar.getText().toString().contains("(N/A)"));
            assertTrue(bar.getText().toString(), bar.getText().toString().contains("(N/A)"));
        } finally {
            // Unsubscribing comes before stopping the servers, so no subscription outlives the
            // test.
            finder.unSubscribe();
            servers.stop();
        }
    }

    @Test
    public void trackerRefusingTheSubscriptionIsTold() throws Exception {
        CaptureActivity a = App.openMain();
        File feed = tmp.newFile("positions.jsonl");
        Files.write(feed.toPath(), Arrays.asList("{\"t\":\"2024-05-01 10:00:00\",\"stat\":1,\"lat\":31.1,\"lon\":121.5,\"alt\":9}"));
        Dialog d = Plan.dialog(a, R.id.btnFinder, "Finder");
        view(d, R.id.textIMEI).setText(IMEI);
        // The password does not match the one the tracker is started with.
        view(d, R.id.textPsw).setText("guess");
        StandInServers servers = StandInServers.start("--tracker", IMEI, "secret", feed.getPath());
        try {
            view(d, R.id.btnSubscribe).performClick();
            App.until(() -> "Connect failed.".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("Connect failed.", ShadowToast.getTextOfLatestToast());
            TextView bar = a.findViewById(R.id.textFinder);
            App.until(() -> bar.getText().toString().contains("(N/A)"));
            // With no fix ever received, the bar shows N/A with the time set to zero on the epoch.
            assertTrue(bar.getText().toString(), bar.getText().toString().contains("(N/A) 1970-01-01"));
        } finally {
            servers.stop();
        }
    }
}
