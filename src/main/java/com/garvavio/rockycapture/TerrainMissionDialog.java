/*
 * Collects the inputs for a new terrain mission and builds it on the shared MissionPlan. The
 * inputs are a name, area or line mode, an optional .tif elevation file, an optional KML/KMZ/CSV
 * boundary and an optional split area. Confirming either resets the plan around the map centre or
 * loads the boundary file, asking which placemark to use when there are several. Both paths save
 * the mission and then call importDem, which fetches or reads elevation data on a worker thread.
 * importDem then hands off to updateMission, which plans the route, saves the DEM and redraws the
 * map on the UI thread. The ext array links the two halves and must be filled before importDem
 * runs.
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
import com.garvavio.rockygs.DEMTile;
import com.garvavio.rockygs.MissionPlan;
import com.garvavio.rockygs.PhotoMetricUser;
import com.garvavio.rockygs.Point3D;
import com.garvavio.rockygs.RockyLatLng;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TerrainMissionDialog extends DialogFragment {
    private CaptureActivity context = null;
    private ProgressDialog progressDialog;

    private EditText editDem;
    private EditText editKML;

    private EditText editName;
    private RadioButton radioArea;
    private RadioButton radioLine;
    private CheckBox checkDivide;
    private EditText textArea;

    /**
     * Full path of the picked .tif file; null means elevation data is downloaded for the ext
     * region instead of read from a file.
     */
    private String strDem = null;
    /**
     * Full path of the picked boundary file; null means the mission is placed at the map centre,
     * and only a non-null value enables the divide option.
     */
    private String strKML = null;

    /**
     * Taken from CaptureApplication when the fragment is constructed; every step below reads and
     * writes this one plan object.
     */
    private MissionPlan missionPlan = CaptureApplication.getMissionPlanInstance();
    private PhotoMetricUser user = CaptureApplication.getUserInstance();
    private CaptureFlightManager flightManager = CaptureApplication.getFlightManagerInstance();

    /**
     * Region handed to readGlobalDem as four values. Without a boundary it holds a south-west
     * corner (latitude, longitude) and a 0.005-degree span in each direction; otherwise it holds
     * whatever getKmlExtent returns.
     */
    private double[] ext = new double[4];

    private void updateMap() {
        // Drawing touches views, so it is posted to the UI thread, because updateMission is
        // reached from worker threads.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                flightManager.setCurrentMode(1);
                context.drawRoutine(true);
                context.drawDEM();
            }
        });
    }

    private void updateMission() {
        // This runs only when a local DEM file is used without a boundary: the targets are moved
        // to the centre of the loaded tile. For example y0 = 30, ny = 1000 and deltaY = 0.0001
        // give a latitude of 30 + 0.05 = 30.05; the longitude comes the same way from x0, nx and
        // deltaX.
        if (strKML == null && strDem != null) {
            DEMTile tile = missionPlan.getDemTile();
            RockyLatLng target = new RockyLatLng(tile.y0 + tile.ny * tile.deltaY / 2, tile.x0 + tile.nx * tile.deltaX / 2);
            missionPlan.moveTargetPoints(target);

            // Saved again so the stored mission holds the moved targets before the route is
            // planned.
            missionPlan.save(context.getApplicationContext());
        }

        // Planning runs after the DEM is loaded or downloaded, and also after a failed download
        // has deleted the tile.
        missionPlan.planRoutine();
        missionPlan.saveDEM(context);

        updateMap();
    }

    private void importDem() {
        // Both branches show a non-cancellable progress dialog, do the slow work on a new thread
        // and finish in updateMission.
        if (strDem == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("Downloading DEM...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.show();

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Downloads elevation for the ext region; the callback reports the total step
                    // count, then each step, then whether it succeeded.
                    missionPlan.readGlobalDem(ext[0], ext[1], ext[2], ext[3], new DEMTile.DownloadCallback() {
                        @Override
                        public void onStart(int max) {
                            progressDialog.setMax(max);
                        }

                        @Override
                        public void onProgress(int val) {
                            progressDialog.setProgress(val);
                        }

                        @Override
                        public void onEnd(boolean success) {
                            progressDialog.dismiss();
                            // On failure the tile is deleted and an alert is shown, but planning
                            // still goes ahead below.
                            if (!success) {
                                missionPlan.deleteDemTile();
                                context.showAlert(context.getString(R.string.download_dem_fail));
                            }

                            updateMission();
                        }
                    });
                }
            });
            thread.start();
        } else {
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("Loading DEM...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Here the dialog closes only after updateMission returns, whereas the
                    // download branch closes it before planning.
                    missionPlan.readDemFile(strDem);

                    updateMission();

                    progressDialog.dismiss();
                }
            });
            thread.start();
        }
    }

    private void createKmlMission(Placemark placemark) {
        String name = editName.getText().toString();
        boolean divide = checkDivide.isChecked();
        // 0: area mission, 1: line mission
        int camMode = radioArea.isChecked() ? 0 : 1;

        List<com.garvavio.androidkml.Point> vertices = placemark.getPolygon();

        if (divide) {
            ArrayList<Point3D> path = new ArrayList<>();
            // The area field is read in square kilometres and scaled to square metres, so an entry
            // of 2.5 gives 2,500,000. Empty or non-numeric text shows a toast and no mission is
            // created.
            double maxAreaSq;
            try {
                maxAreaSq = Double.parseDouble(textArea.getText().toString()) * 1e6;//square meters
            } catch (NumberFormatException e) {
                context.showToast("Invalid area");
                return;
            }

            for (int i = 0; i < vertices.size(); ++i) {
                com.garvavio.androidkml.Point p = vertices.get(i);
                Point3D point3D = new Point3D(p.getLatitude(), p.getLongitude(), p.getHeight());
                path.add(point3D);
            }

            // The original boundary goes first, followed by one placemark per piece, so the saved
            // KML holds both the outline and its split.
            List<Placemark> placemarks = new ArrayList<>();
            placemarks.add(placemark);

            // Splits the boundary into polygons according to maxAreaSq, and each piece becomes its
            // own saved mission.
            ArrayList<ArrayList<Point3D>> polygons = MissionPlan.divideMission(path, maxAreaSq);
            int missionID = 0;

            for (int i = 0; i < polygons.size(); ++i) {
                ArrayList<Point3D> polygon = polygons.get(i);
                List<com.garvavio.androidkml.Point> kmlPoints = new ArrayList<>();
                for (int j = 0; j < polygon.size(); ++j) {
                    Point3D p = polygon.get(j);
                    kmlPoints.add(new com.garvavio.androidkml.Point(p.latitude, p.longitude, p.altitude));
                }

                Placemark p = new Placemark();
                p.setPolygon(kmlPoints);
                placemarks.add(p);

                missionPlan.setPolygon(kmlPoints, 0, 0, camMode);

                // The first piece is saved normally to obtain its table ID, and later pieces pass
                // that ID twice to save. Names run name[1], name[2] and so on.
                if (i == 0) {
                    missionPlan.save(context.getApplicationContext(), name + String.format("[%d]", i + 1));
                    missionID = missionPlan.getTableID();
                } else {
                    missionPlan.save(context.getApplicationContext(), name + String.format("[%d]", i + 1), missionID, missionID);
                }
            }

            // After the loop the plan holds the last piece, so the first is read back by its ID
            // before the combined KML is attached and saved. With no pieces, missionID stays 0.
            missionPlan.read(context.getApplicationContext(), missionID);
            missionPlan.setKML(placemarks);
            missionPlan.saveKML(context.getApplicationContext());
        } else {
            missionPlan.setPolygon(vertices, 0, 0,camMode);

            missionPlan.save(context.getApplicationContext(), name);

            missionPlan.setKML(placemark);
            missionPlan.saveKML(context.getApplicationContext());
        }

        // The DEM request region comes from the boundary's extent and replaces the earlier values
        // in ext.
        ext = missionPlan.getKmlExtent();

        importDem();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The host must be a CaptureActivity, whose alert, toast, map-centre and drawing helpers
        // are used throughout.
        context = (CaptureActivity) getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.dark_dialog);

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.create_terrain_mission, null);
        builder.setView(view);
        builder.setTitle(R.string.create_terrain_mission);

        editDem = (EditText)view.findViewById(R.id.editDem);
        editKML = (EditText)view.findViewById(R.id.editKML);
        // Both fields are non-focusable so that taps open the file picker instead of a keyboard;
        // this label stays until a .tif file is picked.
        editDem.setText("Global DEM (30m)");
        editDem.setFocusable(false);
        editKML.setFocusable(false);

        editName = (EditText)view.findViewById(R.id.editName);

        radioArea = (RadioButton)view.findViewById(R.id.radioArea);
        radioLine = (RadioButton)view.findViewById(R.id.radioLine);
        checkDivide = (CheckBox)view.findViewById(R.id.checkDivide);
        textArea = (EditText)view.findViewById(R.id.textArea);

        // Splitting needs a boundary, so both stay disabled until a boundary file is picked; the
        // area field then follows the checkbox.
        checkDivide.setEnabled(false);
        textArea.setEnabled(false);

        checkDivide.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                textArea.setEnabled(isChecked);
            }
        });

        editDem.setOnClickListener(new View.OnClickListener() {
                                       @Override
                                       public void onClick(View v) {

                                           DialogProperties properties = new DialogProperties();
                                           properties.extensions = new String[]{".tif"};
                                           properties.root = new File(String.valueOf(Environment.getExternalStorageDirectory()));

                                           FilePickerDialog dialog = new FilePickerDialog(context, properties);
                                           dialog.setDialogSelectionListener(new DialogSelectionListener() {
                                               @Override
                                               public void onSelectedFilePaths(String[] files) {
                                                   // Only the first selected path is kept, and the
                                                   // field shows the text after the last '/', e.g.
                                                   // survey.tif from /sdcard/dem/survey.tif.
                                                   if (files.length > 0) {
                                                       strDem = files[0];
                                                       editDem.setText(strDem.substring(strDem.lastIndexOf('/') + 1));
                                                   }
                                               }
                                           });
                                           dialog.show();
                                       }
                                   }

        );

        // If loadKml(false) returns false, the boundary field is disabled, strKML stays null and
        // confirming always takes the map-centre path.
        if (!user.loadKml(false)) editKML.setEnabled(false);

        editKML.setOnClickListener(new View.OnClickListener() {
                                       @Override
                                       public void onClick(View v) {
                                           DialogProperties properties = new DialogProperties();
                                           properties.extensions = new String[]{".kml", ".kmz", ".csv"};
                                           properties.root = new File(String.valueOf(Environment.getExternalStorageDirectory()));

                                           FilePickerDialog dialog = new FilePickerDialog(context, properties);
                                           dialog.setDialogSelectionListener(new DialogSelectionListener() {
                                               @Override
                                               public void onSelectedFilePaths(String[] files) {
                                                   if (files.length > 0) {
                                                       strKML = files[0];
                                                       editKML.setText(strKML.substring(strKML.lastIndexOf('/') + 1));

                                                       checkDivide.setEnabled(true);
                                                   }
                                               }
                                           });
                                           dialog.show();
                                       }
                                   }

        );

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = editName.getText().toString();
                // An empty name stops here with a toast, before any plan is changed.
                if (name.isEmpty()) {
                    context.showToast(context.getString(R.string.mission_name_empty));
                    return;
                }

                // Nothing is created unless createTerrainMission(true) returns true.
                if (user.createTerrainMission(true)) {
                    if (strKML == null) {
                        RockyLatLng pos = context.getMapCenter();
                        // Starts a fresh plan at the map centre, with the mode taken from the
                        // radio buttons as in createKmlMission.
                        missionPlan.reset(pos, 0,
                                radioArea.isChecked() ? 0 : 1,
                                120.0f, 5.0f, 0.8f, 0.7f, 45.0f);

                        // Builds a square 0.005 degrees wide centred on the map: a centre of 30.0,
                        // 120.0 gives the corner 29.9975, 119.9975 with spans of 0.005.
                        ext[0] = pos.latitude - 0.25 / 100;
                        ext[1] = pos.longitude - 0.25 / 100;
                        ext[2] = 0.5 / 100;
                        ext[3] = 0.5 / 100;

                        missionPlan.save(context.getApplicationContext(), name);

                        importDem();
                    } else {
                        MissionPlan.loadKML(context.getApplicationContext(), strKML, new KmlReader.Callback() {
                            @Override
                            public void onDocumentParsed(List<Placemark> placemarks) {
                                // A single placemark goes straight to createKmlMission, several
                                // open a chooser first, and none only shows a toast.
                                if (placemarks.size() > 0) {
                                    if (placemarks.size() > 1) {
                                        selectKML(placemarks);
                                    } else {
                                        createKmlMission(placemarks.get(0));
                                    }
                                } else {
                                    context.showToast(context.getString(R.string.load_kml_failed));
                                }
                            }
                        });
                    }
                }
            }
        });

        return builder.create();
    }

    private void selectKML(final List<Placemark> placemarks) {
        String[] kmlNames = new String[placemarks.size()];
        for (int i = 0; i < kmlNames.length; ++i) {
            // Entries are numbered from 1 ahead of each placemark name, e.g. [2]Field B.
            kmlNames[i] = String.format("[%d]", i + 1) + placemarks.get(i).getName();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.dark_dialog);
        // No item is preselected (-1); picking one closes the chooser and builds the mission from
        // that placemark.
        builder.setSingleChoiceItems(kmlNames, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                if (which >= 0) {
                    Placemark placemark = placemarks.get(which);
                    createKmlMission(placemark);
                }
            }
        });
        // The chooser is non-cancellable, so it can only be left by picking a placemark.
        builder.setCancelable(false);
        builder.show();
    }
}
