/*
 * Lets the user start and stop a compass calibration through the shared flight manager and shows
 * its progress in a calibration view. The Start and Stop buttons check the manager's
 * compassCalibrating flag before calling it. A broadcast receiver is registered when the dialog is
 * built and passes each reported status and heading to the view. onDestroyView unregisters that
 * receiver and stops any calibration still running.
 */
package com.garvavio.rockycapture;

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

import androidx.fragment.app.DialogFragment;

public class CalibrateDialog extends DialogFragment {

    /**
     * Filled by casting getActivity(), so the host must be a CaptureActivity; it is used both to
     * register and to unregister the receiver.
     */
    private CaptureActivity context;
    private BroadcastReceiver mReceiver = null;

    private CompassCalibrateView viewCalib = null;

    private CaptureFlightManager mFlightManager = CaptureApplication.getFlightManagerInstance();

    /**
     * Becomes true on the first broadcast with status 0 or 1 and is never reset, so a status 4
     * that arrives before either of those does not dismiss the dialog.
     */
    private boolean calibrationStarted = false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        context = (CaptureActivity) getActivity();

        View view = LayoutInflater.from(context)
                .inflate(R.layout.calibrate_dialog, null);

        viewCalib = (CompassCalibrateView) view.findViewById(R.id.viewCalib);

        view.findViewById(R.id.btnStart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Presses while a calibration is already running are ignored, so the view's tags
                // are not reset in the middle of a run.
                if (mFlightManager.compassCalibrating) {
                    return;
                }

                // The view is reset only when the manager reports that the start succeeded; a
                // failed start leaves it unchanged.
                if (mFlightManager.startCompassCalibrate()) {
                    viewCalib.resetTags();
                }
            }
        });

        view.findViewById(R.id.btnStop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mFlightManager.compassCalibrating) {
                    return;
                }
                mFlightManager.stopCompassCalibrate();
            }
        });


        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("capture_update_compass_calibrate_status");

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("capture_update_compass_calibrate_status".equals(action)) {
                    // Missing extras default to status 0 and heading 0.0, so a bare broadcast
                    // still sets calibrationStarted.
                    int status = intent.getIntExtra("compass_calibrate_status", 0);
                    float heading = intent.getFloatExtra("compass_heading", 0.0f);
                    viewCalib.updateStatus(status, heading);

                    if (status == 0 || status == 1) {
                        if (!calibrationStarted) {
                            CalibrateDialog.this.calibrationStarted = true;
                        }
                    }

                    // Close once a calibration that was seen running reports status 4
                    if (calibrationStarted && status == 4) {
                        CalibrateDialog.this.dismiss();
                    }

                }
            }
        };

        // From API 33 a runtime receiver takes an export flag; RECEIVER_NOT_EXPORTED keeps other
        // apps' broadcasts out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.registerReceiver(mReceiver, iFilter, Context.RECEIVER_NOT_EXPORTED);
        else context.registerReceiver(mReceiver, iFilter);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.dark_dialog);
        alertDialog.setView(view);
        alertDialog.setTitle(R.string.calibrate_compass);

        return alertDialog.create();
    }

    @Override
    public void onDestroyView() {

        // Pairs with the registration in onCreateDialog, so no broadcast updates viewCalib after
        // its view is torn down.
        context.unregisterReceiver(mReceiver);

        // Closing the dialog mid-run stops the calibration, so it never continues without this
        // screen.
        if (mFlightManager.compassCalibrating) {
            mFlightManager.stopCompassCalibrate();
        }

        super.onDestroyView();
    }

}
