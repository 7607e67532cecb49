/*
 * Builds a dialog that either creates a new 3D marker or shows an existing one for deletion, using
 * the shared mission plan and flight manager taken from the application. With no marker given, a
 * spinner picks the coordinate source: aircraft telemetry, the activity's current location, the
 * map center or manual entry. Confirming parses the five numeric fields into a new marker. With a
 * marker given, the fields show its values read-only and the positive button removes it. Either
 * change is saved through the mission plan and redrawn by the host CaptureActivity.
 */
package com.garvavio.rockycapture;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import com.garvavio.rockygs.FlightRecorder;
import com.garvavio.rockygs.Marker3d;
import com.garvavio.rockygs.MissionPlan;
import com.garvavio.rockygs.RockyLatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AddMarkerDialog extends DialogFragment {
    private Spinner spinnerSource;
    private EditText editName;
    private EditText editLat;
    private EditText editLon;
    private EditText editAlt;

    private EditText editPitch;
    private EditText editYaw;
    private MissionPlan missionPlan;
    private CaptureFlightManager flightManager;
    private CaptureActivity context;
    /**
     * Null selects add mode and a non-null value selects view-and-delete mode, where it is the
     * marker removed on delete; in add mode it is overwritten with the newly created marker on
     * confirm.
     */
    private Marker3d marker;

    public AddMarkerDialog() {
        missionPlan = CaptureApplication.getMissionPlanInstance();
        flightManager = CaptureApplication.getFlightManagerInstance();
        marker = null;
    }

    public AddMarkerDialog(Marker3d currentMarker) {
        missionPlan = CaptureApplication.getMissionPlanInstance();
        flightManager = CaptureApplication.getFlightManagerInstance();
        marker = currentMarker;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The host activity must be a CaptureActivity; both the add and delete actions call its
        // drawMarker, and the RC and map sources read its location and map center.
        context = (CaptureActivity)getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.dark_dialog);

        View layout = LayoutInflater.from(context).inflate(R.layout.add_marker, null);
        builder.setView(layout);

        spinnerSource = layout.findViewById(R.id.spinnerSource);
        editName = layout.findViewById(R.id.editName);
        editLat = layout.findViewById(R.id.editLat);
        editLon = layout.findViewById(R.id.editLon);
        editAlt = layout.findViewById(R.id.editAlt);
        editPitch = layout.findViewById(R.id.editPitch);
        editYaw = layout.findViewById(R.id.editYaw);

        // Coordinate and angle fields start read-only; only the user input source makes them
        // editable.
        editLat.setFocusable(false);
        editLon.setFocusable(false);
        editAlt.setFocusable(false);
        editPitch.setFocusable(false);
        editYaw.setFocusable(false);

        // The order of these entries fixes the positions tested in the selection listener: 0
        // aircraft, 1 RC, 2 map center, 3 user input.
        List<String> list = new ArrayList<>();
        list.add(context.getString(R.string.from_aircraft));
        list.add(context.getString(R.string.from_rc));
        list.add(context.getString(R.string.from_map_center));
        list.add(context.getString(R.string.user_input));

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, R.layout.takeoff_spiner_text_item, list);
        arrayAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        spinnerSource.setAdapter(arrayAdapter);
        if(marker == null){
            spinnerSource.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    // Pitch and yaw reset to zero for every source; only the aircraft source
                    // overwrites them with gimbal pitch and yaw.
                    editPitch.setText("0");
                    editYaw.setText("0");
                    if (pos == 0) {//Aircraft
                        FlightRecorder.FlightStatus status =  flightManager.getFlightStatus();
                        editLat.setText(String.format(Locale.US, "%.9f", status.latitude));
                        editLon.setText(String.format(Locale.US, "%.9f", status.longitude));
                        // The filled-in altitude is the status altitude plus the home altitude,
                        // e.g. 30.0 plus 120.5 gives 150.50.
                        editAlt.setText(String.format(Locale.US, "%.2f", status.altitude+status.homeAltitude));
                        editPitch.setText(String.format(Locale.US, "%.2f", status.gimbalPitch));
                        editYaw.setText(String.format(Locale.US, "%.2f",status.yaw));
                    }
                    else if (pos == 1) { //RC
                        Location location = context.mCurrentLocation;
                        // Without a known location the RC source leaves latitude, longitude and
                        // altitude as they were.
                        if (location != null) {
                            editLat.setText(String.format(Locale.US, "%.9f", location.getLatitude()));
                            editLon.setText(String.format(Locale.US, "%.9f", location.getLongitude()));
                            // The RC and map center sources supply no altitude, so it is set to
                            // 0.00.
                            editAlt.setText(String.format(Locale.US, "%.2f", 0.0));
                        }
                    }
                    else if (pos == 2) { //Map
                        RockyLatLng center = context.getMapCenter();
                        editLat.setText(String.format(Locale.US, "%.9f", center.latitude));
                        editLon.setText(String.format(Locale.US, "%.9f", center.longitude));
                        editAlt.setText(String.format(Locale.US, "%.2f", 0.0));
                    }

                    // Manual entry needs both setFocusable and setFocusableInTouchMode so the
                    // fields accept touch editing; any other source locks them again.
                    if (pos == 3) { //Input
                        editLat.setFocusable(true);
                        editLat.setFocusableInTouchMode(true);
                        editLon.setFocusable(true);
                        editLon.setFocusableInTouchMode(true);
                        editAlt.setFocusable(true);
                        editAlt.setFocusableInTouchMode(true);

                        editPitch.setFocusable(true);
                        editPitch.setFocusableInTouchMode(true);
                        editYaw.setFocusable(true);
                        editYaw.setFocusableInTouchMode(true);
                    } else {
                        editLat.setFocusable(false);
                        editLon.setFocusable(false);
                        editAlt.setFocusable(false);
                        editPitch.setFocusable(false);
                        editYaw.setFocusable(false);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // The default name numbers the marker after the current count, e.g. with two markers
            // it is Marker3.
            editName.setText(String.format("Marker%d", missionPlan.getNumMarkers() + 1));

            builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String name = editName.getText().toString();
                    double lat, lon, alt, pitch, yaw;
                    try {
                        lat = Double.parseDouble(editLat.getText().toString());
                        lon = Double.parseDouble(editLon.getText().toString());
                        alt = Double.parseDouble(editAlt.getText().toString());
                        pitch = Double.parseDouble(editPitch.getText().toString());
                        yaw = Double.parseDouble(editYaw.getText().toString());
                    } catch (NumberFormatException e) {
                        return;
                    }
                    // parseDouble accepts the text NaN, so this check rejects such coordinates;
                    // pitch and yaw are not checked.
                    if ((!Double.isNaN(lat)) && (!Double.isNaN(lon)) && (!Double.isNaN(alt))) {
                        marker = new Marker3d(name, lat, lon, alt,pitch,yaw);
                        // The marker is added, then the plan's markers are saved and the map
                        // redrawn, so storage and display both reflect the addition.
                        missionPlan.addMarker(marker);
                        missionPlan.saveMarkers(context);
                        context.drawMarker();
                    }
                }
            });
            builder.setTitle(R.string.add_marker);
        }
        else{
            // Selecting user input here changes no fields, because no selection listener is set in
            // this mode; disabling the spinner keeps the source fixed.
            spinnerSource.setSelection(3);
            spinnerSource.setEnabled(false);
            editName.setText(marker.name);
            editName.setFocusable(false);
            // The fields only display the marker; each one, including the name, is made
            // non-focusable so nothing can be edited.
            editLat.setText(String.format("%.9f", marker.latitude));
            editLon.setText(String.format("%.9f", marker.longitude));
            editAlt.setText(String.format("%.2f", marker.altitude));
            editPitch.setText(String.format("%.2f",marker.pitch));
            editYaw.setText(String.format("%.2f",marker.yaw));
            editLat.setFocusable(false);
            editLon.setFocusable(false);
            editAlt.setFocusable(false);
            editPitch.setFocusable(false);
            editYaw.setFocusable(false);

            builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Removes the marker passed to the constructor, followed by the same save and
                    // redraw as adding.
                    missionPlan.removeMarker(marker);
                    missionPlan.saveMarkers(context);
                    context.drawMarker();
                }
            });

            builder.setTitle(R.string.marker_info);
        }

        return builder.create();
    }
}
