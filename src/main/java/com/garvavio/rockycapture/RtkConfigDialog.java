/*
 * Shows a dialog for configuring RTK positioning on the aircraft through the shared flight
 * manager. onCreateDialog loads the saved custom network settings and source index from private
 * shared preferences, inflates the switches, source spinner, base-station spinner and server
 * fields, and wires listeners that pass each change to the flight manager. The source index
 * decides which controls can be used: only the custom network choice enables the server fields,
 * and base-station search runs only for source 0 on a Matrice 300 RTK. The OK button applies the
 * chosen source and saves the server fields, while updateUI, called from outside, resyncs the
 * controls with the manager's state until the view is destroyed.
 */
package com.garvavio.rockycapture;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.fragment.app.DialogFragment;

import dji.common.flightcontroller.rtk.RTKBaseStationInformation;
import dji.common.product.Model;
import dji.sdk.flightcontroller.RTK;

import java.util.ArrayList;
import java.util.List;

public class RtkConfigDialog extends DialogFragment {
    /**
     * Private preferences file that keeps addr, port, mount, user, password and the source index
     * between openings of the dialog.
     */
    protected static final String PREFS_FILE = "custom_network_rtk.xml";
    private CaptureActivity context;
    CaptureFlightManager mFlightManager = CaptureApplication.getFlightManagerInstance();
    Switch switchRtk;
    Switch switchPpk;
    EditText textAddr;
    EditText textPort;
    EditText textMount;
    EditText textUser;
    EditText textPassword;
    Spinner spinnerSource;
    Spinner spinnerStation;

    /**
     * Server settings for the custom network source; these initial values match the defaults read
     * in onCreateDialog, and they are overwritten from preferences there and from the text fields
     * on OK.
     */
    String strAddr="rtk.ntrip.qxwz.com";
    String strPort="8002";
    String strMount="RTCM32_GGB";
    String strUser="";
    String strPassword="";
    // Source index as in the spinner: 0 D-RTK 2 base station, 1 network RTK, 2 custom network RTK
    int intSource=2;

    /**
     * Set once the fragment's view is torn down; updateUI checks it so that it stops touching the
     * views afterwards.
     */
    private boolean isDestroyed=false;

    /**
     * Last list from the base-station search; the OK handler uses the station spinner's selected
     * position as an index into it.
     */
    private RTKBaseStationInformation[] stations;
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The host activity is cast directly, so the dialog expects to be shown from
        // CaptureActivity.
        context = (CaptureActivity)getActivity();
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        strAddr=prefs.getString("addr", "rtk.ntrip.qxwz.com");
        strPort=prefs.getString("port", "8002");
        strMount=prefs.getString("mount", "RTCM32_GGB");
        strUser=prefs.getString("user", "");
        strPassword=prefs.getString("password", "");
        // Missing keys fall back to the same defaults as the field initializers, so the first
        // opening uses source 2.
        intSource=prefs.getInt("source", 2);

        LayoutInflater li = LayoutInflater.from(context);
        View v=li.inflate(R.layout.rtk_config,null);
        switchRtk=(Switch)v.findViewById(R.id.switchRTK);
        switchPpk=(Switch)v.findViewById(R.id.switchPPK);
        textAddr=(EditText)v.findViewById(R.id.editAddr);
        textPort=(EditText)v.findViewById(R.id.editPort);
        textMount=(EditText)v.findViewById(R.id.editMount);
        textUser=(EditText)v.findViewById(R.id.editUser);
        textPassword=(EditText)v.findViewById(R.id.editPassword);
        spinnerSource = (Spinner) v.findViewById(R.id.spinnerSource);
        spinnerStation = (Spinner) v.findViewById(R.id.spinnerStation);
        // Stays disabled until a base-station search is started for source 0.
        spinnerStation.setEnabled(false);

        // The order of these labels fixes the source indices 0, 1 and 2 used everywhere below.
        List<String> arrayList = new ArrayList<String>();
        arrayList.add(context.getString(R.string.d_rtk2));
        arrayList.add(context.getString(R.string.d_network));
        arrayList.add(context.getString(R.string.d_custom_network));

        final ArrayAdapter adapterSource = new ArrayAdapter(context, R.layout.takeoff_spiner_text_item, arrayList);
        adapterSource.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        spinnerSource.setAdapter(adapterSource);
        spinnerSource.setSelection(intSource);

        switchRtk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                boolean c=isChecked;
                // The controls follow the switch only when the flight manager accepts the change;
                // if it refuses, they keep their previous enabled state while the switch still
                // shows the new value.
                if (mFlightManager.setRtkEnabled(c)) {
                    spinnerSource.setEnabled(c);
                    textAddr.setEnabled(c && intSource == 2);
                    textPort.setEnabled(c && intSource == 2);
                    textMount.setEnabled(c && intSource == 2);
                    textUser.setEnabled(c && intSource == 2);
                    textPassword.setEnabled(c && intSource == 2);
                }
            }
        });

        switchPpk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Passed on as is; no control in the dialog depends on the PPK state.
                mFlightManager.setPpkEnabled(isChecked);
            }
        });

        spinnerSource.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // A source the flight manager rejects changes nothing here: the fields, intSource
                // and the saved index all stay as they were.
                if (mFlightManager.setRtkSource(i)) {
                    if (i == 0 &&
                            Model.MATRICE_300_RTK.equals(mFlightManager.mAircraftModel)) {
                        spinnerStation.setEnabled(true);
                        // Each result replaces the station spinner's adapter with the reported
                        // names in the same order as stations, so spinner positions and array
                        // indices line up; null results are ignored and the old list stays.
                        mFlightManager.startSearchStation(new RTK.RTKBaseStationListCallback() {
                            @Override
                            public void onUpdate(RTKBaseStationInformation[] rtkBaseStationInformation) {
                                if (rtkBaseStationInformation != null) {
                                    stations = rtkBaseStationInformation;
                                    List<String> arrayList = new ArrayList<String>();
                                    for (int j = 0; j < rtkBaseStationInformation.length; j++) {
                                        arrayList.add(rtkBaseStationInformation[j].getBaseStationName());
                                    }
                                    final ArrayAdapter adapter = new ArrayAdapter(context, R.layout.takeoff_spiner_text_item, arrayList);
                                    adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
                                    spinnerStation.setAdapter(adapter);
                                    spinnerStation.postInvalidate();
                                }
                            }
                        });
                    }
                    // Only the custom source shows and accepts the saved server values; other
                    // sources blank and lock the fields, while the values held in the string
                    // fields are kept.
                    if (i == 2) {
                        textAddr.setText(strAddr);
                        textPort.setText(strPort);
                        textMount.setText(strMount);
                        textUser.setText(strUser);
                        textPassword.setText(strPassword);
                    }
                    else {
                        textAddr.setText("");
                        textPort.setText("");
                        textMount.setText("");
                        textUser.setText("");
                        textPassword.setText("");
                    }
                    textAddr.setEnabled(i == 2);
                    textPort.setEnabled(i == 2);
                    textMount.setEnabled(i == 2);
                    textUser.setEnabled(i == 2);
                    textPassword.setEnabled(i == 2);

                    textAddr.setFocusable(i == 2);
                    textPort.setFocusable(i == 2);
                    textMount.setFocusable(i == 2);
                    textUser.setFocusable(i == 2);
                    textPassword.setFocusable(i == 2);

                    // The source index is saved at once, while the server fields are saved only
                    // when OK is pressed with source 2.
                    intSource=i;
                    SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
                    prefs.edit().putInt("source", intSource).apply();
                }
            }

            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.dark_dialog);
        builder.setView(v);

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                RtkConfigDialog.this.dismiss();
            }
        });

        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Nothing is applied while the RTK switch is off, and an aircraft without RTK
                // support only gets a toast; the dialog closes in every case.
                if (mFlightManager.mRtkSupported) {
                    if (switchRtk.isChecked()) {
                        if (intSource == 0) {
                            if (Model.MATRICE_300_RTK.equals(mFlightManager.mAircraftModel)) {
                                // getSelectedItemPosition returns -1 when nothing is selected, and
                                // the list may be empty or not yet received, so the bounds check
                                // skips setting a station in those cases.
                                int i=spinnerStation.getSelectedItemPosition();
                                if (i>=0&&stations!=null&&stations.length>i) {
                                    mFlightManager.setBaseStation(stations[i].getBaseStationID());
                                }
                            }
                        } else if (intSource == 1) {
                            // Activation is requested before the network service is started.
                            mFlightManager.activeNetworkRtk();
                            mFlightManager.startNetworkRtk();
                        } else if (intSource == 2) {
                            // The typed values become the new saved defaults before they are
                            // passed on, so reopening the dialog shows them whatever the
                            // connection attempt does.
                            strAddr = textAddr.getText().toString();
                            strPort = textPort.getText().toString();
                            strMount = textMount.getText().toString();
                            strUser = textUser.getText().toString();
                            strPassword = textPassword.getText().toString();
                            SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
                            prefs.edit().putString("addr", strAddr)
                                    .putString("port", strPort)
                                    .putString("mount", strMount)
                                    .putString("user", strUser)
                                    .putString("password", strPassword)
                                    .apply();
                            mFlightManager.setNetworkRtk(strAddr, strPort, strMount, strUser, strPassword);
                            mFlightManager.startNetworkRtk();
                        }
                    }
                } else {
                    context.showToast(context.getString(R.string.rtk_not_supported));
                }

                RtkConfigDialog.this.dismiss();
            }
        });

        builder.setTitle(getString(R.string.rtk_config));

        return builder.create();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isDestroyed=true;
    }

    /**
     * Must run after onCreateDialog has bound the views. setChecked notifies the switch listeners
     * when the state changes, so syncing can call setRtkEnabled or setPpkEnabled again with the
     * manager's own value.
     */
    public void updateUI(){
        if (isDestroyed)
            return;
        switchRtk.setEnabled(mFlightManager.mRtkSupported);
        switchRtk.setChecked(mFlightManager.mRtkEnabled);

        switchPpk.setEnabled(mFlightManager.mRtkSupported);
        switchPpk.setChecked(mFlightManager.mPpkEnabled);

        // The enabled state given to the text fields here is replaced below by the source check,
        // so in the end they follow only intSource.
        spinnerSource.setEnabled(mFlightManager.mRtkEnabled);
        textAddr.setEnabled(mFlightManager.mRtkEnabled);
        textPort.setEnabled(mFlightManager.mRtkEnabled);
        textMount.setEnabled(mFlightManager.mRtkEnabled);
        textUser.setEnabled(mFlightManager.mRtkEnabled);
        textPassword.setEnabled(mFlightManager.mRtkEnabled);

        // Restores the saved source in the spinner, then applies the same field rule as the
        // spinner listener: saved values and editing only for source 2.
        spinnerSource.setSelection(intSource);
        if (intSource == 2) {
            textAddr.setText(strAddr);
            textPort.setText(strPort);
            textMount.setText(strMount);
            textUser.setText(strUser);
            textPassword.setText(strPassword);
        }
        else {
            textAddr.setText("");
            textPort.setText("");
            textMount.setText("");
            textUser.setText("");
            textPassword.setText("");
        }
        textAddr.setEnabled(intSource == 2);
        textPort.setEnabled(intSource == 2);
        textMount.setEnabled(intSource == 2);
        textUser.setEnabled(intSource == 2);
        textPassword.setEnabled(intSource == 2);

        textAddr.setFocusable(intSource == 2);
        textPort.setFocusable(intSource == 2);
        textMount.setFocusable(intSource == 2);
        textUser.setFocusable(intSource == 2);
        textPassword.setFocusable(intSource == 2);
    }

}
