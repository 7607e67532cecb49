/*
 * Shows the take-off configuration dialog, which reads and writes settings on the shared
 * CaptureFlightManager: the action when the mission finishes, the action when the connection is
 * lost, and hidden advanced heights. The spinners write a choice to the flight manager as soon as
 * it is selected. The height fields are parsed only when the positive button is pressed. After
 * that, prepareMission decides whether FlightConfirmDialog is shown next.
 */
package com.garvavio.rockycapture;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.garvavio.rockygs.MissionPlan;

import java.util.ArrayList;
import java.util.List;

public class TakeOffDialog extends DialogFragment {

    private CaptureFlightManager mFlightManager = CaptureApplication.getFlightManagerInstance();
    private MissionPlan mMission = CaptureApplication.getMissionPlanInstance();
    private Spinner mSpinnerFinishAction;
    private Spinner mSpinnerLostAction;

    //advanced options
    private EditText editSafeHeight;
    private EditText editHeight;
    private LinearLayout layoutGroundHeight;
    private LinearLayout layoutWarning;
    private LinearLayout layoutSafeHeight;
    /**
     * Time of the previous tap on either action label, used to detect a fast tap sequence.
     */
    private long lastTime = 0;
    private int clickCount = 0;


    /**
     * Shared by both action labels, so taps on either count toward one sequence. A tap more than
     * 500 ms after the previous one resets the count to 0, and the first tap always does because
     * lastTime starts at 0. Nine taps, each within 500 ms of the last, reach 8 and reveal the
     * advanced rows, then the count starts over.
     */
    private View.OnClickListener textClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            long time = System.currentTimeMillis();
            if (time - lastTime < 500) {
                clickCount++;
                if (clickCount >= 8) {
                    clickCount = 0;
                    CaptureApplication.getInstance().showToast(getString(R.string.show_advanced_options));
                    // The safe-height row appears only with a DEM, matching the positive button,
                    // which reads that field only when hasDem is true.
                    if(mMission.hasDem()) {
                        layoutSafeHeight.setVisibility(View.VISIBLE);
                    }
                    layoutGroundHeight.setVisibility(View.VISIBLE);
                    layoutWarning.setVisibility(View.VISIBLE);
                }
            } else {
                clickCount = 0;
            }
            lastTime = time;
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final FragmentActivity activity = getActivity();
        LayoutInflater inflater = LayoutInflater.from(activity);
        View dialogView = inflater.inflate(R.layout.flight_config, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.dark_dialog);

        builder.setView(dialogView);

        mSpinnerFinishAction = dialogView.findViewById(R.id.spinnerFinishAction);
        List<String> dataList = new ArrayList<>();
        dataList.add(getString(R.string.finish_non_action));
        dataList.add(getString(R.string.finish_go_home));
        dataList.add(getString(R.string.finish_lan));
        dataList.add(getString(R.string.finish_go_first));
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.takeoff_spiner_text_item, dataList);
        adapter.setDropDownViewResource(R.layout.takeoff_spiner_dropdown_item);
        mSpinnerFinishAction.setAdapter(adapter);
        // The spinner index is the stored value, so the order of the four entries above must match
        // the flight manager's finish-action numbering.
        mSpinnerFinishAction.setSelection(mFlightManager.mMissionFinishAction);
        mSpinnerFinishAction.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                mFlightManager.mMissionFinishAction = i;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        mSpinnerLostAction = dialogView.findViewById(R.id.spinnerLostAction);
        dataList = new ArrayList<>();
        dataList.add(getString(R.string.finish_hover));
        dataList.add(getString(R.string.land_here));
        dataList.add(getString(R.string.finish_go_home));
        dataList.add(getString(R.string.keep_flight));
        adapter = new ArrayAdapter<>(activity, R.layout.takeoff_spiner_text_item, dataList);
        adapter.setDropDownViewResource(R.layout.takeoff_spiner_dropdown_item);
        mSpinnerLostAction.setAdapter(adapter);
        // Index 3, "keep flight", is not passed as a lost action; it stands for mLostExitMission
        // being false, so it is selected whenever the mission is not set to exit.
        if (!mFlightManager.mLostExitMission) {
            mSpinnerLostAction.setSelection(3);
        } else {
            mSpinnerLostAction.setSelection(mFlightManager.mConLostAction);
        }
        mSpinnerLostAction.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Indexes 0 to 2 are passed on as the lost action; index 3 only clears the exit
                // flag and leaves the earlier lost action unchanged.
                if (i == 3) {
                    mFlightManager.mLostExitMission = false;
                } else {
                    mFlightManager.mLostExitMission = true;
                    mFlightManager.setLostAction(i);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        TextView textView = dialogView.findViewById(R.id.textFinishAction);
        textView.setOnClickListener(textClickListener);
        textView = dialogView.findViewById(R.id.textLostAction);
        textView.setOnClickListener(textClickListener);

        //get elements
        layoutGroundHeight = dialogView.findViewById(R.id.layoutGroundHeight);
        layoutWarning = dialogView.findViewById(R.id.layoutWarning);
        layoutSafeHeight = dialogView.findViewById(R.id.layoutSafeHeight);

        // Without a DEM the safe-height row is always hidden; with one, it starts hidden only
        // while the safe height equals 500.
        if(mMission.hasDem()) {
            if (mFlightManager.getSafeHeight() == 500) {
                layoutSafeHeight.setVisibility(View.GONE);
            } else {
                layoutSafeHeight.setVisibility(View.VISIBLE);
            }
        }else{
            layoutSafeHeight.setVisibility(View.GONE);
        }

        editSafeHeight = dialogView.findViewById(R.id.editSafeHeight);
        // %.0f rounds to whole units, so a stored 35.6 shows as 36, and pressing the positive
        // button saves the rounded value.
        editSafeHeight.setText(String.format("%.0f", mFlightManager.getSafeHeight()));
        editHeight = dialogView.findViewById(R.id.editHeight);
        editHeight.setText(String.format("%.0f", mFlightManager.getHoemAboveGround()));

        // A nonzero home height shows its row and warning without the tap sequence, so a value
        // that is set stays visible and can be edited.
        if (mFlightManager.getHoemAboveGround() != 0) {
            layoutWarning.setVisibility(View.VISIBLE);
            layoutGroundHeight.setVisibility(View.VISIBLE);
        }

        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                //height above ground
                String value = editHeight.getText().toString();
                // Empty or non-numeric text throws NumberFormatException, which is caught and
                // leaves the stored height unchanged; "NaN" parses and is filtered out by the
                // check below.
                try {
                    double height = Double.parseDouble(value);
                    if(!Double.isNaN(height)) {
                        mFlightManager.setHomeAboveGround(height);
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }

                if(mMission.hasDem()) {
                    //height of safety if has dem
                    value = editSafeHeight.getText().toString();
                    try {
                        double height = Double.parseDouble(value);
                        if(!Double.isNaN(height)) {
                            mFlightManager.setSafeHeight(height);
                        }
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }

                // The dialog closes before prepareMission; the confirm dialog follows only when it
                // returns true.
                dismiss();

                if(mFlightManager.prepareMission()){
                    FlightConfirmDialog dlg = new FlightConfirmDialog();
                    dlg.show(getActivity().getSupportFragmentManager(),"Flight confirm");
                }
            }
        });

        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dismiss();
            }
        });

        builder.setTitle(getString(R.string.takeoff_config));

        return builder.create();
    }

}
