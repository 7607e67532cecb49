/*
 * Robolectric tests of the projects popup and the jobs it starts: creating, opening, renaming,
 * deleting and clearing projects, exporting markers and image positions, and the flight-record
 * list with export, import, replay and delete. The static helpers here build projects, open the
 * popup, press positive buttons, select rows and walk the file picker, and other test classes such
 * as PlanEditTest call them too. Each flow clicks views by id and idles the main looper so posted
 * listeners run before the asserts, which then read MissionPlan, FlightRecorder, files on the
 * emulated external storage or the latest toast.
 */
package com.garvavio.rockycapture;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garvavio.rockygs.FlightRecorder;
import com.garvavio.rockygs.MissionPlan;

import android.os.Environment;
import android.widget.Spinner;

import com.garvavio.rockygs.PhotoMetricUser;
import com.github.angads25.filepicker.view.FilePickerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Projects, and the jobs started from the projects popup. */
@RunWith(RobolectricTestRunner.class)
public class ProjectsTest {
    /** Projects popup, new, an area (or line) mission on the map centre under the given name. */
    static void newProject(CaptureActivity a, String name, boolean line) {
        // The common mission dialog of the chooser; an area mission unless the line option is
        // clicked.
        AlertDialog d = Plan.open(a, R.id.btnCommonMission, "Common");
        Plan.type(d, R.id.editName, name);
        if (line) d.findViewById(R.id.radioLine).performClick();
        yes(d);
    }

    /** Opens the projects popup and returns its list, laid out. */
    static ListView openProjects(CaptureActivity a) {
        // The projects button shows the popup; idling lets the list fill before it is returned.
        a.findViewById(R.id.btnProject).performClick();
        ShadowLooper.idleMainLooper();
        return a.findViewById(R.id.listViewProject);
    }

    static String rowText(ListView list, int i) {
        // A new row from the adapter, so its text shows the adapter's current data.
        View row = list.getAdapter().getView(i, null, list);
        return ((TextView) row.findViewById(R.id.textName)).getText().toString();
    }

    /** Presses the dialog's positive button; its listener runs from the main looper. */
    static void yes(AlertDialog d) {
        // The positive button's listener may post work, so the looper is idled before the caller
        // asserts.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The first view of the class under root, depth first. */
    static <T extends View> T first(View root, Class<T> c) {
        // Depth-first and preorder: the root itself is checked first, and null comes back if no
        // view of the class is found.
        if (c.isInstance(root)) return c.cast(root);
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                T t = first(g.getChildAt(i), c);
                if (t != null) return t;
            }
        }
        return null;
    }

    static void select(ListView list, int i) {
        // Fires the list's item click listener for row i, with the position also passed as the row
        // id.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    @Test
    public void manageProjects() throws Exception {
        CaptureActivity a = App.openMain();
        MissionPlan plan = CaptureApplication.getMissionPlanInstance();
        newProject(a, "Field", false);
        newProject(a, "Quarry", true);
        // After the line project the plan is in mission mode 1; the area project opened below
        // gives mode 0.
        assertEquals(1, plan.getMissionMode());
        assertTrue(Plan.configView(a) instanceof LineCaptureConfigView);

        ListView list = openProjects(a);
        assertEquals(2, list.getAdapter().getCount());
        // The newest project is listed first: "Quarry" was created last.
        assertEquals("Quarry", rowText(list, 0));
        assertEquals("Field", rowText(list, 1));

        // Open "Field": the area plan is read from the database, the popup closes, the area's panel shows.
        select(list, 1);
        a.findViewById(R.id.btnOpenProject).performClick();
        // Opening row 1 loads the project that listProject also gives at index 1, so both list in
        // the same order.
        assertEquals(MissionPlan.listProject(a).get(1).id, plan.getProject());
        assertEquals(0, plan.getMissionMode());
        assertEquals(View.GONE, a.findViewById(R.id.layoutPopup).getVisibility());
        assertTrue(Plan.configView(a) instanceof CaptureConfigView);

        // Rename it, delete "Quarry", then clear them all.
        list = openProjects(a);
        select(list, 1);
        a.findViewById(R.id.btnRename).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The rename dialog's first EditText, found by walking its window's views.
        first(d.getWindow().getDecorView(), EditText.class).setText("Meadow");
        yes(d);
        assertEquals("Meadow", rowText(list, 1));

        select(list, 0);
        a.findViewById(R.id.btnDeleteProject).performClick();
        // Deleting and clearing each ask for confirmation, answered by the positive button.
        yes(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Meadow", rowText(list, 0));

        a.findViewById(R.id.btnClearProject).performClick();
        yes(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, MissionPlan.listProject(a).size());
        // Clearing every project leaves the plan with project id 0.
        assertEquals(0, plan.getProject());
    }

    /** A device that writes decimal commas saves a project, which opens again with its values. */
    @Test
    @Config(qualifiers = "+de-rDE")
    public void projectsSaveOnACommaDecimalDevice() throws Exception {
        // Under the German locale decimals are written with a comma; height and overlap must come
        // back within 1e-4 after the project is saved and opened again.
        CaptureActivity a = App.openMain();
        MissionPlan plan = CaptureApplication.getMissionPlanInstance();
        newProject(a, "Feld", false);
        float height = plan.getFlightHeight(), overlap = plan.getHorizonOverlap();
        ListView list = openProjects(a);
        select(list, 0);
        a.findViewById(R.id.btnOpenProject).performClick();
        assertEquals(height, plan.getFlightHeight(), 1e-4);
        assertEquals(overlap, plan.getHorizonOverlap(), 1e-4);
    }

    /**
     * In the file picker that is showing: opens each folder of the path below the picker's root, ticks
     * the last entry and presses Select.
     */
    static void pick(String path) {
        // The picker is the latest dialog; each name of the path is looked for in the list as it
        // is at that moment.
        FilePickerDialog d = (FilePickerDialog) ShadowDialog.getLatestDialog();
        ListView l = d.findViewById(R.id.fileList);
        String[] names = path.split("/");
        for (int n = 0; n < names.length; n++) {
            for (int i = 0; i < l.getAdapter().getCount(); i++) {
                View row = l.getAdapter().getView(i, null, l);
                if (!names[n].equals(((TextView) row.findViewById(R.id.fname)).getText().toString())) continue;
                // Folders along the way are opened by an item click, which changes the list; the
                // last name is ticked with its checkbox.
                if (n < names.length - 1) l.performItemClick(row, i, i);
                else row.findViewById(R.id.file_mark).performClick();
                // Stops scanning once the name is found; a name not found is skipped and Select is
                // still pressed.
                break;
            }
        }
        d.findViewById(R.id.select).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void exportImagePositionsEndsAtTheLicenceRefusal() throws Exception {
        CaptureActivity a = App.openMain();
        newProject(a, "Field", false);
        ListView list = openProjects(a);
        select(list, 0);
        a.findViewById(R.id.btnExportPos).performClick();
        // Without the image-position privilege the export ends in the buy dialog titled "Buy: POS
        // export".
        Plan.assertBuyFlow("POS export");
    }

    @Test
    public void exportMarkersToACsvFile() throws Exception {
        CaptureActivity a = App.openMain();
        newProject(a, "Field", false);
        AlertDialog d = Plan.dialog(a, R.id.btnAddMarker, "AddMarker");
        ((Spinner) d.findViewById(R.id.spinnerSource)).setSelection(3);
        ShadowLooper.idleMainLooper();
        ((EditText) d.findViewById(R.id.editLat)).setText("31.2");
        ((EditText) d.findViewById(R.id.editLon)).setText("121.5");
        ((EditText) d.findViewById(R.id.editAlt)).setText("12.5");
        yes(d);

        // Paid after the project exists and before the export is clicked.
        Plan.pay(PhotoMetricUser.PRIV_TYPE_POS);
        File folder = new File(Environment.getExternalStorageDirectory(), "exports");
        folder.mkdirs();
        ListView list = openProjects(a);
        select(list, 0);
        a.findViewById(R.id.btnExportMarker).performClick();
        pick("exports");
        // The file is named after the project, marker_Field.csv, in the folder picked.
        List<String> lines = Files.readAllLines(new File(folder, "marker_Field.csv").toPath());
        assertEquals("#longitude,latitude,altitude,name", lines.get(0));
        // Longitude comes before latitude, both with nine decimals, then altitude with two and the
        // marker's name.
        assertEquals("121.500000000,31.200000000,12.50,Marker1", lines.get(1));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Exported ["));
    }

    @Test
    public void flightRecordsListReplayExportImportDelete() throws Exception {
        CaptureActivity a = App.openMain();
        // A flight, recorded as the flight manager records it: one point a second while the motors run.
        FlightRecorder recorder = CaptureApplication.getFlightRecorder();
        // The record is tied to the plan's table id and starts at the given latitude and
        // longitude.
        recorder.startFlightRecord(a, CaptureApplication.getMissionPlanInstance().getTableID(), 31.1, 121.5);
        for (int i = 0; i < 5; i++) {
            // Five points, one per loop, with heights 0, 10, 20, 30 and 40 m.
            recorder.updateFlightRecord(31.1 + i * 1e-4, 121.5, 10 * i, 31.1, 121.5, 4, 0, 0, 90, 12, 5, 0,
                    100, 100, 90 - i, 15800, 3000, 5, 0);
        }
        recorder.endFlightRecord();

        openProjects(a);
        // The track button of the popup opens the flight record list.
        a.findViewById(R.id.btnExportTrack).performClick();
        ShadowLooper.idleMainLooper();
        ListView list = a.findViewById(R.id.listRecord);
        assertEquals(1, list.getAdapter().getCount());

        // Export it to a folder, import the file again.
        File folder = new File(Environment.getExternalStorageDirectory(), "records");
        folder.mkdirs();
        select(list, 0);
        a.findViewById(R.id.btnExport).performClick();
        pick("records");
        String[] files = folder.list();
        assertEquals(1, files.length);
        // The exported file has six lines for the five recorded points.
        assertEquals(6, Files.readAllLines(new File(folder, files[0]).toPath()).size());
        a.findViewById(R.id.btnImport).performClick();
        // Importing the exported file adds a second record to the list.
        pick("records/" + files[0]);
        list = a.findViewById(R.id.listRecord);
        assertEquals(2, list.getAdapter().getCount());

        // Replay the imported record: the screen leaves live mode and plays it; closing returns to live.
        select(list, 1);
        a.findViewById(R.id.btnOpen).performClick();
        // Opening a record puts the screen in working mode 1 and loads all five points into the
        // recorder.
        assertEquals(1, a.workingMode);
        assertEquals(5, recorder.getNumTrack());
        assertTrue(recorder.isPlaying());
        // 300 ms of wall-clock time, then the looper, lets the replay move past its first point.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        // The telemetry follows the recorded heights (0, 10, ... 40 m) past the first point.
        String telemetry = ((TextView) a.findViewById(R.id.textTelemetry)).getText().toString();
        // The height shown is one of 10.0 to 40.0 m, so it no longer reads the first point's 0 m.
        assertTrue(telemetry, telemetry.matches("H [1-4]0\\.0 m.*"));
        a.findViewById(R.id.btnExit).performClick();
        // Exiting the replay returns to mode 0 and leaves the popup closed.
        assertEquals(0, a.workingMode);
        assertEquals(View.GONE, a.findViewById(R.id.layoutPopup).getVisibility());

        // Delete one, clear the rest.
        openProjects(a);
        a.findViewById(R.id.btnExportTrack).performClick();
        ShadowLooper.idleMainLooper();
        list = a.findViewById(R.id.listRecord);
        select(list, 0);
        a.findViewById(R.id.btnDelete).performClick();
        yes(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, list.getAdapter().getCount());
        a.findViewById(R.id.btnClear).performClick();
        yes(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, FlightRecorder.listTrack(a).size());
    }

    @Test
    public void recordsNeedARowAndARecordFile() throws Exception {
        CaptureActivity a = App.openMain();
        File folder = new File(Environment.getExternalStorageDirectory(), "records");
        folder.mkdirs();
        Files.write(new File(folder, "notes.txt").toPath(), "shopping list\n".getBytes());
        openProjects(a);
        a.findViewById(R.id.btnExportTrack).performClick();
        ShadowLooper.idleMainLooper();
        // Open with no row selected leaves the screen in live mode 0.
        a.findViewById(R.id.btnOpen).performClick();
        assertEquals(0, a.workingMode);
        a.findViewById(R.id.btnImport).performClick();
        // A text file that is not a record is refused with a toast and adds nothing to the list.
        pick("records/notes.txt");
        assertEquals("Import failed", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ListView) a.findViewById(R.id.listRecord)).getAdapter().getCount());
    }
}
