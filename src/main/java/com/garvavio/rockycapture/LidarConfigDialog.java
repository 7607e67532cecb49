/*
 * Shows LiDAR recording controls and state. Start, Stop and Pause buttons call the shared flight
 * manager, and three text views mirror recording status, recording time and IMU status. Values
 * arrive two ways: a broadcast receiver registered in onCreateDialog reacts to three update
 * actions, and updateUI pulls the same values from the flight manager on demand. Both paths map
 * status codes to the same strings, so a new code must be added in both places. The receiver is
 * registered on the host activity and removed in onDestroyView, so those two calls must stay
 * paired.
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
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

public class LidarConfigDialog extends DialogFragment {
    private CaptureActivity context;
    TextView textRecordStatus;
    TextView textRecordTime;
    TextView textImuStatus;
    Button btnStart;
    Button btnStop;
    Button btnPause;
    /**
     * Taken from the application-wide instance when the fragment is constructed. The buttons, the
     * pause toggle and updateUI therefore all act on the same manager the rest of the app uses.
     */
    CaptureFlightManager mFlightManager = CaptureApplication.getFlightManagerInstance();
    /**
     * Kept in a field so onDestroyView can unregister exactly the receiver that onCreateDialog
     * registered.
     */
    private BroadcastReceiver mReceiver = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The host must be a CaptureActivity, or this cast throws. The same reference is later
        // used to register and unregister the receiver and to load strings, so nothing else here
        // works before this line runs.
        context = (CaptureActivity)getActivity();
        View view = LayoutInflater.from(context).inflate(R.layout.lidar_config, null);
        textRecordStatus = (TextView) view.findViewById(R.id.textLidarRecordStatus);
        textRecordTime = (TextView) view.findViewById(R.id.textLidarRecordTime);
        textImuStatus = (TextView) view.findViewById(R.id.textImuStatus);
        btnStart = (Button) view.findViewById(R.id.btnStart);
        btnStop = (Button) view.findViewById(R.id.btnStop);
        btnPause = (Button) view.findViewById(R.id.btnPause);

        // Only these three actions reach the receiver, and each carries its value in an extra
        // whose name matches the action.
        IntentFilter filter = new IntentFilter();
        filter.addAction("capture_update_lidar_record_status");
        filter.addAction("capture_update_lidar_record_time");
        filter.addAction("capture_update_lidar_imu_status");
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("capture_update_lidar_record_status".equals(action)) {
                    // A missing extra reads as 0 and is shown as starting. Codes 0 to 5 map to
                    // starting, started, paused, resumed, stopping and stopped. Only code 2
                    // relabels the pause button as resume; every other code, unknown ones
                    // included, sets it back to pause.
                    int status = intent.getIntExtra("lidar_record_status", 0);
                    if (status == 0) {
                        textRecordStatus.setText(context.getString(R.string.lidar_record_starting));
                        btnPause.setText(context.getString(R.string.pause));
                    } else if (status == 1) {
                        textRecordStatus.setText(context.getString(R.string.lidar_record_started));
                        btnPause.setText(context.getString(R.string.pause));
                    } else if (status == 2) {
                        textRecordStatus.setText(context.getString(R.string.lidar_record_pause));
                        btnPause.setText(context.getString(R.string.resume));
                    } else if (status == 3) {
                        textRecordStatus.setText(context.getString(R.string.lidar_record_resume));
                        btnPause.setText(context.getString(R.string.pause));
                    } else if (status == 4) {
                        textRecordStatus.setText(context.getString(R.string.lidar_record_stopping));
                        btnPause.setText(context.getString(R.string.pause));
                    } else if (status == 5) {
                        textRecordStatus.setText(context.getString(R.string.lidar_record_stopped));
                        btnPause.setText(context.getString(R.string.pause));
                    } else {
                        textRecordStatus.setText(context.getString(R.string.lidar_record_unknown));
                        btnPause.setText(context.getString(R.string.pause));
                    }
                } else if ("capture_update_lidar_record_time".equals(action)) {
                    long time = intent.getLongExtra("lidar_record_time", 0);
                    // A zero or negative time leaves the previous text in place. A positive value
                    // is treated as epoch milliseconds and formatted as local date and time.
                    if (time > 0) {
                        String text = DateFormat.format("yyyy-MM-dd HH:mm:ss", time).toString();
                        textRecordTime.setText(text);
                    }
                } else if ("capture_update_lidar_imu_status".equals(action)) {
                    int status = intent.getIntExtra("lidar_imu_status", 0);
                    // Only codes 0 (preheating) and 1 (preheated) change the text; any other code
                    // leaves it as it was.
                    if (status == 0) {
                        textImuStatus.setText(context.getString(R.string.imu_preheating));
                    } else if (status == 1) {
                        textImuStatus.setText(context.getString(R.string.imu_preheated));
                    }
                }
            }
        };
        // Registered again every time the dialog is built; onDestroyView undoes each registration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else context.registerReceiver(mReceiver, filter);

        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFlightManager.startLidarRecord();
            }
        });
        btnStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFlightManager.stopLidarRecord();
            }
        });
        btnPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tap acts on the manager's current status, not on the button label. Status 1
                // pauses, status 2 resumes, and every other code makes the tap do nothing.
                int status = mFlightManager.getLidarRecordStatus();
                if (status == 1) {
                    mFlightManager.pauseLidarRecord();
                } else if (status == 2) {
                    mFlightManager.resumeLidarRecord();
                }
            }
        });

        // Runs each time the dialog is built, after the listeners are attached and before the
        // dialog is returned.
        mFlightManager.initLidar(true);

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.dark_dialog);
        builder.setView(view);
        builder.setTitle(getString(R.string.lidar_config));
        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onDestroyView() {
        // Must balance the registration in onCreateDialog. Context.unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered.
        context.unregisterReceiver(mReceiver);
        super.onDestroyView();
    }

    /**
     * Pulls the current state from the flight manager instead of waiting for broadcasts, using the
     * same code-to-text mapping as the receiver. The views and context are assigned only in
     * onCreateDialog, so calling this earlier throws NullPointerException.
     */
    public void updateUI() {
        int status = mFlightManager.getLidarRecordStatus();
        if (status == 0) {
            textRecordStatus.setText(context.getString(R.string.lidar_record_starting));
            btnPause.setText(context.getString(R.string.pause));
        } else if (status == 1) {
            textRecordStatus.setText(context.getString(R.string.lidar_record_started));
            btnPause.setText(context.getString(R.string.pause));
        } else if (status == 2) {
            textRecordStatus.setText(context.getString(R.string.lidar_record_pause));
            btnPause.setText(context.getString(R.string.resume));
        } else if (status == 3) {
            textRecordStatus.setText(context.getString(R.string.lidar_record_resume));
            btnPause.setText(context.getString(R.string.pause));
        } else if (status == 4) {
            textRecordStatus.setText(context.getString(R.string.lidar_record_stopping));
            btnPause.setText(context.getString(R.string.pause));
        } else if (status == 5) {
            textRecordStatus.setText(context.getString(R.string.lidar_record_stopped));
            btnPause.setText(context.getString(R.string.pause));
        } else {
            textRecordStatus.setText(context.getString(R.string.lidar_record_unknown));
            btnPause.setText(context.getString(R.string.pause));
        }

        // Unlike the receiver, this path shows N/A for a non-positive time instead of keeping the
        // old text.
        long time = mFlightManager.getLidarRecordTime();
        if (time > 0) {
            String text = DateFormat.format("yyyy-MM-dd HH:mm:ss", time).toString();
            textRecordTime.setText(text);
        } else {
            textRecordTime.setText("N/A");
        }

        // The status variable is reused for the IMU code. Codes other than 0 and 1 leave the IMU
        // text unchanged.
        status = mFlightManager.getLidarImuStatus();
        if (status == 0) {
            textImuStatus.setText(context.getString(R.string.imu_preheating));
        } else if (status == 1) {
            textImuStatus.setText(context.getString(R.string.imu_preheated));
        }
    }
}
