/*
 * Builds a new orbit-style mission from a dialog form and hands it to the shared MissionPlan for
 * planning and drawing. onCreateDialog wires the radio buttons, check boxes and file pickers, and
 * the positive button picks a mission type and mode from the selected radio. From there the flow
 * goes one of two ways: a KML or CSV outline is parsed and passed through selectKML and
 * createKmlMission, or the plan is reset around the map centre. Both ways then end in importDem,
 * when a DEM is requested, or go straight to updateMission. The helpers share the form widgets,
 * strDem, strKML and ext, and they assume onCreateDialog has already set context.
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

public class OrbitMissionDialog extends DialogFragment {
    private EditText editName;
    private ProgressDialog progressDialog;
    private RadioButton radioSingle, radioHorizon, radioVertical, radioFree, radioLine;
    private CheckBox checkDEM, checkKML, checkDivide, checkM300, checkAuto;
    /**
     * textArea holds the largest sub-area in square kilometres, used only when the outline is
     * divided.
     */
    private EditText textDEM, textKML, textArea;
    /**
     * Set in onCreateDialog; every helper dereferences it, so none may run before the dialog is
     * created.
     */
    private CaptureActivity context = null;
    /**
     * Path of a user-picked .tif, or null while the default global DEM download is selected.
     */
    private String strDem = null;
    /**
     * Path of the picked outline file; the KML branch of the positive button is skipped while this
     * is null.
     */
    private String strKML = null;
    /**
     * App-wide MissionPlan, user and flight manager instances, fetched once when the fragment is
     * built and shared with the rest of the app.
     */
    private MissionPlan missionPlan = CaptureApplication.getMissionPlanInstance();
    private PhotoMetricUser user = CaptureApplication.getUserInstance();
    /**
     * Extent passed as the four arguments of readGlobalDem. It comes from getKmlExtent for outline
     * missions, or from a 0.005-degree box around the map centre otherwise.
     */
    private double[] ext = new double[4];
    private CaptureFlightManager flightManager = CaptureApplication.getFlightManagerInstance();

    /**
     * Plans the routine on the current MissionPlan, stores its DEM, then redraws. It is called
     * from the UI thread when no DEM is needed and from worker threads after DEM loading, so the
     * drawing is posted with runOnUiThread.
     */
    private void updateMission() {
        // A local DEM file with no outline re-centres the targets on the tile, so the plan lands
        // on terrain that has data. The downloaded global DEM leaves strDem null and does not
        // trigger this step.
        if ((strKML == null || !checkKML.isChecked()) && strDem != null && checkDEM.isChecked()) {
            DEMTile demTile = missionPlan.getDemTile();
            // Centre is the origin plus half the span on each axis: for example y0 = 30, ny = 100
            // and deltaY = 0.001 give latitude 30 + 0.05 = 30.05.
            RockyLatLng center = new RockyLatLng(demTile.y0 + demTile.ny * demTile.deltaY / 2, demTile.x0 + demTile.nx * demTile.deltaX / 2);
            missionPlan.moveTargetPoints(center);
            missionPlan.save(context.getApplicationContext());
        }

        // Planning runs before saveDEM and before the redraw, so drawRoutine and drawDEM show the
        // freshly planned route.
        missionPlan.planRoutine();
        missionPlan.saveDEM(context);

        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                flightManager.setCurrentMode(1);
                context.drawRoutine(true);
                context.drawDEM();
            }
        });

    }

    /**
     * Loads elevation data on a background thread behind a non-cancelable progress dialog, then
     * always finishes in updateMission. With no picked file it downloads the global DEM over ext;
     * with a picked file it reads that .tif.
     */
    private void importDem() {
        if (strDem == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("Downloading DEM...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The callback reports the tile count first, then the successful count, so the
                    // horizontal bar runs from 0 to total.
                    missionPlan.readGlobalDem(ext[0], ext[1], ext[2], ext[3], new DEMTile.DownloadCallback() {
                        @Override
                        public void onStart(int total) {
                            progressDialog.setMax(total);
                        }

                        @Override
                        public void onProgress(int success) {
                            progressDialog.setProgress(success);
                        }

                        @Override
                        public void onEnd(boolean ok) {
                            progressDialog.dismiss();
                            // On a failed download the partial tile is deleted and an alert is
                            // shown. updateMission still runs, so the mission is planned without
                            // that tile.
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
                    // The file is read fully before updateMission, so planning sees the loaded
                    // DEM; the spinner is dismissed only afterwards.
                    missionPlan.readDemFile(strDem);
                    updateMission();
                    progressDialog.dismiss();
                }
            }).start();
        }
    }

    /**
     * Lets the user choose one placemark when the parsed file has several. Each entry is numbered
     * from 1, e.g. "[1]Field A", and index which maps straight back into placemarks.
     */
    private void selectKML(final List<Placemark> placemarks) {
        String[] items = new String[placemarks.size()];
        for (int i = 0; i < items.length; ++i) {
            items[i] = String.format("[%d]", i + 1) + placemarks.get(i).getName();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.dark_dialog);
        // The -1 preselects nothing, and the dialog is not cancelable, so the user must tap an
        // entry before a mission is created.
        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (which >= 0) {
                    Placemark placemark = placemarks.get(which);
                    createKmlMission(placemark);
                }
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Turns one placemark polygon into one saved mission, or several when division is checked. It
     * records the outline as KML, takes its extent into ext, and then continues with importDem or
     * updateMission.
     */
    private void createKmlMission(Placemark placemark) {
        String name = editName.getText().toString();
        boolean bDivide = checkDivide.isChecked();
        // timeSelect follows the same mode numbering as the positive button: 0 for horizon, 1 for
        // free and 2 for line.
        int timeSelect = radioFree.isChecked() ? 1 : 0;
        if (radioLine.isChecked()) {
            timeSelect = 2;
        }
        List<Point> pts = placemark.getPolygon();
        if (bDivide) {
            ArrayList<Point3D> pts3D = new ArrayList<>();
            // The entry is read as square kilometres and converted to square metres: "2" becomes
            // 2,000,000.
            double maxArea;
            try {
                maxArea = Double.parseDouble(textArea.getText().toString()) * 1e6;
            } catch (NumberFormatException e) {
                context.showToast("Invalid area");
                return;
            }
            for (int i = 0; i < pts.size(); ++i) {
                Point pt = pts.get(i);
                pts3D.add(new Point3D(pt.getLatitude(), pt.getLongitude(), pt.getHeight()));
            }
            // The list starts with the whole outline, and each sub-polygon is appended after it,
            // so setKML receives the original and then every piece.
            List<Placemark> placemarks = new ArrayList<>();
            placemarks.add(placemark);
            ArrayList<ArrayList<Point3D>> polygons = MissionPlan.divideMission(pts3D, maxArea);
            int tableID = 0;
            for (int i = 0; i < polygons.size(); ++i) {
                ArrayList<Point3D> polygon = polygons.get(i);
                List<Point> subPts = new ArrayList<>();
                for (int j = 0; j < polygon.size(); ++j) {
                    Point3D pt3D = polygon.get(j);
                    subPts.add(new Point(pt3D.latitude, pt3D.longitude, pt3D.altitude));
                }
                Placemark subPlacemark = new Placemark();
                subPlacemark.setPolygon(subPts);
                placemarks.add(subPlacemark);
                // Every piece is configured and saved in turn through the same MissionPlan object,
                // so the M300 and auto flags are reapplied per piece.
                missionPlan.setPolygon(subPts, 0, 3, timeSelect);
                if (checkM300.isChecked()) {
                    missionPlan.setM300(1);
                }
                if (checkAuto.isChecked()) {
                    missionPlan.setAutoPlan(1);
                }
                // The first piece is saved as "name[1]" and its table ID is kept. Later pieces,
                // "name[2]" and onward, are saved with that ID as both extra arguments, which ties
                // them to the first.
                if (i == 0) {
                    missionPlan.save(context.getApplicationContext(), name + String.format("[%d]", i + 1));
                    tableID = missionPlan.getTableID();
                } else {
                    missionPlan.save(context.getApplicationContext(), name + String.format("[%d]", i + 1), tableID, tableID);
                }
            }
            // After the loop the plan holds the last piece, so the first one is read back before
            // the KML is attached and the mission is planned.
            missionPlan.read(context.getApplicationContext(), tableID);
            missionPlan.setKML(placemarks);
            missionPlan.saveKML(context.getApplicationContext());
        } else {
            missionPlan.setPolygon(pts, 0, 3, timeSelect);
            if (checkM300.isChecked()) {
                missionPlan.setM300(1);
            }
            if (checkAuto.isChecked()) {
                missionPlan.setAutoPlan(1);
            }
            missionPlan.save(context.getApplicationContext(), name);
            missionPlan.setKML(placemark);
            missionPlan.saveKML(context.getApplicationContext());
        }
        // ext now covers the outline, which is the area downloaded if the global DEM is requested.
        ext = missionPlan.getKmlExtent();
        if (checkDEM.isChecked()) {
            importDem();
        } else {
            updateMission();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        context = (CaptureActivity) getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.dark_dialog);
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.create_orbit_mission, null);
        builder.setView(v);

        builder.setTitle(R.string.create_orbit_mission);

        editName = (EditText) v.findViewById(R.id.editName);
        radioSingle = (RadioButton) v.findViewById(R.id.radioSingle);
        radioHorizon = (RadioButton) v.findViewById(R.id.radioHorizon);
        radioVertical = (RadioButton) v.findViewById(R.id.radioVertical);
        radioFree = (RadioButton) v.findViewById(R.id.radioFree);
        radioLine = (RadioButton) v.findViewById(R.id.radioLine);
        checkDEM = (CheckBox) v.findViewById(R.id.checkDEM);
        checkKML = (CheckBox) v.findViewById(R.id.checkKML);
        checkDivide = (CheckBox) v.findViewById(R.id.checkDivide);
        textDEM = (EditText) v.findViewById(R.id.textDEM);
        textKML = (EditText) v.findViewById(R.id.textKML);
        textArea = (EditText) v.findViewById(R.id.textArea);
        checkM300 = (CheckBox) v.findViewById(R.id.checkM300);
        checkAuto = (CheckBox) v.findViewById(R.id.checkAuto);

        // Everything optional starts disabled; only the horizon, free and line listeners can
        // enable these boxes.
        checkDEM.setEnabled(false);
        checkKML.setEnabled(false);
        checkDivide.setEnabled(false);
        // This label stands for the default choice, which is downloading the global DEM, while
        // strDem stays null.
        textDEM.setText("Global DEM (30m)");
        // The file fields are not focusable, so a tap reaches their click listeners to open the
        // file picker instead of opening the keyboard.
        textKML.setFocusable(false);
        textDEM.setFocusable(false);
        textArea.setFocusable(true);
        textKML.setEnabled(false);
        textArea.setEnabled(false);
        textDEM.setEnabled(false);

        // Each option box enables its matching field only while the box is checked.
        checkDEM.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                textDEM.setEnabled(isChecked);
            }
        });
        checkKML.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                textKML.setEnabled(isChecked);
            }
        });
        checkDivide.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                textArea.setEnabled(isChecked);
            }
        });

        // Each mode listener clears the other radios itself, keeping one mode selected. It also
        // unchecks DEM, KML and divide, so a choice made under one mode does not carry over to the
        // next.
        radioSingle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Single-point mode supports no DEM, outline or division, so all three boxes and
                // their fields are disabled.
                if (isChecked) {
                    checkDEM.setChecked(false);
                    checkKML.setChecked(false);
                    checkDivide.setChecked(false);
                    checkDEM.setEnabled(false);
                    checkKML.setEnabled(false);
                    checkDivide.setEnabled(false);
                    textDEM.setEnabled(false);
                    textKML.setEnabled(false);
                    textArea.setEnabled(false);
                    radioFree.setChecked(false);
                    radioHorizon.setChecked(false);
                    radioVertical.setChecked(false);
                    radioLine.setChecked(false);
                }
            }
        });

        radioVertical.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    checkDEM.setChecked(false);
                    checkKML.setChecked(false);
                    checkDivide.setChecked(false);
                    checkDEM.setEnabled(false);
                    checkKML.setEnabled(false);
                    checkDivide.setEnabled(false);
                    textDEM.setEnabled(false);
                    textKML.setEnabled(false);
                    textArea.setEnabled(false);
                    radioFree.setChecked(false);
                    radioHorizon.setChecked(false);
                    radioSingle.setChecked(false);
                    radioLine.setChecked(false);
                }
            }
        });

        radioHorizon.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    checkDEM.setChecked(false);
                    checkKML.setChecked(false);
                    checkDivide.setChecked(false);
                    // Horizon mode enables the DEM box only when createTerrainMission(false)
                    // allows it. When loadKml(false) allows it, it enables both the KML and divide
                    // boxes; each field follows its box's current state.
                    if (user.createTerrainMission(false)) {
                        checkDEM.setEnabled(true);
                        textDEM.setEnabled(checkDEM.isChecked());
                    }
                    if (user.loadKml(false)) {
                        checkKML.setEnabled(true);
                        textKML.setEnabled(checkKML.isChecked());
                        checkDivide.setEnabled(true);
                        textArea.setEnabled(checkDivide.isChecked());
                    }
                    radioFree.setChecked(false);
                    radioLine.setChecked(false);
                    radioVertical.setChecked(false);
                    radioSingle.setChecked(false);
                }
            }
        });

        radioFree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    checkDEM.setChecked(false);
                    checkKML.setChecked(false);
                    checkDivide.setChecked(false);
                    // Free and line modes may offer DEM and KML but always disable division;
                    // textArea follows the now-unchecked box and ends up disabled.
                    if (user.createTerrainMission(false)) {
                        checkDEM.setEnabled(true);
                        textDEM.setEnabled(checkDEM.isChecked());
                    }
                    if (user.loadKml(false)) {
                        checkKML.setEnabled(true);
                        textKML.setEnabled(checkKML.isChecked());
                    }
                    checkDivide.setEnabled(false);
                    textArea.setEnabled(checkDivide.isChecked());
                    radioLine.setChecked(false);
                    radioHorizon.setChecked(false);
                    radioVertical.setChecked(false);
                    radioSingle.setChecked(false);
                }
            }
        });

        radioLine.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    checkDEM.setChecked(false);
                    checkKML.setChecked(false);
                    checkDivide.setChecked(false);
                    if (user.createTerrainMission(false)) {
                        checkDEM.setEnabled(true);
                        textDEM.setEnabled(checkDEM.isChecked());
                    }
                    if (user.loadKml(false)) {
                        checkKML.setEnabled(true);
                        textKML.setEnabled(checkKML.isChecked());
                    }
                    checkDivide.setEnabled(false);
                    textArea.setEnabled(checkDivide.isChecked());
                    radioFree.setChecked(false);
                    radioHorizon.setChecked(false);
                    radioVertical.setChecked(false);
                    radioSingle.setChecked(false);
                }
            }
        });

        // Picks a .tif under external storage. Only the first selected path is kept, and the field
        // shows just the file name after the last '/'.
        textDEM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogProperties properties = new DialogProperties();
                properties.extensions = new String[]{".tif"};
                properties.root = new File(String.valueOf(Environment.getExternalStorageDirectory()));
                FilePickerDialog filePickerDialog = new FilePickerDialog(context, properties);
                filePickerDialog.setDialogSelectionListener(new DialogSelectionListener() {
                    @Override
                    public void onSelectedFilePaths(String[] files) {
                        if (files.length > 0) {
                            strDem = files[0];
                            textDEM.setText(strDem.substring(strDem.lastIndexOf('/') + 1));
                        }
                    }
                });
                filePickerDialog.show();
            }
        });

        textKML.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogProperties properties = new DialogProperties();
                // Outlines can be .kml, .kmz or .csv. After a pick, the divide box's enabled state
                // follows loadKml(false), whichever mode is selected.
                properties.extensions = new String[]{".kml", ".kmz", ".csv"};
                properties.root = new File(String.valueOf(Environment.getExternalStorageDirectory()));
                FilePickerDialog filePickerDialog = new FilePickerDialog(context, properties);
                filePickerDialog.setDialogSelectionListener(new DialogSelectionListener() {
                    @Override
                    public void onSelectedFilePaths(String[] files) {
                        if (files.length > 0) {
                            strKML = files[0];
                            textKML.setText(strKML.substring(strKML.lastIndexOf('/') + 1));
                            if (user.loadKml(false)) {
                                checkDivide.setEnabled(true);
                            } else {
                                checkDivide.setEnabled(false);
                            }
                        }
                    }
                });
                filePickerDialog.show();
            }
        });

        // Add the buttons
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }

        });
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // An empty name stops everything with a toast; nothing is reset or saved.
                String name = editName.getText().toString();
                if (!name.isEmpty()) {
                    int missionType = 2;
                    int missionMode = 0;
                    if (!radioSingle.isChecked()) {
                        if (radioHorizon.isChecked()) {
                            missionType = 3;
                            missionMode = 0;
                        } else if (radioVertical.isChecked()) {
                            missionType = 4;
                            missionMode = 0;
                        } else if (radioFree.isChecked()) {
                            missionType = 3;
                            missionMode = 1;
                        } else if (radioLine.isChecked()) {
                            missionType = 3;
                            missionMode = 2;
                        }
                    }
                    RockyLatLng mapCenter = context.getMapCenter();
                    // The outline flow needs a type-3 mode, a checked KML box and a picked file.
                    // If any is missing, for example KML is checked but no file was picked, the
                    // map-centre flow runs instead.
                    if (missionType == 3 && checkKML.isChecked() && strKML != null) {
                        MissionPlan.loadKML(context.getApplicationContext(), strKML, new KmlReader.Callback() {
                            @Override
                            public void onDocumentParsed(List<Placemark> placemarks) {
                                // Conditions are checked left to right: an empty result never
                                // calls loadKml(true) or createOrbitMission(true). Any failure
                                // shows the load-failed toast.
                                if (placemarks.size() > 0 && user.loadKml(true) && user.createOrbitMission(true)) {
                                    if (placemarks.size() > 1) {
                                        selectKML(placemarks);
                                    } else {
                                        Placemark placemark = placemarks.get(0);
                                        createKmlMission(placemark);
                                    }
                                } else {
                                    context.showToast(context.getString(R.string.load_kml_failed));
                                }
                            }
                        });
                    } else if (user.createOrbitMission(true)) {
                        // Each type resets the plan around the map centre with its own preset
                        // values; a type with no branch here keeps the plan unchanged.
                        if (missionType == 2) {
                            missionPlan.reset(mapCenter, missionType, missionMode, 30.f, 5.f, 0.f, 0.f, 45.f);

                        } else if (missionType == 3) {
                            missionPlan.reset(mapCenter, missionType, missionMode, 60.f, 5.f, 60.f, 0.7f, 45.f);
                        } else if (missionType == 4) {
                            missionPlan.reset(mapCenter, missionType, missionMode, 0.f, 5.f, 0.f, 10.f, 0.f);
                        }

                        if (checkM300.isChecked()) {
                            missionPlan.setM300(1);
                        }
                        if (checkAuto.isChecked()) {
                            missionPlan.setAutoPlan(1);
                        }
                        // The plan is saved under the entered name before DEM loading, so the
                        // later save in updateMission applies to this record.
                        missionPlan.save(context.getApplicationContext(), name);
                        if (checkDEM.isChecked()) {
                            // The DEM box is centred on the map: a centre of 30.0, 120.0 gives ext
                            // = {29.9975, 119.9975, 0.005, 0.005}.
                            ext[0] = mapCenter.latitude - 0.0025;
                            ext[1] = mapCenter.longitude - 0.0025;
                            ext[2] = 0.005;
                            ext[3] = 0.005;
                            importDem();
                        } else {
                            updateMission();
                        }
                    }
                } else {
                    context.showToast(context.getString(R.string.mission_name_empty));
                }
            }
        });
        return builder.create();
    }
}
