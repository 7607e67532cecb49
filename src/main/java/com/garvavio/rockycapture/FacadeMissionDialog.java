/*
 * Builds the dialog that creates a facade-inspection project from a name, an area or line mode,
 * and an optional KML/KMZ/CSV file chosen through a file picker. The picker's callback stores the
 * chosen path in strKML, and the confirm button reads it later. On confirm, the code takes one of
 * two paths. If no file is in use, the shared MissionPlan is reset around the map centre.
 * Otherwise the file is loaded and the first placemark's polygon becomes the plan. Either path
 * then saves the plan, switches the shared flight manager to this mission type and redraws the
 * route and terrain.
 */
package com.garvavio.rockycapture;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.fragment.app.DialogFragment;

import com.github.angads25.filepicker.controller.DialogSelectionListener;
import com.github.angads25.filepicker.model.DialogProperties;
import com.github.angads25.filepicker.view.FilePickerDialog;
import com.garvavio.androidkml.KmlReader;
import com.garvavio.androidkml.Placemark;
import com.garvavio.androidkml.Point;
import com.garvavio.rockygs.MissionPlan;
import com.garvavio.rockygs.PhotoMetricUser;
import com.garvavio.rockygs.RockyLatLng;

import java.io.File;
import java.util.List;

// 创建建筑巡检任务对话框
public class FacadeMissionDialog extends DialogFragment {
    // 任务类型
    private final int type = 1;
    private final int method = 0;
    /**
     * Assigned in onCreateDialog and used by every listener, so no listener may run before the
     * dialog has been created.
     */
    private CaptureActivity context = null;
    // 对话框界面控件
    private EditText editName;                   // 任务名称，也就是创建的工程名称
    private RadioButton radioArea;               // 区域模式
    private RadioButton radioLine;               // 路线模式
    private EditText editKML;                    // KML文件名称
    private CheckBox checkKML;                   // 是否用KML文件规划航线
    // 其他对象
    private MissionPlan missionPlan = CaptureApplication.getMissionPlanInstance();
    /**
     * Shared user instance whose loadKml(false) decides whether the KML option is usable and whose
     * createFacadeMission(true) gates the whole confirm action.
     */
    private PhotoMetricUser user = CaptureApplication.getUserInstance();
    private CaptureFlightManager flightManager = CaptureApplication.getFlightManagerInstance();
    // KML文件路径
    private String strKML = null;

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        // The hosting activity must be a CaptureActivity; any other host makes this cast throw
        // ClassCastException.
        context = (CaptureActivity) getActivity();
        AlertDialog.Builder alert = new AlertDialog.Builder(context, R.style.dark_dialog);
        // Inflated with a null parent because the AlertDialog supplies the container once setView
        // is called.
        View contentView = LayoutInflater.from(context).inflate(R.layout.create_facade_mission, null);
        alert.setView(contentView);
        alert.setTitle(R.string.create_facade_mission);
        // 初始化对话框界面控件
        editName = contentView.findViewById(R.id.editName);
        radioArea = contentView.findViewById(R.id.radioArea);
        radioLine = contentView.findViewById(R.id.radioLine);
        editKML = contentView.findViewById(R.id.editKML);
        checkKML = contentView.findViewById(R.id.checkKML);

        // 根据用户是否可加载KML设置是否可选
        if(user.loadKml(false))
            checkKML.setEnabled(true);
        else
            checkKML.setEnabled(false);
        // Only the file field's enabled state follows the box; a path picked earlier stays in
        // strKML after unchecking, which is why the confirm branch checks both.
        checkKML.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // KML文件选择框被勾选时，启用KML文件输入框
                editKML.setEnabled(checked);
            }
        });
        editKML.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 显示文件选择对话框
                DialogProperties properties = new DialogProperties();
                // The picker lists only files with these extensions.
                properties.extensions = new String[] {".kml", ".kmz", ".csv"};
                // Browsing starts at the root of external storage.
                properties.root = new File(String.valueOf(Environment.getExternalStorageDirectory()));
                final FilePickerDialog dialog = new FilePickerDialog(context, properties);
                dialog.setDialogSelectionListener(new DialogSelectionListener() {
                    @Override
                    public void onSelectedFilePaths(String[] files) {
                        // An empty selection leaves strKML as it was, so an earlier pick is kept.
                        if(files.length>0) {
                            strKML = files[0];
                            // 设置对话框文本框
                            int pos = strKML.lastIndexOf('/');
                            editKML.setText(strKML.substring(pos+1));
                        }
                    }
                });
                dialog.show();
            }
        });
        // 添加两个对话框按钮
        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 关闭对话框
                FacadeMissionDialog.this.dismiss();
            }
        });
        // Confirm requires a non-empty name and permission to create the mission. The name is not
        // trimmed, so a name of only spaces passes. If the permission check fails, nothing is
        // created and the dialog closes without a message.
        alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String prjName = editName.getText().toString();
                if (!prjName.isEmpty()) {
                    if(user.createFacadeMission(true)) {
                        // strKML becomes non-null once any file has been picked, so the KML box
                        // decides whether the KML branch is taken.
                        if(strKML == null || !checkKML.isChecked()) {
                            // 根据对话框参数新建一个工程
                            int mode = 0;
                            // Mode stays 0 unless the line button is checked, in which case it
                            // becomes 1.
                            boolean mode_area = radioArea.isChecked();    // 是否区域模式
                            boolean mode_line = radioLine.isChecked();    // 是否航线模式
                            if (mode_line) mode = 1;
                            // 使用地图中心点作为任务中心点
                            RockyLatLng homePos = context.getMapCenter();
                            // The plan is rebuilt around the current map centre with the fixed
                            // parameters given here. It is saved under the project name before the
                            // flight manager and the drawing calls read it.
                            missionPlan.reset(homePos, type, mode, 30, 5,
                                    0.8f, 0.7f, 0);
                            missionPlan.save(context.getApplicationContext(), prjName);
                            // 设置并显示航线
                            flightManager.setCurrentMode(type);
                            // 显示航线
                            context.drawRoutine(true);
                            // 显示地面
                            context.drawDEM();
                        }
                        else {
                            // 加载KML文件
                            MissionPlan.loadKML(context.getApplicationContext(), strKML, new KmlReader.Callback() {
                                // The parsed placemarks arrive through this callback rather than
                                // as a return value. The project name and radio state are
                                // therefore read from the dialog's fields at callback time.
                                @Override
                                public void onDocumentParsed(List<Placemark> placemarks) {
                                    // 读取多边形设置成KML
                                    if(placemarks.size()>0 && placemarks.get(0).getPolygon()!=null) {
                                        List<Point> points = placemarks.get(0).getPolygon();
                                        // Fewer than two points cannot form a usable outline, so
                                        // the load is rejected before anything is saved.
                                        if(points.size()<2) {
                                            context.showToast(context.getString(R.string.load_kml_failed));
                                            return;
                                        }
                                        // The KML permission is checked again here, so a polygon
                                        // is accepted only if the user may still load KML.
                                        if(user.loadKml(false)) {
                                            // 根据对话框参数新建一个工程
                                            int mode = 0;
                                            boolean mode_area = radioArea.isChecked();    // 是否区域模式
                                            boolean mode_line = radioLine.isChecked();    // 是否航线模式
                                            if (mode_line) mode = 1;
                                            // The polygon replaces the map-centre reset used in
                                            // the other branch; the mode is worked out the same
                                            // way from the radio buttons.
                                            missionPlan.setPolygon(points, 0,1, mode);
                                            missionPlan.save(context.getApplicationContext(), prjName);
                                            // 保存KML文件
                                            missionPlan.setKML(placemarks);
                                            missionPlan.saveKML(context.getApplicationContext());
                                            // 设置并显示航线
                                            flightManager.setCurrentMode(type);
                                            // 显示航线
                                            context.drawRoutine(true);
                                            // 显示地面
                                            context.drawDEM();
                                        }
                                        else {
                                            context.showToast(context.getString(R.string.load_kml_failed));
                                        }
                                    }
                                    else {
                                        context.showToast(context.getString(R.string.load_kml_failed));
                                    }
                                }
                            });
                        }
                    }

                } else {
                    // An empty name creates nothing; only this toast is shown.
                    context.showToast(context.getString(R.string.mission_name_empty));
                }
            }
        });

        return alert.create();
    }
}
