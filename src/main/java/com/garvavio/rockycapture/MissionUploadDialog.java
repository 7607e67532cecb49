/*
 * Shows a modal progress dialog while a flight mission uploads, then lets the user slide to
 * confirm take-off. onCreateDialog builds the view, wires the cancel button and the slider to the
 * shared flight manager, and registers a broadcast receiver. Update broadcasts run updateUI, which
 * reads the manager's upload counters, and hide broadcasts close the dialog. The receiver is
 * unregistered in onDestroyView, matching its registration when the dialog is created.
 */
package com.garvavio.rockycapture;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

public class MissionUploadDialog extends DialogFragment {
    private CaptureFlightManager mFlightManager = CaptureApplication.getFlightManagerInstance();
    TextView textProg;
    CircularProgressView progUpload;
    SeekBar seekConfirm;
    private Context context;
    private BroadcastReceiver mReceiver = null;

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        context = (CaptureActivity) getActivity();

        @SuppressLint("InflateParams") View view = layoutInflater.inflate(R.layout.mission_upload, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.dark_dialog);
        builder.setView(view);
        builder.setTitle(context.getString(R.string.mission_upload));

        textProg = view.findViewById(R.id.textProg);
        progUpload = view.findViewById(R.id.progUpload);
        progUpload.setProgress(0);
        seekConfirm = view.findViewById(R.id.seekConfirm);
        // The slider starts disabled and is enabled only by updateUI once the upload is complete,
        // so take-off cannot be requested early.
        seekConfirm.setEnabled(false);
        seekConfirm.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Sliding all the way confirms take-off
                if (progress == 100) {
                    mFlightManager.doTakeOff();
                    dismiss();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // With setCancelable(false) below, back presses and outside touches do not close the
        // dialog, so this button and the slider are the user's only ways out.
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
            mFlightManager.stopCurrentMission();
            dismiss();
        });
        builder.setCancelable(false);

        IntentFilter filter = new IntentFilter();
        filter.addAction("capture_update_mission_upload");
        filter.addAction("capture_hide_mission_upload");
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("capture_update_mission_upload".equals(action)) {
                    updateUI();
                } else if("capture_hide_mission_upload".equals(action)) {
                    dismiss();
                }
            }
        };
        // From Android 13 the receiver is registered as not exported, so only broadcasts from this
        // app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else context.registerReceiver(mReceiver, filter);
        return builder.create();
    }

    @Override
    public void onDestroyView() {
        // Uses the context saved in onCreateDialog, the same one the receiver was registered on.
        context.unregisterReceiver(mReceiver);
        super.onDestroyView();
    }

    @SuppressLint("DefaultLocale")
    public void updateUI() {
        // The numerator is cast to double to avoid integer division; for example, 6 uploaded
        // against 8 waypoints plus 2 actions gives 0.6, a bar at 60 and the text "6/10".
        double currentProg = (double) mFlightManager.currentWaypointsUpload / (mFlightManager.totalWaypointsUpload+mFlightManager.totalActionUpload);
        progUpload.setProgress((int)(currentProg*100));
        textProg.setText(String.format("%d/%d", mFlightManager.currentWaypointsUpload, (mFlightManager.totalWaypointsUpload+mFlightManager.totalActionUpload)));
        // Equals exactly 1 only when the uploaded count reaches the total, which replaces the
        // count text with the slide prompt.
        if (currentProg == 1) {
            textProg.setText(context.getString(R.string.slide_to_flight));
            seekConfirm.setEnabled(true);
        }
    }
}
