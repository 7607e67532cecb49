/*
 * Builds the create-strip-mission dialog, which collects a mission name, optional DEM and
 * KML/KMZ/CSV file choices and orbit/M300 options, then fills the shared MissionPlan. On confirm,
 * the mission is either reset around the current map center or built from a placemark parsed from
 * the chosen file, with a chooser when there are several. If the DEM box is checked, importDem
 * downloads a global DEM over ext or reads the chosen .tif on a worker thread. Its completion goes
 * through updateMission to updateMap, which plans the route and redraws the map on the UI thread.
 * Fields strDem, strKML and ext carry state between these steps.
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
import com.garvavio.rockygs.RockyLatLng;

import java.io.File;
import java.util.List;

public class StripMissionDialog extends DialogFragment {
    private CaptureActivity context = null;
    private EditText editName;
    private EditText editDem;
    private EditText editKML;
    /**
     * Absolute path of the chosen .tif; null means none was picked, which makes importDem download
     * the global DEM instead of reading a file.
     */
    private String strDem = null;
    /**
     * Absolute path of the chosen KML/KMZ/CSV file; null makes the confirm button build a mission
     * around the map center instead of parsing a file.
     */
    private String strKML = null;
    private ProgressDialog progressDialog;
    private CheckBox checkDem;
    private CheckBox checkKML;
    private CheckBox checkOrbit;
    private CheckBox checkM300;

    final private int method = 0;
    final private int mode = 1;

    /**
     * Application-wide instances, so changes made here are seen by every other caller of these
     * getters.
     */
    private MissionPlan missionPlan = CaptureApplication.getMissionPlanInstance();
    private PhotoMetricUser user = CaptureApplication.getUserInstance();
    private CaptureFlightManager flightManager = CaptureApplication.getFlightManagerInstance();

    // DEM download extent: lat, lng, height, width
    private double[] ext = new double[4];
    // 5 = strip mission, 6 = orbit mission
    private int type = 5;

    private void updateMap()
    {
        // Route planning runs on whatever thread calls this, which is a worker thread when reached
        // from importDem; only the view updates are posted to the UI thread.
        missionPlan.planRoutine();
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                flightManager.setCurrentMode(1);
                context.drawRoutine(true);
                context.drawDEM();

            }
        });
    }

    private void updateMission()
    {
        // Only a map-center mission with a user-picked DEM file is moved. A downloaded DEM is
        // already fetched over ext around the mission, and a KML mission keeps its imported
        // coordinates.
        if((strKML==null || !checkKML.isChecked()) && strDem!=null){
            //move mission to center of dem
            DEMTile dem = missionPlan.getDemTile();
            // The center is the origin plus half the grid span on each axis, with latitude from y
            // and longitude from x; for example x0 = 100, nx = 200 and deltaX = 0.001 give
            // longitude 100.1.
            RockyLatLng center = new RockyLatLng(dem.y0+dem.ny*dem.deltaY/2,
                    dem.x0+dem.nx*dem.deltaX/2);
            missionPlan.moveTargetPoints(center);
            // Saved again because the target points changed after the save in the confirm handler.
            missionPlan.save(context.getApplicationContext());
        }

        missionPlan.saveDEM(context);

        updateMap();
    }

    private void importDem()
    {
        // A null path selects the download branch; the download box comes from ext, which the
        // caller must fill first.
        if(strDem==null){
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("Downloading DEM...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.show();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The download callbacks drive the horizontal progress bar: onStart sets its
                    // maximum and onProgress its position.
                    missionPlan.readGlobalDem(ext[0], ext[1], ext[2], ext[3], new DEMTile.DownloadCallback() {
                        @Override
                        public void onStart(int max) {
                            progressDialog.setMax(max);
                        }

                        @Override
                        public void onProgress(int pos) {
                            progressDialog.setProgress(pos);
                        }

                        @Override
                        public void onEnd(boolean result) {
                            progressDialog.dismiss();
                            // On failure the tile is deleted and an alert shown, but updateMission
                            // still runs, so the mission is saved and drawn without terrain.
                            if(!result) {
                                missionPlan.deleteDemTile();
                                context.showAlert(context.getString(R.string.download_dem_fail));
                            }
                            updateMission();
                        }
                    });
                }
            }).start();
        }else{
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("Loading DEM...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    missionPlan.readDemFile(strDem);

                    // check setting of DEM
                    if(user.createTerrainMission(false)){
                        updateMission();
                    }else {
                        missionPlan.deleteDemTile();
                    }

                    // Dismissed only after updateMission returns, so the spinner covers route
                    // planning as well as reading.
                    progressDialog.dismiss();
                }
            }).start();
        }
    }

    private void createKmlMission(Placemark placemark)
    {
        // Read from the field here because this also runs later, from the placemark chooser.
        String name = editName.getText().toString();

        List<Point> pointList = placemark.getPolygon();
        if(checkOrbit.isChecked()){
            type = 6;
        }else{
            type = 5;
        }
        // method and mode are fixed; only the type changes with the orbit checkbox.
        missionPlan.setPolygon(pointList, method, type, mode);
        if(checkM300.isChecked()) {
            missionPlan.setM300(1);
        }

        // The mission is saved under its name before the placemark is attached and saved, and the
        // extent is read last because importDem uses ext.
        missionPlan.save(context.getApplicationContext(), name);

        missionPlan.setKML(placemark);
        missionPlan.saveKML(context.getApplicationContext());

        // Replaces the array, so a DEM download covers the KML extent rather than the map-center
        // box.
        ext = missionPlan.getKmlExtent();
        if(checkDem.isChecked()){
            importDem();
        }else{
            updateMap();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The host activity must be a CaptureActivity; any other host fails this cast with
        // ClassCastException.
        context = (CaptureActivity)getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.dark_dialog);

        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.create_strip_mission, null);

        builder.setView(dialogView);
        builder.setTitle(R.string.create_strip_mission);

        editDem = dialogView.findViewById(R.id.editDem);
        editKML = dialogView.findViewById(R.id.editKML);
        // This default label matches the download branch, which is taken while strDem stays null.
        editDem.setText("Global DEM (30m)");
        editName = dialogView.findViewById(R.id.editName);
        checkDem = dialogView.findViewById(R.id.checkDEM);
        checkKML = dialogView.findViewById(R.id.checkKML);
        checkOrbit = dialogView.findViewById(R.id.checkOrbit);
        checkM300 = dialogView.findViewById(R.id.checkM300);

        //kml mission
        if(user.loadKml(false)){
            checkKML.setEnabled(true);
        }else{
            checkKML.setEnabled(false);
        }

        if(user.createTerrainMission(false)){
            checkDem.setEnabled(true);
        }else{
            checkDem.setEnabled(false);
        }

        if(user.createOrbitMission(false)){
            checkOrbit.setEnabled(true);
        }else{
            checkOrbit.setEnabled(false);
        }

        // These inputs start disabled and are enabled by their checkboxes below; M300 can be
        // changed only while orbit is checked.
        editDem.setEnabled(false);
        editKML.setEnabled(false);
        checkM300.setEnabled(false);
        checkOrbit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkM300.setEnabled(isChecked);
            }
        });
        checkDem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editDem.setEnabled(isChecked);
            }
        });

        checkKML.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editKML.setEnabled(isChecked);
            }
        });

        editDem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogProperties properties=new DialogProperties();
                properties.extensions=new String[]{".tif"};
                properties.root= new File(Environment.getExternalStorageDirectory()+"");
                FilePickerDialog dialog= new FilePickerDialog(context,properties);
                dialog.setDialogSelectionListener(new DialogSelectionListener() {
                    @Override
                    public void onSelectedFilePaths(String[] files) {
                        // Only the first selected path is kept. The label is the text after the
                        // last '/'; a path with no '/' gives lastIndexOf -1, so the whole path is
                        // shown.
                        if(files.length>0) {
                            strDem = files[0];

                            String displayName = strDem.substring(strDem.lastIndexOf('/')+1);
                            editDem.setText(displayName);
                        }
                    }// files is the array of the paths of files selected by the Application User.
                });
                dialog.show();
            }
        });

        editKML.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogProperties properties=new DialogProperties();
                properties.extensions=new String[]{".kml", ".kmz", ".csv"};
                properties.root= new File(Environment.getExternalStorageDirectory()+"");
                FilePickerDialog dialog= new FilePickerDialog(context,properties);
                dialog.setDialogSelectionListener(new DialogSelectionListener() {
                    @Override
                    public void onSelectedFilePaths(String[] files) {
                        // Same handling as the DEM picker, but for .kml, .kmz and .csv files.
                        if(files.length>0) {
                            strKML = files[0];

                            String displayName = strKML.substring(strKML.lastIndexOf('/')+1);
                            editKML.setText(displayName);
                        }
                    }// files is the array of the paths of files selected by the Application User.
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
            public void onClick(DialogInterface dialog,int which) {
                String imageName = editName.getText().toString();
                // An empty name stops creation with a toast; when createStripMission(true) fails,
                // nothing further happens here.
                if(imageName.isEmpty()){
                    context.showToast(context.getString(R.string.mission_name_empty));
                }else if(user.createStripMission(true)) {

                    //check kml mission
                    if(strKML == null || !checkKML.isChecked()) {
                        // With no file chosen, the mission is reset around the current map center
                        // using fixed parameters for each type.
                        RockyLatLng center = context.getMapCenter();
                        if(checkOrbit.isChecked()){
                            type = 6;
                            missionPlan.reset(center, type, mode, 60.0f, 5.0f, 60.0f, 0.5f, 45.0f);
                        }else {
                            type = 5;
                            missionPlan.reset(center, type, mode, 120.0f, 5.0f, 0.8f, 0.7f, 0.0f);
                        }

                        // Builds a 0.005-degree square centered on the map center for the DEM
                        // download; a center at latitude 30.0 gives a box from 29.9975 to 30.0025.
                        ext[0] = center.latitude - 0.0025;
                        ext[1] = center.longitude - 0.0025;
                        ext[2] = 0.005;
                        ext[3] = 0.005;

                        if(checkM300.isChecked()) {
                            missionPlan.setM300(1);
                        }

                        missionPlan.save(context.getApplicationContext(), imageName);

                        if(checkDem.isChecked()){
                            importDem();
                        }else{
                            updateMap();
                        }
                    }else{
                        // Parsing reports back through the callback. An empty result or a failed
                        // loadKml(false) check shows a toast, one placemark is used directly, and
                        // several open a chooser.
                        MissionPlan.loadKML(context.getApplicationContext(), strKML, new KmlReader.Callback() {
                            @Override
                            public void onDocumentParsed(List<Placemark> placeMarks) {
                                if(placeMarks.size() > 0 && user.loadKml(false)){
                                    if(placeMarks.size() > 1) {
                                        selectKML(placeMarks);
                                    }else{
                                        Placemark placemark = placeMarks.get(0);
                                        createKmlMission(placemark);
                                    }
                                }else{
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

    /**
     * Lists placemarks as "[n]" followed by the name with no separator, for example "[1]Field".
     */
    private void selectKML(List<Placemark> placemarks)
    {
        int size = placemarks.size();
        String []items = new String[size];
        for(int i = 0; i < size; i++){
            items[i]=String.format("[%d]", i+1) + placemarks.get(i).getName();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.dark_dialog);
        // Checked item -1 starts with nothing selected; a tap closes the list and builds the
        // mission from that placemark.
        builder.setSingleChoiceItems(items,-1,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int index) {
                dialog.dismiss();
                if(index>=0){
                    Placemark placemark = placemarks.get(index);
                    createKmlMission(placemark);
                }
            }
        });
        // Not cancelable, so back or an outside tap cannot close the list without a choice.
        builder.setCancelable(false);
        builder.show();
    }
}
