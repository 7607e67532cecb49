/*
 * Asks for a mission name and type, then resets the shared mission plan around the current map
 * centre. It switches the flight manager to mode 1, redraws the routine and DEM, and saves the
 * plan under the entered name. The plan and the flight manager both come from application-wide
 * singletons, read when the fragment object is constructed.
 */
package com.garvavio.rockycapture;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.garvavio.rockygs.AMapUtil;
import com.garvavio.rockygs.MissionPlan;
import com.garvavio.rockygs.RockyLatLng;

public class CommonMissionDialog extends DialogFragment {

    private CaptureActivity context = null;
    /**
     * Obtained at construction, so this dialog edits the same plan instance as the rest of the
     * app.
     */
    private MissionPlan missionPlan = CaptureApplication.getMissionPlanInstance();
    private CaptureFlightManager flightManager = CaptureApplication.getFlightManagerInstance();
    private EditText editName;
    private RadioButton radioArea, radioLine, radioWaypoint;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        context = ((CaptureActivity) getActivity());

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.dark_dialog);
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.create_common_mission, null);
        builder.setView(layout);
        builder.setTitle(R.string.create_common_mission);

        editName = layout.findViewById(R.id.editName);
        radioArea = layout.findViewById(R.id.radioArea);
        radioLine = layout.findViewById(R.id.radioLine);
        radioWaypoint = layout.findViewById(R.id.radioWaypoint);

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CommonMissionDialog.this.dismiss();
            }
        });

        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = editName.getText().toString();
                // AlertDialog buttons close the dialog after their listener runs, so an empty name
                // shows a toast and the dialog closes without creating a mission.
                if (name.isEmpty()) {
                    context.showToast(context.getString(R.string.mission_name_empty));
                    return;
                }
                // 默认选择面状航线
                int missonType = 0;
                // If more than one radio were checked, the later test wins, so waypoint overrides
                // line.
                if (radioLine.isChecked()) missonType = 1;
                if (radioWaypoint.isChecked()) missonType = 2;

                RockyLatLng mapCenter = context.getMapCenter();
                // With an invalid centre the plan is not reset, and no mode change, drawing or
                // saving takes place.
                if (AMapUtil.checkGpsCoordinate(mapCenter.latitude, mapCenter.longitude)) {
                    // Each reset passes the type as its third argument. Area and line share the
                    // same first float values and differ only in the last one (45 versus 0), while
                    // waypoint passes zero for the last four.
                    if (missonType == 0) {
                        missionPlan.reset(mapCenter, 0, 0, 120f, 5f, 0.8f, 0.7f, 45f);
                    } else if (missonType == 1) {
                        missionPlan.reset(mapCenter, 0, 1, 120f, 5f, 0.8f, 0.7f, 0f);
                    } else {
                        missionPlan.reset(mapCenter, 0, 2, 120f, 5f, 0f, 0f, 0f);
                    }
                } else {
                    return;
                }
                // Saving comes after the redraw, so the stored plan is the freshly reset one under
                // the entered name.
                flightManager.setCurrentMode(1);
                context.drawRoutine(true);
                context.drawDEM();
                missionPlan.save(context.getApplicationContext(), name);
            }
        });

        return builder.create();
    }
}
