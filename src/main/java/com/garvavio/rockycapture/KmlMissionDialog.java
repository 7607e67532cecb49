/*
 * Shows the dialog that creates a new mission by name, either around the map centre or from a KML,
 * KMZ or CSV file picked from external storage. The radio buttons choose area or line mode, and a
 * route or red-line method. With a file, MissionPlan.loadKML parses it and reports placemarks to a
 * callback. Red-line uses the first placemark's polygon. The route method takes one placemark,
 * asking the user to choose if there are several, and passes it to createMission. createMission
 * can split an area polygon into several saved missions by a target area. Each path ends by
 * setting the flight manager to mode 1 and redrawing the route and DEM.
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
import com.garvavio.rockygs.AMapUtil;
import com.garvavio.rockygs.MissionPlan;
import com.garvavio.rockygs.PhotoMetricUser;
import com.garvavio.rockygs.Point3D;
import com.garvavio.rockygs.RockyLatLng;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class KmlMissionDialog extends DialogFragment {

    private CaptureActivity context = null;
    private EditText editName;
    private EditText editKml;
    private EditText textArea;
    private RadioButton radioArea;
    private RadioButton radioLine;
    private RadioButton radioPlan;
    private RadioButton radioRedline;
    private CheckBox checkDivide;

    private String prjName;
    /**
     * Set only from the radio buttons when OK is pressed. If neither is checked, the earlier value
     * (0 at first) is kept.
     */
    private int mode = 0;    // 0:面模式  1:线模式
    /**
     * Set only when a file was given, and read by the KML callback and by createMission.
     */
    private int method = 0;  // 0:航线  1:红线

    private MissionPlan missionPlan;
    private PhotoMetricUser user;
    private CaptureFlightManager flightManager;

    /**
     * The shared mission plan, user and flight manager are fetched once, here in the no-argument
     * constructor that DialogFragment needs to recreate the fragment.
     */
    public KmlMissionDialog() {
        missionPlan = CaptureApplication.getMissionPlanInstance();
        user = CaptureApplication.getUserInstance();
        flightManager = CaptureApplication.getFlightManagerInstance();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        context = (CaptureActivity) getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.dark_dialog);

        LayoutInflater inflater = LayoutInflater.from(context);
        View viewDlg = inflater.inflate(R.layout.create_kml_mission, null);

        builder.setView(viewDlg);
        builder.setTitle(R.string.create_common_mission);

        editName = (EditText) viewDlg.findViewById(R.id.editName);
        editKml = (EditText) viewDlg.findViewById(R.id.editKml);

        radioArea = (RadioButton) viewDlg.findViewById(R.id.radioArea);
        radioLine = (RadioButton) viewDlg.findViewById(R.id.radioLine);
        radioPlan = (RadioButton) viewDlg.findViewById(R.id.radioPlan);
        radioRedline = (RadioButton) viewDlg.findViewById(R.id.radioRedline);
        checkDivide = (CheckBox) viewDlg.findViewById(R.id.checkDivide);
        textArea = (EditText) viewDlg.findViewById(R.id.textArea);
        // The area box, divide box and method buttons start disabled. They are enabled only after
        // a file has been picked.
        textArea.setEnabled(false);
        checkDivide.setEnabled(false);
        radioPlan.setEnabled(false);
        radioRedline.setEnabled(false);
        // The area box follows the divide box only when user.loadKml(false) returns true.
        // Otherwise it stays disabled.
        checkDivide.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (user.loadKml(false)) {
                    textArea.setEnabled(isChecked);
                }
            }
        });

        // Not focusable, so a tap reaches the click listener and opens the file picker instead of
        // the keyboard.
        editKml.setFocusable(false);
        // When user.loadKml(false) is false, the file field is disabled and no file can be chosen,
        // so only the map-centre path is reachable.
        if (user.loadKml(false)) {
            editKml.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogProperties properties = new DialogProperties();
                    properties.extensions = new String[]{".kml", ".kmz", ".csv"};
                    properties.root = new File(String.valueOf(Environment.getExternalStorageDirectory()));
                    final FilePickerDialog pickerDialog = new FilePickerDialog(context, properties);
                    pickerDialog.setDialogSelectionListener(new DialogSelectionListener() {
                        @Override
                        public void onSelectedFilePaths(String[] files) {
                            // Only the first selected path is used. The dependent options are
                            // enabled only for a non-empty path that passes the same user check,
                            // and disabled otherwise.
                            if (!files[0].isEmpty() && user.loadKml(false)) {
                                editKml.setText(files[0]);
                                checkDivide.setEnabled(true);
                                radioPlan.setEnabled(true);
                                radioRedline.setEnabled(true);
                            } else {
                                checkDivide.setEnabled(false);
                                radioPlan.setEnabled(false);
                                radioRedline.setEnabled(false);
                            }
                        }
                    });
                    pickerDialog.show();
                }
            });
        } else {
            editKml.setEnabled(false);
        }

        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                prjName = editName.getText().toString();
                String kmlFile = editKml.getText().toString();
                // If both radio buttons read as checked, line mode wins because it is tested last.
                if (radioArea.isChecked()) mode = 0;
                if (radioLine.isChecked()) mode = 1;

                // An empty name only shows a toast. The dialog still closes, because AlertDialog
                // buttons dismiss it after this handler runs.
                if ((prjName == null) || prjName.isEmpty()) {
                    context.showToast(context.getString(R.string.mission_name_empty));
                } else {
                    // With no file, the plan is reset around the map centre. Area mode passes 45f
                    // as the last argument and line mode passes 0f.
                    if (kmlFile.isEmpty()) {
                        RockyLatLng center = context.getMapCenter();
                        // An invalid map centre skips the reset, and no mode change, drawing or
                        // saving takes place.
                        if (AMapUtil.checkGpsCoordinate(center.latitude, center.longitude)) {
                            if (mode == 0)
                                missionPlan.reset(center, 0, 0, 120f, 5f, 0.8f, 0.7f, 45f); // 面模式
                            else if (mode == 1)
                                missionPlan.reset(center, 0, 1, 120f, 5f, 0.8f, 0.7f, 0f); // 线模式
                        } else {
                            return;
                        }
                        flightManager.setCurrentMode(1);
                        context.drawRoutine(true);
                        context.drawDEM();
                        missionPlan.save(context.getApplicationContext(), prjName);
                        return;
                    }
                    if (radioPlan.isChecked()) method = 0;
                    if (radioRedline.isChecked()) method = 1;
                    // Parsing reports back through the callback, so everything after loading
                    // happens in onDocumentParsed, not after this call returns.
                    MissionPlan.loadKML(context.getApplicationContext(), kmlFile,
                            new KmlReader.Callback() {
                                @Override
                                public void onDocumentParsed(List<Placemark> placemarks) {
                                    if (placemarks.size() > 0) {
                                        // Red-line uses only the first placemark's polygon. It
                                        // needs at least minPoint() vertices, then the plan is
                                        // set, saved and its KML stored.
                                        if (method == 1) { // 红线
                                            List<Point> pts = placemarks.get(0).getPolygon();
                                            if ((pts != null) && (pts.size() >= minPoint())) {
                                                missionPlan.setPolygon(pts, method, 0, mode);
                                                missionPlan.setKML(placemarks);
                                                missionPlan.save(context.getApplicationContext(), prjName);
                                                missionPlan.saveKML(context.getApplicationContext());
                                                flightManager.setCurrentMode(1);
                                                context.drawRoutine(true);
                                                context.drawDEM();
                                            } else {
                                                context.showToast(context.getString(R.string.load_kml_failed));
                                            }
                                        } else { // 航线
                                            // With several placemarks the user picks one in
                                            // selectKML. A single placemark goes straight to
                                            // createMission.
                                            if (placemarks.size() > 1) {// 有多航线
                                                // 选择一个
                                                selectKML(placemarks);
                                            } else { // 只有一个航线
                                                createMission(placemarks.get(0));
                                            }
                                        }
                                    } else {
                                        context.showToast(context.getString(R.string.load_kml_failed));
                                    }
                                }
                            });
                }
            }
        });

        return builder.create();
    }

    /**
     * An area needs at least 3 vertices and a line at least 2.
     */
    private int minPoint() {
        int numPt;
        if (mode == 0) numPt = 3;
        else numPt = 2;
        return numPt;
    }

    /**
     * This path also requires user.loadKml(true); if that is false, or the polygon is too short,
     * it shows the load-failed toast and changes nothing.
     */
    private void createMission(Placemark placemark) {
        List<Point> pts = placemark.getPolygon();
        if ((pts == null) || (pts.size() < minPoint())
                || !user.loadKml(true)) {
            context.showToast(context.getString(R.string.load_kml_failed));
            return;
        }
        // Splitting applies only in area mode with the divide box checked. Line mode always takes
        // the single-mission branch.
        if ((mode == 0) && checkDivide.isChecked()) { // 面模式分割航线
            ArrayList<Point3D> points = new ArrayList<>();
            // The typed value is scaled by 1e6 before divideMission, so 2 becomes 2,000,000.
            // Empty or non-numeric text shows a toast and changes nothing.
            double area;
            try {
                area = 1e6 * Double.parseDouble(textArea.getText().toString());
            } catch (NumberFormatException e) {
                context.showToast("Invalid area");
                return;
            }
            for (int j = 0; j < pts.size(); j++) {
                Point pt = pts.get(j);
                points.add(new Point3D(pt.getLatitude(), pt.getLongitude(), pt.getHeight()));
            }
            List<Placemark> splitMarks = new ArrayList<>();
            // The stored KML list starts with the unsplit placemark, and each piece is added after
            // it in order.
            splitMarks.add(placemark); // 保留原始航线
            ArrayList<ArrayList<Point3D>> divided = MissionPlan.divideMission(points, area);
            int table = 0;
            for (int i = 0; i < divided.size(); i++) {
                ArrayList<Point3D> kmlPoly = divided.get(i);
                List<Point> polygon = new ArrayList<>();
                for (int j = 0; j < kmlPoly.size(); j++) {
                    Point3D point = kmlPoly.get(j);
                    polygon.add(new Point(point.latitude, point.longitude, point.altitude));
                }
                Placemark splited = new Placemark();
                splited.setPolygon(polygon);
                splitMarks.add(splited);
                missionPlan.setPolygon(polygon, method, 0, mode);
                // The first piece is saved as name[1] and gives the table ID. Later pieces,
                // name[2], name[3] and so on, are saved with that ID passed for both table
                // arguments.
                if (i == 0) {
                    missionPlan.save(context.getApplicationContext(), prjName + String.format("[%d]", i + 1));
                    table = missionPlan.getTableID();
                } else {
                    missionPlan.save(context.getApplicationContext(),
                            prjName + String.format("[%d]", i + 1), table, table);
                }
            }
            // The plan is reloaded from the first piece's table before the combined KML is
            // attached and saved. If divideMission returns no pieces, table stays 0.
            missionPlan.read(context.getApplicationContext(), table);
            missionPlan.setKML(splitMarks);
            missionPlan.saveKML(context.getApplicationContext());
        } else {
            // Without splitting, the whole polygon becomes one mission, saved under the plain name
            // with this placemark as its KML.
            missionPlan.setPolygon(pts, method, 0, mode);
            missionPlan.setKML(placemark);
            missionPlan.save(context.getApplicationContext(), prjName);
            missionPlan.saveKML(context.getApplicationContext());
        }
        flightManager.setCurrentMode(1);
        context.drawRoutine(true);
        context.drawDEM();
    }

    /**
     * Each choice is labelled with its 1-based index followed by the placemark name, such as "[2]"
     * plus the name.
     */
    private void selectKML(final List<Placemark> placemarks) {
        int num = placemarks.size();
        String[] names = new String[num];
        for (int i = 0; i < num; i++) {
            names[i] = String.format("[%d]", i + 1) + placemarks.get(i).getName();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.dark_dialog);
        // Nothing is preselected (-1), and picking an item both closes the list and builds the
        // mission from that placemark.
        builder.setSingleChoiceItems(names, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
                if (item >= 0) {
                    Placemark placemark = placemarks.get(item);
                    createMission(placemark);
                }
            }
        });
        // The list cannot be dismissed by Back or an outside tap, so it only closes through a
        // choice.
        builder.setCancelable(false);
        builder.show();
    }
}
