package com.garvavio.rockycapture;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.github.angads25.filepicker.model.FileListItem;
import com.garvavio.rockygs.PaidUser;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: what a user does on the main screen to plan a mission. The projects button, the
 * new-project button, the mission type chooser and its dialogs, the file picker, the keypad.
 */
public class Plan {
    /** Projects button, then the popup's new-project button: the mission type chooser. */
    public static AlertDialog chooser(CaptureActivity a) {
        a.findViewById(R.id.btnProject).performClick();
        View popup = a.findViewById(R.id.layoutPopup);
        assertTrue(popup.getVisibility() == View.VISIBLE);
        popup.findViewById(R.id.btnNewProject).performClick();
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Chooser button (btnCommonMission, btnStripMission, ...), then the mission dialog it opens by its tag. */
    public static AlertDialog open(CaptureActivity a, int button, String tag) {
        chooser(a).findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
        return dialog(a, tag);
    }

    /** Taps the screen's button; the dialog it shows under that tag. */
    public static <T extends Dialog> T dialog(CaptureActivity a, int button, String tag) {
        a.findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
        return dialog(a, tag);
    }

    /** The dialog of the screen's DialogFragment of that tag. */
    @SuppressWarnings("unchecked")
    public static <T extends Dialog> T dialog(CaptureActivity a, String tag) {
        DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, f);
        return (T) f.getDialog();
    }

    public static void type(Dialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    /** The positive button; the worker threads it starts (DEM loading) are waited for, then what they post. */
    public static void ok(AlertDialog d) throws Exception {
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t) && t.getName().startsWith("Thread-")) t.join(20000);
        }
        ShadowLooper.idleMainLooper();
    }

    /** In the file picker that is open, ticks the file of that name and presses select. */
    public static void pickFile(String name) {
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView list = picker.findViewById(com.github.angads25.filepicker.R.id.fileList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((FileListItem) list.getAdapter().getItem(i)).getFilename())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                picker.findViewById(com.github.angads25.filepicker.R.id.select).performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError(name + " not in the picker");
    }

    /** In the list dialog that is open, taps item i. */
    public static void choose(int i) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
        ShadowLooper.idleMainLooper();
    }

    /** Taps a field of the config panel, types the digits on the app's keypad and presses OK. */
    public static void keypad(CaptureActivity a, int field, String digits) {
        keypad(a.findViewById(R.id.layoutConfig), field, digits);
    }

    /** Taps a field of that panel, types the digits on the app's keypad and presses OK. */
    public static void keypad(View panel, int field, String digits) {
        tap(panel.findViewById(field));
        keypad(digits);
    }

    /** Taps a control the user can see and use. */
    public static void tap(View v) {
        assertTrue(v.isShown() && v.isEnabled());
        v.performClick();
    }

    /** The labels of the rows of these fields on the config panel, as the user reads them. */
    public static String labels(CaptureActivity a, int... fields) {
        StringBuilder b = new StringBuilder();
        for (int id : fields) {
            ViewGroup row = (ViewGroup) a.findViewById(R.id.layoutConfig).findViewById(id).getParent();
            b.append(b.length() > 0 ? " | " : "").append(((TextView) row.getChildAt(0)).getText());
        }
        return b.toString();
    }

    /** Types the digits on the app's keypad, which is open, and presses OK. */
    public static void keypad(String digits) {
        Dialog keypad = ShadowDialog.getLatestDialog();
        assertTrue(keypad.isShowing());
        assertNotNull(keypad.findViewById(R.id.buttonOk));
        for (char c : digits.toCharArray()) {
            keypad.findViewById(c == '.' ? R.id.buttonDot : DIGITS[c - '0']).performClick();
        }
        keypad.findViewById(R.id.buttonOk).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static final int[] DIGITS = {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
            R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9};

    public static String textFlight(CaptureActivity a) {
        return ((TextView) a.findViewById(R.id.textFlight)).getText().toString();
    }

    /** The config panel the main screen shows: its view is the one in layoutConfig. */
    public static Object configView(CaptureActivity a) {
        Object panel = ReflectionHelpers.getField(a, "configView");
        ViewGroup layout = a.findViewById(R.id.layoutConfig);
        assertTrue(layout.getChildCount() == 1 && layout.getChildAt(0) == ReflectionHelpers.getField(panel, "view"));
        return panel;
    }

    /** A refused feature ends in the buy flow: its name and its prices, as the user sees them. */
    public static void assertBuyFlow(String feature) {
        ShadowLooper.idleMainLooper();
        AlertDialog buy = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(buy.isShowing());
        assertEquals("Buy: " + feature, shadowOf(buy).getTitle().toString());
        assertTrue(buy.getListView().getAdapter().getCount() > 0);
    }

    /** Test only: the account's given privileges (PRIV_TYPE_*) become paid, for code behind a gate. */
    public static void pay(Integer... types) {
        ReflectionHelpers.setStaticField(CaptureApplication.class, "mUser",
                new PaidUser(RuntimeEnvironment.getApplication(), types));
    }
}
