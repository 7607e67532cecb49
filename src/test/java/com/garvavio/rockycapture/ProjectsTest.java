package com.garvavio.rockycapture;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.garvavio.rockygs.CaptureProject;
import com.garvavio.rockygs.MissionPlan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 9 (projects) and the jobs started from the projects popup: 42, 43 and 44. */
@RunWith(RobolectricTestRunner.class)
public class ProjectsTest {
    /** Projects popup, new, an area (or line) mission on the map centre under the given name. */
    static void newProject(CaptureActivity a, String name, boolean line) {
        a.findViewById(R.id.btnProject).performClick();
        a.findViewById(R.id.btnNewProject).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnCommonMission).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog d = (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("Common")).getDialog();
        ((EditText) d.findViewById(R.id.editName)).setText(name);
        if (line) d.findViewById(R.id.radioLine).performClick();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Opens the projects popup and returns its list, laid out. */
    static ListView openProjects(CaptureActivity a) {
        a.findViewById(R.id.btnProject).performClick();
        ShadowLooper.idleMainLooper();
        return a.findViewById(R.id.listViewProject);
    }

    /** The view of the config panel the screen holds, if it is of the class. */
    static View findConfig(CaptureActivity a, Class<?> c) {
        Object panel = org.robolectric.util.ReflectionHelpers.getField(a, "configView");
        return c.isInstance(panel) ? (View) org.robolectric.util.ReflectionHelpers.getField(panel, "view") : null;
    }

    static String rowText(ListView list, int i) {
        View row = list.getAdapter().getView(i, null, list);
        return ((TextView) row.findViewById(R.id.textName)).getText().toString();
    }

    /** Presses the dialog's positive button; its listener runs from the main looper. */
    static void yes(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The first view of the class under root, depth first. */
    static <T extends View> T first(View root, Class<T> c) {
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
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    @Test
    public void manageProjects() throws Exception {
        CaptureActivity a = App.openMain();
        MissionPlan plan = CaptureApplication.getMissionPlanInstance();
        newProject(a, "Field", false);
        newProject(a, "Quarry", true);
        assertEquals(1, plan.getMissionMode());
        FrameLayout config = a.findViewById(R.id.layoutConfig);
        assertTrue(config.getChildAt(0) == findConfig(a, LineCaptureConfigView.class));

        ListView list = openProjects(a);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Quarry", rowText(list, 0));
        assertEquals("Field", rowText(list, 1));

        // Open "Field": the area plan is read from the database, the popup closes, the area's panel shows.
        select(list, 1);
        a.findViewById(R.id.btnOpenProject).performClick();
        assertEquals(MissionPlan.listProject(a).get(1).id, plan.getProject());
        assertEquals(0, plan.getMissionMode());
        assertEquals(View.GONE, a.findViewById(R.id.layoutPopup).getVisibility());
        assertTrue(config.getChildAt(0) == findConfig(a, CaptureConfigView.class));

        // Rename it, delete "Quarry", then clear them all.
        list = openProjects(a);
        select(list, 1);
        a.findViewById(R.id.btnRename).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        first(d.getWindow().getDecorView(), EditText.class).setText("Meadow");
        yes(d);
        assertEquals("Meadow", rowText(list, 1));

        select(list, 0);
        a.findViewById(R.id.btnDeleteProject).performClick();
        yes(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Meadow", rowText(list, 0));

        a.findViewById(R.id.btnClearProject).performClick();
        yes(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, MissionPlan.listProject(a).size());
        assertEquals(0, plan.getProject());
    }
}
