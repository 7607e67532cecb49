/*
 * Builds the dialog that creates a mission plan and saves it under the typed name. With no KML
 * path, the shared MissionPlan is reset around the map centre. With a path, the file is parsed and
 * a placemark polygon is passed to setPolygon: the first placemark directly for redline, otherwise
 * through createMission, after a pick list when there are several. Each successful branch saves
 * the plan, sets the flight manager to mode 1 and redraws the routine and DEM on the
 * CaptureActivity.
 */
package com.garvavio.rockycapture;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.fragment.app.DialogFragment;

import com.github.angads25.filepicker.controller.DialogSelectionListener;
import com.github.angads25.filepicker.model.DialogProperties;
import com.github.angads25.filepicker.view.FilePickerDialog;
import com.garvavio.androidkml.KmlReader;
import com.garvavio.androidkml.Placemark;
import com.garvavio.androidkml.Point;
import com.garvavio.rockygs.AMapUtil;
import com.garvavio.rockygs.MissionPlan;
import com.garvavio.rockygs.PhotoMetricUser;
import com.garvavio.rockygs.RockyLatLng;

import java.io.File;
import java.util.List;

public class PanoMissionDialog extends DialogFragment {
    /**
     * Public no-argument constructor lets the fragment framework recreate the dialog; all setup
     * happens in onCreateDialog.
     */
    public PanoMissionDialog() {}

    /**
     * Host activity, assigned in onCreateDialog; createMission and selectKML use it, so they work
     * only after the dialog was created.
     */
    private CaptureActivity context = null;
    /**
     * Shared instances from CaptureApplication, taken when the fragment is constructed; every
     * branch writes into this one MissionPlan.
     */
    private MissionPlan missionPlan = CaptureApplication.getMissionPlanInstance();
    private PhotoMetricUser user = CaptureApplication.getUserInstance();
    private CaptureFlightManager flightManager = CaptureApplication.getFlightManagerInstance();
    private EditText editName, editKml;
    private RadioButton radioPlan, radioRedline, radioDistPano, radioNodePano, radioWaypoint;

    /**
     * Kept as a field so the KML callback and createMission save under the name read when OK was
     * pressed.
     */
    private String prjName;
    /**
     * type is never changed here, so every plan gets 9; method is 0 for radioPlan and 1 for
     * radioRedline, and mode is 0 for radioDistPano, 1 for radioWaypoint and 2 for radioNodePano.
     */
    private int method = 0, type = 9, mode = 0;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The cast requires the host to be a CaptureActivity, whose showToast, getMapCenter and
        // draw methods are used throughout.
        context = (CaptureActivity) getActivity();
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.dark_dialog);
        View view = LayoutInflater.from(context).inflate(R.layout.create_pano_mission, null);
        alertDialogBuilder.setView(view);

        alertDialogBuilder.setTitle(R.string.create_pano_mission);
        editName = (EditText) view.findViewById(R.id.editName);
        editKml = (EditText) view.findViewById(R.id.editKml);
        radioPlan = (RadioButton) view.findViewById(R.id.radioPlan);
        radioRedline = (RadioButton) view.findViewById(R.id.radioRedline);
        radioDistPano = (RadioButton) view.findViewById(R.id.radioDistPano);
        radioNodePano = (RadioButton) view.findViewById(R.id.radioNodePano);
        radioWaypoint = (RadioButton) view.findViewById(R.id.radioWaypoint);

        // Both KML methods stay disabled until the picker accepts a file, and are disabled again
        // when a later pick is rejected.
        radioPlan.setEnabled(false);
        radioRedline.setEnabled(false);

        // Not focusable, so a tap runs the click listener and opens the picker instead of the
        // keyboard.
        editKml.setFocusable(false);

        // The picker is wired up only when user.loadKml(false) returns true; otherwise the field
        // is disabled and cannot open it.
        if (user.loadKml(false)) {
            editKml.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogProperties properties = new DialogProperties();
                    properties.extensions = new String[]{".kml", ".kmz", ".csv"};
                    properties.root = new File(String.valueOf(Environment.getExternalStorageDirectory()));
                    FilePickerDialog dialog = new FilePickerDialog(context, properties);
                    dialog.setDialogSelectionListener(new DialogSelectionListener() {
                        @Override
                        public void onSelectedFilePaths(String[] files) {
                            boolean valid = false;
                            // An empty first path, or loadKml(false) returning false on this
                            // second check, leaves the field text unchanged but disables the plan
                            // and redline choices.
                            if (!files[0].isEmpty()) {
                                if (user.loadKml(false)) {
                                    editKml.setText(files[0]);
                                    radioPlan.setEnabled(true);
                                    radioRedline.setEnabled(true);
                                    valid = true;
                                }
                            }
                            if (!valid) {
                                radioPlan.setEnabled(false);
                                radioRedline.setEnabled(false);
                            }
                        }
                    });
                    dialog.show();
                }
            });
        } else {
            editKml.setEnabled(false);
        }

        alertDialogBuilder.setNegativeButton(android.R.string.no,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int id) {
                        dismiss();
                    }
                });

        alertDialogBuilder.setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int id) {
                        prjName = editName.getText().toString();
                        String kml = editKml.getText().toString();

                        // If no mode radio is checked, mode keeps its previous value, which starts
                        // at 0.
                        if (radioDistPano.isChecked()) {
                            mode = 0;
                        } else if (radioNodePano.isChecked()) {
                            mode = 2;
                        } else if (radioWaypoint.isChecked()) {
                            mode = 1;
                        }

                        // A null or empty name only shows a toast; no plan is reset, loaded or
                        // saved.
                        if (prjName == null || prjName.isEmpty()) {
                            context.showToast(context.getString(R.string.mission_name_empty));
                        } else {
                            // An empty path means no file was accepted, so the mission is built
                            // around the current map centre instead of a KML polygon.
                            if (kml.isEmpty()) {
                                RockyLatLng center = context.getMapCenter();
                                // With a centre that fails the GPS check, nothing is reset, saved
                                // or drawn.
                                if( AMapUtil.checkGpsCoordinate(center.latitude, center.longitude)) {
                                    missionPlan.reset(center, type, mode, 120.0f, 5.0f, 0.5f, 2.0f, 0.0f);
                                } else {
                                    return;
                                }
                                // Order matters: the plan is reset first, then saved under
                                // prjName, and only then is the flight mode set and the map
                                // redrawn from it.
                                missionPlan.save(context.getApplicationContext(), prjName);

                                flightManager.setCurrentMode(1);
                                context.drawRoutine(true);
                                context.drawDEM();
                            } else {
                                // With neither radio checked, method keeps its last value, 0 at
                                // first.
                                if (radioPlan.isChecked()) method = 0;
                                if (radioRedline.isChecked()) method = 1;

                                MissionPlan.loadKML(context.getApplicationContext(), kml, new KmlReader.Callback() {
                                    @Override
                                    public void onDocumentParsed(List<Placemark> kmlList) {
                                        // An empty placemark list is reported as a failed load.
                                        if(kmlList.size()>0 ) {
                                            if(method==1) {  // Redline
                                                // Redline reads only the first placemark's polygon;
                                                // the whole list is still stored by setKML, but no
                                                // choice among placemarks is offered.
                                                List<Point> region = kmlList.get(0).getPolygon();
                                                if (region != null) {
                                                    missionPlan.setPolygon(region, method, type, mode);
                                                    missionPlan.setKML(kmlList);
                                                    missionPlan.save(context.getApplicationContext(), prjName);
                                                    missionPlan.saveKML(context.getApplicationContext());
                                                    flightManager.setCurrentMode(1);
                                                    context.drawRoutine(true);
                                                    context.drawDEM();
                                                } else {
                                                    context.showToast(context.getString(R.string.load_kml_failed));
                                                }
                                            } else {
                                                // For other methods several placemarks open a pick
                                                // list, e.g. three placemarks give a three-item
                                                // list, while a single one goes straight to
                                                // createMission.
                                                if( kmlList.size()>1 ) selectKML(kmlList);
                                                else createMission(kmlList.get(0));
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
        return alertDialogBuilder.create();
    }

    /**
     * Builds the mission from one placemark's polygon. It needs a non-null path of at least two
     * points and user.loadKml(true) returning true; a one-point path gives the load-failed toast.
     * On success it sets the polygon with the current method, type and mode, stores this
     * placemark, saves plan and KML, sets flight mode 1 and redraws.
     */
    private void createMission( Placemark placemark ) {
        List<Point> path = placemark.getPolygon();
        if( path!=null && path.size()>=2 && user.loadKml(true) ) {
            missionPlan.setPolygon(path, method, type, mode);
            missionPlan.setKML(placemark);
            missionPlan.save(context.getApplicationContext(), prjName);
            missionPlan.saveKML(context.getApplicationContext());

            flightManager.setCurrentMode(1);
            context.drawRoutine(true);
            context.drawDEM();
        } else {
            context.showToast(context.getString(R.string.load_kml_failed));
        }
    }

    /**
     * Shows the placemarks as a single-choice list labelled from 1, so names A, B and C appear as
     * [1]A, [2]B and [3]C. No item is preselected (-1); tapping [2]B gives which 1, closes the
     * list and calls createMission with placemarks.get(1).
     */
    private void selectKML( List<Placemark> placemarks ) {
        final int len = placemarks.size();
        String[] kmlName = new String[len];
        for(int i=0; i<len; i++) kmlName[i] = String.format("[%d]",i+1)+placemarks.get(i).getName();
        AlertDialog.Builder listBuilder = new AlertDialog.Builder(context, R.style.dark_dialog);
        listBuilder.setSingleChoiceItems(kmlName, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Skips creation for a negative index rather than reading the list with it.
                if( which>=0 ) {
                    Placemark p = placemarks.get(which);
                    createMission(p);
                }
            }
        });
        // Not cancelable, so back or an outside tap cannot close it; the list closes only when an
        // item is chosen.
        listBuilder.setCancelable(false);
        listBuilder.show();
    }

}
