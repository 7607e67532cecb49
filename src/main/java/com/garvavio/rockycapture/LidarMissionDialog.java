/*
 * Collects settings for a new LiDAR mission and builds it in the shared mission plan, either from
 * a picked boundary file or around the current map centre. The positive button checks for a
 * non-empty name and the user's permissions. It then goes to createKmlMission, through selectKML
 * when the file holds several placemarks, or resets the plan around the map centre. Both paths
 * save the plan and then either run importDem, which fetches or reads terrain on a worker thread,
 * or go straight to updateMission, which plans the route and redraws on the UI thread. The fields
 * strDem, strKML, mode and ext carry the user's choices between these steps.
 */
package com.garvavio.rockycapture;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import com.garvavio.rockygs.DEMTile;
import com.garvavio.rockygs.MissionPlan;
import com.garvavio.rockygs.PhotoMetricUser;
import com.garvavio.rockygs.Point3D;
import com.garvavio.rockygs.RockyLatLng;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LidarMissionDialog extends DialogFragment {
    private CaptureActivity context = null;
    private EditText editName;
    private CheckBox checkDEM;
    private CheckBox checkKML;
    private EditText textDEM;
    private EditText textKML;
    private ProgressDialog progressDialog;
    /**
     * Mission type and method codes, passed unchanged to the plan in both the KML path and the
     * map-centre path.
     */
    private final int type = 7;
    private final int method = 0;
    /**
     * 0 for area and 1 for line, read from the radio buttons just before use. If neither radio is
     * checked, the last value is kept.
     */
    private int mode = 0;
    /**
     * Null means no local DEM file was picked, so importDem downloads the global DEM instead of
     * reading a file.
     */
    private String strDem = null;
    /**
     * Path of the picked boundary file, null until the picker returns a selection.
     */
    private String strKML = null;
    private CheckBox checkDivide;
    private EditText textArea;
    private MissionPlan missionPlan = CaptureApplication.getMissionPlanInstance();
    private PhotoMetricUser user = CaptureApplication.getUserInstance();
    private CheckBox checkM300;
    private RadioButton radioArea;
    private RadioButton radioLine;
    /**
     * Area handed to readGlobalDem. The map-centre path fills it with a corner 0.0025 degrees
     * below the centre in latitude and longitude and a span of 0.005 in each. The KML path
     * replaces the whole array with the plan's KML extent.
     */
    private double[] ext = new double[4];
    private CaptureFlightManager flightManager = CaptureApplication.getFlightManagerInstance();

    /**
     * Runs after the plan is saved and any DEM is loaded. It may be called from a worker thread,
     * which is why the drawing is posted to the UI thread.
     */
    private void updateMission() {
        // 如果不是用kml，将航线移中到DEM中心
        if ((strKML == null || !checkKML.isChecked()) && strDem != null && checkDEM.isChecked()) {
            // Only a picked local DEM file triggers the move. With the downloaded DEM, strDem is
            // null and the plan stays where it was placed.
            DEMTile demTile = missionPlan.getDemTile();
            // Centre of the tile grid: latitude y0 + ny*deltaY/2 and longitude x0 + nx*deltaX/2.
            // For example, y0 = 30, ny = 1000 and deltaY = 0.0001 give latitude 30.05.
            RockyLatLng center = new RockyLatLng(demTile.y0 + demTile.ny * demTile.deltaY / 2.0, demTile.x0 + demTile.nx * demTile.deltaX / 2.0);
            missionPlan.moveTargetPoints(center);
            // Saved again so the stored plan holds the shifted points before routing.
            missionPlan.save(context.getApplicationContext());
        }
        // planning routine
        missionPlan.planRoutine();
        // save current DEM
        missionPlan.saveDEM(context);

        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread because the drawing calls that follow touch the map views;
                // the flight manager is switched to mode 1 before drawing.
                flightManager.setCurrentMode(1);
                // draw current mission plan
                context.drawRoutine(true);
                // draw current DEM
                context.drawDEM();
            }
        });
    }

    /**
     * Loads terrain on a worker thread behind a non-cancellable progress dialog, so the user
     * cannot start another mission meanwhile. updateMission always runs afterwards, whether or not
     * the terrain loaded.
     */
    private void importDem() {
        if (strDem == null) {
            // Download path: the horizontal bar's maximum comes from onStart's total, and
            // onProgress advances it.
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("Downloading DEM...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    missionPlan.readGlobalDem(ext[0], ext[1], ext[2], ext[3],
                            new DEMTile.DownloadCallback() {
                                @Override
                                public void onStart(int total) {
                                    progressDialog.setMax(total);
                                }

                                @Override
                                public void onProgress(int progress) {
                                    progressDialog.setProgress(progress);
                                }

                                @Override
                                public void onEnd(boolean ok) {
                                    progressDialog.dismiss();
                                    // On a failed download the DEM tile is deleted and an alert
                                    // shown, but the mission is still planned and drawn.
                                    if (!ok) {
                                        missionPlan.deleteDemTile();
                                        context.showAlert(context.getString(R.string.download_dem_fail));
                                    }
                                    updateMission();
                                }
                            });
                }
            }).start();
        } else {
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("Loading DEM...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Reads the picked file, then plans and draws before the spinner is dismissed.
                    missionPlan.readDemFile(strDem);
                    updateMission();
                    progressDialog.dismiss();
                }
            }).start();
        }
    }

    /**
     * Turns one placemark's polygon into one or more saved missions. It is called directly after
     * parsing or from selectKML once the user picks a placemark.
     */
    private void createKmlMission(Placemark placemark) {
        String missionName = editName.getText().toString();
        boolean isDivide = checkDivide.isChecked();

        List<Point> polygon = placemark.getPolygon();
        if (radioArea.isChecked()) {
            mode = 0;
        } else if (radioLine.isChecked()) {
            mode = 1;
        }
        if (isDivide) {
            ArrayList<Point3D> latLngList = new ArrayList<>();
            // The limit is the typed number times 1e6, so 2.5 becomes 2,500,000. Empty or
            // non-numeric text shows a toast and no mission is created.
            double acreLimit;
            try {
                acreLimit = Double.parseDouble(textArea.getText().toString()) * 1e6;
            } catch (NumberFormatException e) {
                context.showToast("Invalid area");
                return;
            }
            for (int i = 0; i < polygon.size(); i++) {
                Point point = polygon.get(i);
                latLngList.add(new Point3D(point.getLatitude(), point.getLongitude(), point.getHeight()));
            }

            // The list starts with the undivided placemark, followed by one placemark per part, so
            // saveKML stores the outline and all parts together.
            List<Placemark> placemarkList = new ArrayList<>();
            placemarkList.add(placemark);
            ArrayList<ArrayList<Point3D>> divideList = MissionPlan.divideMission(latLngList, acreLimit);
            int tableId = 0;
            for (int i = 0; i < divideList.size(); i++) {
                ArrayList<Point3D> latLngList2 = divideList.get(i);
                List<Point> polygon2 = new ArrayList<>();
                for (int k = 0; k < latLngList2.size(); k++) {
                    Point3D point3D = latLngList2.get(k);
                    polygon2.add(new Point(point3D.latitude, point3D.longitude, point3D.altitude));
                }
                Placemark placemark1 = new Placemark();
                placemark1.setPolygon(polygon2);
                placemarkList.add(placemark1);
                // Each part overwrites the plan's polygon before it is saved under the name with a
                // 1-based suffix, such as name[1] and name[2].
                missionPlan.setPolygon(polygon2, method, type, mode);
                if (checkM300.isChecked()) {
                    missionPlan.setM300(1);
                }
                // The first part's save produces the table id that is kept. Later parts pass that
                // id in both extra arguments of save.
                if (i == 0) {
                    missionPlan.save(context.getApplicationContext(), missionName + String.format("[%d]", i+1));
                    tableId = missionPlan.getTableID();
                } else {
                    missionPlan.save(context.getApplicationContext(), missionName + String.format("[%d]", i+1), tableId, tableId);
                }
            }
            // 重新读入第一个id
            missionPlan.read(context.getApplicationContext(), tableId);
            // 保存所有分区
            missionPlan.setKML(placemarkList);
            // The plan was re-read by the first part's table id just before, so the full placemark
            // list is stored with that part loaded.
            missionPlan.saveKML(context.getApplicationContext());
        } else {
            missionPlan.setPolygon(polygon, method, type, mode);
            if (checkM300.isChecked()) {
                missionPlan.setM300(1);
            }
            missionPlan.save(context.getApplicationContext(), missionName);
            missionPlan.setKML(placemark);
            missionPlan.saveKML(context.getApplicationContext());
        }

        // The plan's KML extent replaces ext, so a global DEM download covers the boundary rather
        // than the map centre.
        ext = missionPlan.getKmlExtent();

        if (checkDEM.isChecked()) {
            // 开始导入DEM
            importDem();
        } else {
            updateMission();
        }
    }

    /**
     * Lets the user choose one placemark from a file that holds several. Labels are 1-based:
     * placemarks A and B become [1]A and [2]B.
     */
    private void selectKML(List<Placemark> placemarkList) {
        int MAX = placemarkList.size();
        String shape_list[] = new String[MAX];
        for (int i = 0; i < MAX; i++) {
            shape_list[i] = String.format("[%d]", i + 1) + placemarkList.get(i).getName();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.dark_dialog);
        // -1 means nothing is preselected. A tap dismisses the list and builds the mission from
        // that placemark at once. The list cannot be cancelled, so a choice is required.
        builder.setSingleChoiceItems(shape_list, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int lastSelected) {
                dialogInterface.dismiss();
                if (lastSelected >= 0) {
                    Placemark placemark = placemarkList.get(lastSelected);
                    createKmlMission(placemark);
                }
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The host must be a CaptureActivity; its map centre, toasts, alerts and drawing calls are
        // all used later.
        context = (CaptureActivity)getActivity();
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.dark_dialog);
        View view = LayoutInflater.from(context).inflate(R.layout.create_lidar_mission, null);
        builder.setView(view);
        builder.setTitle(R.string.create_lidar_mission);

        editName = (EditText) view.findViewById(R.id.editName);
        checkDEM = (CheckBox)view.findViewById(R.id.checkDEM);
        checkKML = (CheckBox)view.findViewById(R.id.checkKML);
        checkDivide = (CheckBox)view.findViewById(R.id.checkDivide);
        textDEM = (EditText)view.findViewById(R.id.textDEM);
        textKML = (EditText)view.findViewById(R.id.textKML);
        textArea = (EditText)view.findViewById(R.id.textArea);
        checkM300 = (CheckBox)view.findViewById(R.id.checkM300);
        radioArea = (RadioButton)view.findViewById(R.id.radioArea);
        radioLine = (RadioButton)view.findViewById(R.id.radioLine);

        // The DEM and boundary checkboxes are enabled only when the user's permission checks allow
        // terrain missions and KML loading.
        checkDEM.setEnabled(user.createTerrainMission(false));
        checkKML.setEnabled(user.loadKml(false));

        // The DEM field shows the global DEM by default, matching strDem being null. Both file
        // fields start disabled and are never focusable, so tapping them opens the file picker
        // rather than the keyboard.
        textDEM.setText("Global DEM (30m)");
        textDEM.setEnabled(false);
        textKML.setEnabled(false);
        textDEM.setFocusable(false);
        textKML.setFocusable(false);
        // The division controls stay off until a boundary file is picked.
        checkDivide.setEnabled(false);
        textArea.setEnabled(false);

        checkDEM.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                textDEM.setEnabled(b);
            }
        });

        checkKML.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                textKML.setEnabled(b);
            }
        });

        textDEM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogProperties properties = new DialogProperties();
                // Remember, root is for setting up initial directory for user to choose.
                properties.extensions = new String[]{".tif"};
                // The picker starts at the external storage root and lists only .tif files.
                properties.root = new File(Environment.getExternalStorageDirectory() + "");
                FilePickerDialog dialog = new FilePickerDialog(context, properties);
                dialog.setDialogSelectionListener(new DialogSelectionListener() {
                    @Override
                    public void onSelectedFilePaths(String[] files) {
                        //files is the array of the paths of files selected by the Application User.
                        if (files.length > 0) {
                            // Only the first selected path is used. The field shows the text after
                            // the last '/', so /sdcard/dem/area.tif shows area.tif.
                            strDem = files[0];
                            textDEM.setText(strDem.substring(strDem.lastIndexOf('/') + 1));
                        }
                    }
                });
                dialog.show();
            }
        });

        textKML.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogProperties properties = new DialogProperties();
                // Remember, root is for setting up initial directory for user to choose.
                properties.extensions = new String[]{".kml", ".kmz", ".csv"};
                properties.root = new File(Environment.getExternalStorageDirectory() + "");
                FilePickerDialog dialog = new FilePickerDialog(context, properties);
                dialog.setDialogSelectionListener(new DialogSelectionListener() {
                    @Override
                    public void onSelectedFilePaths(String[] files) {
                        //files is the array of the paths of files selected by the Application User.
                        if (files.length > 0) {
                            strKML = files[0];
                            textKML.setText(strKML.substring(strKML.lastIndexOf('/') + 1));
                            // Division is offered only once a file is picked and KML loading is
                            // permitted.
                            if (user.loadKml(false)) {
                                checkDivide.setEnabled(true);
                                textArea.setEnabled(true);
                            } else {
                                checkDivide.setEnabled(false);
                                textArea.setEnabled(false);
                            }
                        }
                    }
                });
                dialog.show();
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                String missionName = editName.getText().toString();
                // An empty name stops here with a toast, and nothing is saved.
                if (!missionName.isEmpty()) {
                    // Read before branching, so the map-centre path uses the centre as it was when
                    // the button was pressed.
                    RockyLatLng mapCenter = context.getMapCenter();
                    // A checked box with no picked file falls through to the map-centre path.
                    if (checkKML.isChecked() && strKML != null) {
                        MissionPlan.loadKML(context.getApplicationContext(), strKML, new KmlReader.Callback() {
                            @Override
                            public void onDocumentParsed(List<Placemark> placemarkList) {
                                // The mission is built only if at least one placemark came back
                                // and both permission checks pass. Otherwise a load-failure toast
                                // is shown.
                                if (placemarkList.size() > 0 && user.loadKml(false) && user.createLidarMission(true)) {
                                    if (placemarkList.size() > 1) {
                                        // 多个地块打包的，需要再选择
                                        selectKML(placemarkList);
                                    } else {
                                        Placemark placemark = placemarkList.get(0);
                                        createKmlMission(placemark);
                                    }
                                } else {
                                    context.showToast(context.getString(R.string.load_kml_failed));
                                }
                            }
                        });
                    } else {
                        // Without a boundary, the plan is reset around the map centre with fixed
                        // parameter sets that differ between area (mode 0) and line (mode 1)
                        // missions.
                        if (user.createLidarMission(true)) {
                            if (radioArea.isChecked()) {
                                mode = 0;
                            } else if (radioLine.isChecked()) {
                                mode = 1;
                            }
                            if (mode == 0) {
                                missionPlan.reset(mapCenter, type, mode, 120, 5, 70, 0.5f, 20);
                            } else {
                                missionPlan.reset(mapCenter, type, mode, 120, 5, 4, 20, 20);
                            }
                            if (checkM300.isChecked()) {
                                missionPlan.setM300(1);
                            }
                            missionPlan.save(context.getApplicationContext(), missionName);
                            if (checkDEM.isChecked()) {
                                // For a centre at 30.0, 120.0 this gives a corner of 29.9975,
                                // 119.9975 and a span of 0.005 in both directions, so the area is
                                // centred on the map.
                                ext[0] = mapCenter.latitude - 0.0025;
                                ext[1] = mapCenter.longitude - 0.0025;
                                ext[2] = 0.005;
                                ext[3] = 0.005;
                                importDem();
                            } else {
                                updateMission();
                            }
                        }
                    }
                } else {
                    context.showToast(context.getString(R.string.mission_name_empty));
                }
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
