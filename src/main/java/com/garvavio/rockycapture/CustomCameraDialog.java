/*
 * Lets the user view, pick and edit the camera model used by the shared mission plan, then applies
 * it. onCreateDialog loads the known cameras, fills the form from either the plan's current model
 * or the values last saved in preferences, and attaches a drop-down list to the name field. On
 * confirm the fields are parsed into a new model that is set on the plan and replanned, saved to
 * the plan, the preferences and the camera list, and drawn, after which an optional Callback is
 * told. The cameraModel field is what the form shows, and both list picks and confirm replace it.
 */
package com.garvavio.rockycapture;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;

import androidx.fragment.app.DialogFragment;

import com.garvavio.rockygs.CameraModel;
import com.garvavio.rockygs.MissionPlan;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CustomCameraDialog extends DialogFragment {

    /**
     * Set in onCreateDialog, and readFromConfig, saveToConfig and showListPopupWindow all use it,
     * so they may only run after the dialog is created.
     */
    private CaptureActivity context = null;
    private List<CameraModel> cameraModels;

    public interface Callback {
        public abstract void update();
    }
    /**
     * Null when built with the no-arg constructor, in which case confirm skips the notification.
     */
    private Callback callback;

    /**
     * Also serves as the open or closed state: it is non-null while the list is showing and is
     * reset to null in its dismiss listener, so the next tap on the arrow opens the list again.
     */
    private ListPopupWindow listPopupWindow = null;

    private EditText editName;
    private EditText editWidth;
    private EditText editHeight;
    private EditText editFocal;
    private EditText editPixel;
    private EditText editSpeed;
    private CheckBox checkPalyload;
    private EditText editExtent;

    private CameraModel cameraModel;

    /**
     * Holds the last confirmed custom camera; readFromConfig and saveToConfig must use the same
     * keys with the same value types.
     */
    protected static final String PREFS_FILE = "camera_model.xml";
    protected static final String PREFS_CAMERA_ID = "camera_id";
    protected static final String PREFS_CAMERA_NAME = "camera_name";
    protected static final String PREFS_CAMERA_WIDTH = "camera_width";
    protected static final String PREFS_CAMERA_HEIGHT = "camera_height";
    protected static final String PREFS_CAMERA_FOCAL = "camera_focal";
    protected static final String PREFS_CAMERA_PIXEL = "camera_pixel";
    protected static final String PREFS_CAMERA_PAYLOAD = "camera_payload";
    protected static final String PREFS_CAMERA_SPEED = "camera_speed";
    protected static final String PREFS_CAMERA_EXTENT = "camera_extent";

    private MissionPlan missionPlan = CaptureApplication.getMissionPlanInstance();

    public CustomCameraDialog() {
        callback = null;
    }

    public CustomCameraDialog(Callback callback) {
        this.callback = callback;
    }

    /**
     * Builds a fresh model from preferences and falls back to a fixed default for each missing
     * key, so on first use the form shows camera1 at 6000 by 4000.
     */
    private void readFromConfig() {
        cameraModel = new CameraModel();
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        cameraModel.id = prefs.getInt(PREFS_CAMERA_ID, 255);
        cameraModel.name = prefs.getString(PREFS_CAMERA_NAME, "camera1");
        cameraModel.width = prefs.getInt(PREFS_CAMERA_WIDTH, 6000);
        cameraModel.height = prefs.getInt(PREFS_CAMERA_HEIGHT, 4000);
        cameraModel.focal_length = prefs.getFloat(PREFS_CAMERA_FOCAL, 20.0f);
        cameraModel.pixel_size = prefs.getFloat(PREFS_CAMERA_PIXEL, 0.00394f);
        cameraModel.payload = prefs.getInt(PREFS_CAMERA_PAYLOAD, 0);
        cameraModel.camera_speed = prefs.getFloat(PREFS_CAMERA_SPEED, 1.0f);
        cameraModel.extent = prefs.getFloat(PREFS_CAMERA_EXTENT, 0.0f);
    }

    /**
     * commit writes synchronously on the calling thread, and the double fields are narrowed to
     * float, so values read back later carry only float precision.
     */
    private void saveToConfig() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        prefs.edit()
                .putInt(PREFS_CAMERA_ID, cameraModel.id)
                .putString(PREFS_CAMERA_NAME, cameraModel.name)
                .putInt(PREFS_CAMERA_WIDTH, cameraModel.width)
                .putInt(PREFS_CAMERA_HEIGHT, cameraModel.height)
                .putFloat(PREFS_CAMERA_FOCAL, (float)cameraModel.focal_length)
                .putFloat(PREFS_CAMERA_PIXEL, (float)cameraModel.pixel_size)
                .putInt(PREFS_CAMERA_PAYLOAD, cameraModel.payload)
                .putFloat(PREFS_CAMERA_SPEED, (float)cameraModel.camera_speed)
                .putFloat(PREFS_CAMERA_EXTENT, (float)cameraModel.extent)
                .commit();
    }

    /**
     * Does nothing when no cameras are known, which leaves listPopupWindow null. Names are listed
     * in the same order as cameraModels, so a clicked position indexes straight back into it.
     */
    private void showListPopupWindow() {
        if (cameraModels.size() > 0) {
            List<String> list = new ArrayList<>();
            for (int i=0; i<cameraModels.size(); i++) {
                list.add(cameraModels.get(i).name);
            }
            listPopupWindow = new ListPopupWindow(context);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.camera_spiner_text_item, list);
            listPopupWindow.setAdapter(adapter);
            listPopupWindow.setAnchorView(editName);
            listPopupWindow.setModal(true);
            listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Uses the list's own object rather than a copy; the form shows it, and
                    // confirm later builds a new model from the fields anyway.
                    cameraModel = cameraModels.get(position);
                    updateUI();
                    listPopupWindow.dismiss();
                }
            });
            listPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    listPopupWindow = null;
                    // Restores the down arrow; the touch listener measures this right-hand
                    // drawable to find its tap area.
                    editName.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.keyboard_arrow_down), null);
                }
            });
            listPopupWindow.show();
            editName.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.keyboard_arrow_up), null);
        }
    }

    /**
     * Reached only from the touch listener while listPopupWindow is non-null, and dismissing fires
     * the listener that resets it.
     */
    private void closeListPopupWindow() {
        listPopupWindow.dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle instance) {
        context = (CaptureActivity)getActivity();
        // Loaded once each time the dialog is created, and picks from the list read this snapshot.
        cameraModels = CameraModel.listCameras(context.getApplicationContext());
        for (int i=0; i<cameraModels.size(); i++) {
            Log.d("RockyCapture", String.format("%s", cameraModels.get(i).name));
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.dark_dialog);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.custom_camera, null);
        builder.setView(view);
        builder.setTitle(R.string.custom_camera);

        editName = (EditText)view.findViewById(R.id.editName);
        editWidth = (EditText)view.findViewById(R.id.editWidth);
        editHeight = (EditText)view.findViewById(R.id.editHeight);
        editFocal = (EditText)view.findViewById(R.id.editFocal);
        editPixel = (EditText)view.findViewById(R.id.editPixel);
        editSpeed = (EditText)view.findViewById(R.id.editSpeed);
        checkPalyload = (CheckBox)view.findViewById(R.id.checkPayload);
        editExtent = (EditText)view.findViewById(R.id.editExtent);

        // Tapping the drop-down arrow at the right edge toggles the camera list
        editName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Index 2 of getCompoundDrawables is the right-hand drawable. With a 600 px
                    // wide field and a 48 px arrow, a release at x 552 or more toggles the list.
                    if (event.getX() >= (editName.getWidth() - editName.getCompoundDrawables()[2].getBounds().width())) {
                        if (listPopupWindow == null) {
                            showListPopupWindow();
                        } else {
                            closeListPopupWindow();
                        }
                        // Consuming the event keeps the tap from also moving the cursor; taps
                        // elsewhere return false, so normal editing still works.
                        return true;
                    }
                }
                return false;
            }
        });

        // Ids of 255 and up are the id that confirm gives its own models, so in that case the
        // plan's model is copied. Otherwise the last custom values saved in preferences are shown.
        if (missionPlan.getCameraModel().id >= 255) {
            cameraModel = new CameraModel(missionPlan.getCameraModel());
        } else {
            readFromConfig();
        }
        // Needs both the views found above and cameraModel set, so it must stay after both.
        updateUI();

        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String name = editName.getText().toString();
                int width;
                int height;
                float focal;
                float pixel;
                float speed;
                float extent;
                try {
                    width = Integer.valueOf(editWidth.getText().toString());
                    height = Integer.valueOf(editHeight.getText().toString());
                    focal = Float.valueOf(editFocal.getText().toString());
                    pixel = Float.valueOf(editPixel.getText().toString());
                    speed = Float.valueOf(editSpeed.getText().toString());
                    extent = Float.valueOf(editExtent.getText().toString());
                } catch (NumberFormatException e) {
                    context.showToast(context.getString(R.string.camera_param_illegal));
                    return;
                }
                int payload = checkPalyload.isChecked() ? (int) 1 : (int) 0;
                // Only name, width, height, pixel size and speed are checked, and focal length and
                // extent pass as typed. On failure only a toast is shown and nothing is saved,
                // though the dialog still closes as AlertDialog buttons do.
                if (name.isEmpty() || width == 0 || height == 0 || pixel < 0.000001 || speed < 0.000001) {
                    context.showToast(context.getString(R.string.camera_param_illegal));
                } else {
                    // Always tagged 255, so reopening the dialog takes the copy branch above.
                    cameraModel = new CameraModel(name, 255, width, height, (double)focal, (double)pixel, (double)speed, payload, (double)extent);
                    missionPlan.setCameraModel(cameraModel);
                    // Replanning must follow setCameraModel so the routine uses the new camera,
                    // and the save comes after it so the stored plan holds that routine.
                    missionPlan.planRoutine();
                    missionPlan.save(context.getApplicationContext());
                    saveToConfig();
                    CameraModel.saveCamera(context.getApplicationContext(), cameraModel);
                    context.drawRoutine(true);

                    // Runs only after a successful save.
                    if (callback != null) {
                        callback.update();
                    }
                }
            }
        });
        return builder.create();
    }

    /**
     * The precision shown here is what confirm reads back. Focal length keeps two decimals, so
     * 20.125 shows as 20.13 and is saved as 20.13 if confirmed unedited. Pixel size keeps six
     * decimals, so 0.00394 shows as 0.003940.
     */
    public void updateUI() {
        editName.setText(cameraModel.name);
        editWidth.setText(String.format("%d", cameraModel.width));
        editHeight.setText(String.format("%d", cameraModel.height));
        editFocal.setText(String.format(Locale.US, "%.2f", cameraModel.focal_length));
        editPixel.setText(String.format(Locale.US, "%.6f", cameraModel.pixel_size));
        // Payload is stored as 1 or 0; any other value shows as unchecked, and confirm then writes
        // 0.
        checkPalyload.setChecked(cameraModel.payload == 1);
        editSpeed.setText(String.format(Locale.US, "%.3f", cameraModel.camera_speed));
        editExtent.setText(String.format(Locale.US, "%.3f", cameraModel.extent));
    }
}
