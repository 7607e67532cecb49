/*
 * Before takeoff, this dialog summarises the planned flight from the shared MissionPlan and flight
 * manager: height and ground resolution, route length, time and photo count, end and link-loss
 * actions, and return-home settings. Confirming clears the stored trace and then starts the
 * flight; cancelling only closes the dialog.
 */
package com.garvavio.rockycapture;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.garvavio.rockygs.MissionPlan;

import java.util.ArrayList;
import java.util.List;

// 飞行前确认对话框
public class FlightConfirmDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // 通过APP获取管理器和实例引用
        CaptureFlightManager flightManager = CaptureApplication.getFlightManagerInstance();
        FragmentActivity context = getActivity();
        View contentView = LayoutInflater.from(context).inflate(R.layout.flight_confirm, null);
        // 对话框界面引用
        TextView textHeight = contentView.findViewById(R.id.textHeight);
        TextView textFlight = contentView.findViewById(R.id.textFlight);
        TextView textAction = contentView.findViewById(R.id.textAction);
        TextView textGohome = contentView.findViewById(R.id.textGohome);
        // 任务结束行为
        List<String> end_actions = new ArrayList<>();
        end_actions.add(getString(R.string.finish_non_action));
        end_actions.add(getString(R.string.finish_go_home));
        end_actions.add(getString(R.string.finish_lan));
        end_actions.add(getString(R.string.finish_go_first));
        // 失控行为
        List<String> con_lost_actions = new ArrayList<>();
        con_lost_actions.add(getString(R.string.finish_hover));
        con_lost_actions.add(getString(R.string.land_here));
        con_lost_actions.add(getString(R.string.finish_go_home));
        con_lost_actions.add(getString(R.string.finish_unknown));

        // Index 0 or 1 is chosen from the boolean mSmartRTH.
        List<String> rth = new ArrayList<>();
        rth.add(getString(R.string.disabled));
        rth.add(getString(R.string.enabled));

        MissionPlan missionPlan = CaptureApplication.getMissionPlanInstance();
        // The height is truncated toward zero for display, so 45.9 shows as 45.
        int flightHeight = (int)missionPlan.getFlightHeight();
        // The resolution index is the current mode minus one, and the value is scaled by 100, so
        // 0.025 is shown as 2.5.
        double res = missionPlan.getGroundResolution(flightManager.getCurrentMode()-1) * 100.0;
        double length = flightManager.mFlightLength;
        double time = flightManager.mFlightTime;
        int count = flightManager.mCaptureCount;
        // 显示参数
        textHeight.setText(String.format(getString(R.string.flight_height_text), flightHeight, res));
        // The time is split by 60 into a quotient and a remainder, so 754 gives 12 and 34; the
        // length is truncated to an int.
        textFlight.setText(String.format(getString(R.string.flight_confirm_text), (int)length, (int)(time/60), (int)(time%60), count));
        textAction.setText(String.format(getString(R.string.flight_action_text), end_actions.get(flightManager.mMissionFinishAction), flightManager.mLostExitMission?con_lost_actions.get(flightManager.mConLostAction):con_lost_actions.get(3)));
        textGohome.setText(String.format(getString(R.string.flight_gohome_text), flightManager.mGoHomeHeight, rth.get(flightManager.mSmartRTH?1:0)));

        // 构造对话框界面
        AlertDialog.Builder alert = new AlertDialog.Builder(context, R.style.dark_dialog);
        alert.setView(contentView);
        alert.setTitle(getString(R.string.flight_confirm_title));
        // 确定按钮处理
        alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // 关闭对话框
                FlightConfirmDialog.this.dismiss();
                // The old trace is cleared before takeOff so the new flight's track starts empty.
                CaptureApplication.getInstance().clearTrace();
                // 启动飞行任务
                CaptureApplication.getFlightManagerInstance().takeOff();
            }
        });

        // 取消按钮处理
        alert.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                FlightConfirmDialog.this.dismiss();
            }
        });

        return alert.create();
    }
}
