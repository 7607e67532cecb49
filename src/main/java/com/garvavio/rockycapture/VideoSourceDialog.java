/*
 * Lets the user pick primary and secondary camera feeds from four fixed sources and, on
 * confirmation, hands the chosen pair to the shared flight manager. onCreateDialog fetches the
 * manager, builds the view and fills both spinners from one name list whose order matches
 * videoIndex. updateData reads the manager's current videoSource1 and videoSource2 and moves each
 * spinner to the matching entry. Because updateData uses the manager and spinner fields set in
 * onCreateDialog, it must run only after the dialog has been created.
 */
package com.garvavio.rockycapture;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import dji.common.airlink.PhysicalSource;

import java.util.ArrayList;
import java.util.List;

public class VideoSourceDialog extends DialogFragment {
    private CaptureFlightManager mFlightManager;
    private Spinner mSpinnerPrimaryCamera;
    private Spinner mSpinnerSecondaryCamera;
    // Spinner positions map to these sources, in the same order as the camera name list
    private final PhysicalSource[] videoIndex = {
            PhysicalSource.LEFT_CAM,
            PhysicalSource.RIGHT_CAM,
            PhysicalSource.TOP_CAM,
            PhysicalSource.FPV_CAM
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The manager is fetched here rather than in a constructor, so updateData depends on this
        // method having run first.
        mFlightManager = CaptureApplication.getFlightManagerInstance();
        final FragmentActivity activity = getActivity();
        final LayoutInflater inflater = LayoutInflater.from(activity);
        final View view = inflater.inflate(R.layout.video_source_dialog, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.dark_dialog);
        builder.setView(view);

        // Order must match videoIndex: a spinner position is used directly as an index, so
        // position 2 selects TOP_CAM.
        final List<String> cameraNames = new ArrayList<>();
        cameraNames.add(getString(R.string.left_camera));
        cameraNames.add(getString(R.string.right_camera));
        cameraNames.add(getString(R.string.top_camera));
        cameraNames.add(getString(R.string.fpv_camera));

        mSpinnerPrimaryCamera = (Spinner)view.findViewById(R.id.spinnerPrimaryCamera);
        final ArrayAdapter<String> camera1Adapter = new ArrayAdapter<>(activity, R.layout.takeoff_spiner_text_item, cameraNames);
        camera1Adapter.setDropDownViewResource(R.layout.takeoff_spiner_dropdown_item);
        mSpinnerPrimaryCamera.setAdapter(camera1Adapter);
        mSpinnerSecondaryCamera = (Spinner)view.findViewById(R.id.spinnerSecondaryCamera);
        // Each spinner gets its own adapter over the same name list, so the two selections stay
        // independent.
        final ArrayAdapter<String> camera2Adapter = new ArrayAdapter<>(activity, R.layout.takeoff_spiner_text_item, cameraNames);
        camera2Adapter.setDropDownViewResource(R.layout.takeoff_spiner_dropdown_item);
        mSpinnerSecondaryCamera.setAdapter(camera2Adapter);

        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                final int position1 = mSpinnerPrimaryCamera.getSelectedItemPosition();
                    final int position2 = mSpinnerSecondaryCamera.getSelectedItemPosition();
                    // Spinner returns -1 when nothing is selected; the guard then skips the
                    // update, but the dialog is still dismissed.
                    if (position1 >= 0 && position2 >= 0) {
                        // For example, primary at position 0 and secondary at 3 send LEFT_CAM and
                        // FPV_CAM.
                        mFlightManager.setVideoSource(videoIndex[position1], videoIndex[position2]);
                    }
                dismiss();
            }
        });

        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Cancelling leaves the manager's video sources unchanged.
                dismiss();
            }
        });

        builder.setTitle(getString(R.string.video_channel));

        return builder.create();
    }

    /**
     * If a current source matches none of the four entries, that spinner keeps whatever selection
     * it already had.
     */
    public void updateData() {
        for (int ii = 0; ii < videoIndex.length; ii++) {
            if (mFlightManager.videoSource2 == videoIndex[ii]) {
                mSpinnerSecondaryCamera.setSelection(ii);
                break;
            }
        }
        for (int ii = 0; ii < videoIndex.length; ii++) {
            if (mFlightManager.videoSource1 == videoIndex[ii]) {
                mSpinnerPrimaryCamera.setSelection(ii);
                break;
            }
        }
    }
}
