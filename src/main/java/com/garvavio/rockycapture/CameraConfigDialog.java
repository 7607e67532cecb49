/*
 * Builds a two-tab camera settings dialog for a drone. Each spinner and switch is wired to a
 * setter on the shared CaptureFlightManager, and the controls are refreshed from that manager's
 * public fields. onCreateDialog inflates the layout, fills both tab panels through
 * setupConfigFragment and setupExtraFragment, and registers a receiver whose
 * capture_update_camera_param broadcast triggers updateUI. Spinner positions pass between the
 * dialog and the manager as plain indexes in both directions, so every list's order must match the
 * manager's meaning of each index. onDestroyView unregisters the receiver and sets a flag so that
 * late updates are ignored.
 */
package com.garvavio.rockycapture;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.tabs.TabLayout;

import dji.common.camera.SettingsDefinitions;
import dji.common.error.DJIError;
import dji.common.util.CommonCallbacks;

import java.util.ArrayList;
import java.util.List;

public class CameraConfigDialog extends DialogFragment {

    TabLayout tabLayout;
    FrameLayout layoutFrame;

    /**
     * The two tab panels. Only one is visible at a time, switched by the btnCommon and btnExtra
     * click handlers built in onCreateDialog.
     */
    LinearLayout layoutConfig;
    LinearLayout layoutExtra;

    /**
     * Controls of the extra tab, filled by setupExtraFragment and refreshed by updateUI.
     */
    private Spinner mSpinnerPhotoFormat;
    private Spinner mSpinnerPhotoAspect;
    private Spinner mSpinnerVideoFormat;
    private Spinner mSpinnerVideoResolution;
    private Switch mSwitchVideoCaption;
    private Switch mSwitchDewarp;
    private Switch mSwitchGimbalExtent;

    /**
     * Controls of the common tab, filled by setupConfigFragment and refreshed by updateUI;
     * mTextStorage and mTextSD show used and total space.
     */
    private Spinner mSpinnerExposure;
    private Switch mSwitchAELock;
    private Spinner mSpinnerISO;
    private Spinner mSpinnerShutterSpeed;
    private Spinner mSpinnerAperture;
    private Spinner mSpinnerFocus;
    private Spinner mSpinnerLocation;
    private TextView mTextStorage;
    private TextView mTextSD;

    /**
     * Host activity, assigned at the start of onCreateDialog; adapters, colors and receiver
     * registration and unregistration all go through it, so it is null until then.
     */
    Context context;
    private CaptureFlightManager mFlightManager;

    /**
     * Created in onCreateDialog and unregistered in onDestroyView; both calls must use the same
     * context.
     */
    private BroadcastReceiver mReceiver = null;
    /**
     * Set once the view is destroyed so that a broadcast arriving afterwards does not make
     * updateUI touch dead views.
     */
    private boolean isDestroyed = false;

    /**
     * DialogFragment needs a public no-argument constructor so the framework can recreate it, so
     * the manager is fetched from the application singleton instead of being passed in.
     */
    public CameraConfigDialog() {
        this.mFlightManager = CaptureApplication.getFlightManagerInstance();
    }

    /**
     * Fills the common tab. Each spinner's adapter list defines the index-to-value mapping, and
     * each listener forwards the raw position or checked state straight to the manager's setter.
     */
    private void setupConfigFragment(View view) {
        mSpinnerExposure = view.findViewById(R.id.spinnerExposure);
        // Positions 0 to 4 are sent to setExposureMode as-is, and updateUI's enable logic assumes
        // the same order: 0 is program, 1 is shutter priority, 2 is aperture priority.
        List<String> exposuree = new ArrayList<String>();
        exposuree.add(getString(R.string.exposure_programm));
        exposuree.add(getString(R.string.exposure_shutter_priority));
        exposuree.add(getString(R.string.exposure_aperture_priority));
        exposuree.add(getString(R.string.exposure_manual));
        exposuree.add(getString(R.string.unkown));
        ArrayAdapter<String> adapterExpo = new ArrayAdapter<>(context, R.layout.takeoff_spiner_text_item, exposuree);
        adapterExpo.setDropDownViewResource(R.layout.takeoff_spiner_dropdown_item);
        mSpinnerExposure.setAdapter(adapterExpo);
        // A Spinner also delivers onItemSelected for its initial selection after layout, so the
        // manager can receive position 0 when the dialog first shows unless a selection was
        // already set.
        mSpinnerExposure.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                mFlightManager.setExposureMode(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // setChecked calls made in updateUI also fire this listener when the state changes, which
        // sends the value back to the manager.
        mSwitchAELock = view.findViewById(R.id.switchAELock);
        mSwitchAELock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                mFlightManager.setAELock(checked);
            }
        });

        mSpinnerShutterSpeed = view.findViewById(R.id.spinnerShutterSpeed);
        List<String> shutters = new ArrayList<String>();
        // One entry is added per enum constant in declaration order, so the spinner position
        // equals the constant's ordinal, and that ordinal is what setShutterSpeed receives.
        for (int i = 0; i < SettingsDefinitions.ShutterSpeed.values().length; i++) {
            float shutter = SettingsDefinitions.ShutterSpeed.values()[i].value();
            // Fractions are shown by their reciprocal behind a "1_" prefix: a value of 0.5 gives
            // "1_2.00" and 0.25 gives "1_4.00". Values from 1 up to but not including 255 print
            // directly, for example 2.0 gives "2.00". Anything at or above 255 gets the unknown
            // label.
            if (shutter < 1) shutters.add(String.format("1_%.2f",1/shutter));
            else if (shutter < 255) shutters.add(String.format("%.2f",shutter));
            else shutters.add(getString(R.string.unkown));
        }
        ArrayAdapter<String> adapterShutter = new ArrayAdapter<>(context, R.layout.takeoff_spiner_text_item, shutters);
        adapterShutter.setDropDownViewResource(R.layout.takeoff_spiner_dropdown_item);
        mSpinnerShutterSpeed.setAdapter(adapterShutter);
        mSpinnerShutterSpeed.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                mFlightManager.setShutterSpeed(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        mSpinnerAperture = view.findViewById(R.id.spinnerAperture);
        List<String> apertures = new ArrayList<String>();
        // Built the same way as the shutter list, so the spinner position is the enum ordinal
        // passed to setAperture.
        for (int i = 0; i < SettingsDefinitions.Aperture.values().length; i++) {
            float aperture = SettingsDefinitions.Aperture.values()[i].value();
            // Values other than 255 are shown divided by 100, for example 280 becomes "2.80".
            if (aperture==255) apertures.add(getString(R.string.unkown));
            else apertures.add(String.format("%.2f", aperture / 100.0));
        }
        ArrayAdapter<String> adapterAperture = new ArrayAdapter<>(context, R.layout.takeoff_spiner_text_item, apertures);
        adapterAperture.setDropDownViewResource(R.layout.takeoff_spiner_dropdown_item);
        mSpinnerAperture.setAdapter(adapterAperture);
        mSpinnerAperture.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                mFlightManager.setAperture(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        mSpinnerISO = view.findViewById(R.id.spinnerISO);
        List<String> isos = new ArrayList<String>();
        // other ISO values map to 50 * 2^(value - 2)
        for (int i = 0; i < SettingsDefinitions.ISO.values().length; i++) {
            // Worked values: 3 gives 2^1 * 50 = 100, and 6 gives 2^4 * 50 = 800. The int cast
            // applies to the power before the multiplication. Position again equals the enum
            // ordinal.
            int iso = SettingsDefinitions.ISO.values()[i].value();
            if(iso==0)
                isos.add("AUTO");
            else if (iso == 255)
                isos.add("FIXED");
            else if (iso == 65535)
                isos.add(getString(R.string.unkown));
            else
                isos.add(String.format("%d", (int) Math.pow(2, iso-2)*50));
        }
        ArrayAdapter<String> adapterISO = new ArrayAdapter<>(context, R.layout.takeoff_spiner_text_item, isos);
        adapterISO.setDropDownViewResource(R.layout.takeoff_spiner_dropdown_item);
        mSpinnerISO.setAdapter(adapterISO);
        mSpinnerISO.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                mFlightManager.setISO(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        mSpinnerFocus = view.findViewById(R.id.spinnerFocus);
        List<String> focuses = new ArrayList<String>();
        // Index order sent to setFocusMode: 0 manual, 1 auto, 2 continuous, 3 unknown.
        focuses.add(getString(R.string.focus_mode_manual));
        focuses.add(getString(R.string.focus_mode_auto));
        focuses.add(getString(R.string.focus_mode_afc));
        focuses.add(getString(R.string.unkown));
        ArrayAdapter<String> adapterFocus = new ArrayAdapter<>(context, R.layout.takeoff_spiner_text_item, focuses);
        adapterFocus.setDropDownViewResource(R.layout.takeoff_spiner_dropdown_item);
        mSpinnerFocus.setAdapter(adapterFocus);
        mSpinnerFocus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                mFlightManager.setFocusMode(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        mSpinnerLocation = view.findViewById(R.id.spinnerLocation);
        // Only two positions exist: 0 for the SD card and 1 for inner storage, passed to
        // setStorageLocation.
        List<String> locations = new ArrayList<String>();
        locations.add(getString(R.string.sdcard));
        locations.add(getString(R.string.inner_storage));
        ArrayAdapter<String> adapterLocation = new ArrayAdapter<>(context, R.layout.takeoff_spiner_text_item, locations);
        adapterLocation.setDropDownViewResource(R.layout.takeoff_spiner_dropdown_item);
        mSpinnerLocation.setAdapter(adapterLocation);
        mSpinnerLocation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                mFlightManager.setStorageLocation(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        mTextStorage = view.findViewById(R.id.textStorage);

        Button btnFormatStorage = view.findViewById(R.id.btnFormatStorage);
        btnFormatStorage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every action button returns silently while no drone is connected, so no
                // confirmation dialog or manager call happens offline.
                if (!mFlightManager.droneConnected) return;
                ActionConfirmDialog dialog = new ActionConfirmDialog();
                // The format is only started when the confirmation dialog's callback reports a
                // null error; any non-null error skips it.
                dialog.setParam(getString(R.string.format_storage_warning), getString(R.string.slide_to_format),
                        new CommonCallbacks.CompletionCallback() {
                            @Override
                            public void onResult(DJIError djiError) {
                                if (djiError == null) mFlightManager.formatStorage();
                            }
                        });
                // The confirmation dialog is shown through the host activity's fragment manager
                // rather than this fragment's.
                dialog.show(getActivity().getSupportFragmentManager(), "Formatting");
            }
        });

        mTextSD = view.findViewById(R.id.textSD);

        // Same confirm-then-act flow as the storage button, but it calls formatSDCard and uses the
        // SD card warning text.
        Button btnFormatSD = view.findViewById(R.id.btnFormatSD);
        btnFormatSD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!mFlightManager.droneConnected) return;
                ActionConfirmDialog dialog = new ActionConfirmDialog();
                dialog.setParam(getString(R.string.format_warning), getString(R.string.slide_to_format),
                        new CommonCallbacks.CompletionCallback() {
                            @Override
                            public void onResult(DJIError djiError) {
                                if (djiError == null) mFlightManager.formatSDCard();
                            }
                        });
                dialog.show(getActivity().getSupportFragmentManager(), "Formatting");
            }
        });

        // Read and Save act immediately with no confirmation step; only formatting and restore go
        // through ActionConfirmDialog.
        Button btnRead = view.findViewById(R.id.btnRead);
        btnRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!mFlightManager.droneConnected) return;
                mFlightManager.readCameraSettings();
            }
        });
        Button btnSave = view.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!mFlightManager.droneConnected) return;
                mFlightManager.saveCameraSettings();
            }
        });
        Button btnRestore = view.findViewById(R.id.btnRestore);
        btnRestore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!mFlightManager.droneConnected) return;
                ActionConfirmDialog dialog = new ActionConfirmDialog();
                // Factory restore needs the same slide confirmation as formatting and only runs on
                // a null callback error.
                dialog.setParam(getString(R.string.restore_warning), getString(R.string.slide_to_restore),
                        new CommonCallbacks.CompletionCallback() {
                            @Override
                            public void onResult(DJIError djiError) {
                                if (djiError == null) mFlightManager.restoreFactorySettings();
                            }
                        });
                dialog.show(getActivity().getSupportFragmentManager(), "Restoring");
            }
        });
    }

    /**
     * Fills the extra tab with the same pattern: list order defines the index passed to each
     * setter, and three switches forward their checked state.
     */
    private void setupExtraFragment(View view) {
        mSpinnerPhotoFormat = view.findViewById(R.id.spinnerPhotoFormat);
        // Index 0 is JPEG and 1 is RAW for setPhotoFileFormat; updateUI selects by the same index.
        List<String> photoFormat = new ArrayList<String>();
        photoFormat.add("JPEG");
        photoFormat.add("RAW");
        ArrayAdapter<String> adapterFormat = new ArrayAdapter<>(context, R.layout.takeoff_spiner_text_item, photoFormat);
        adapterFormat.setDropDownViewResource(R.layout.takeoff_spiner_dropdown_item);
        mSpinnerPhotoFormat.setAdapter(adapterFormat);
        mSpinnerPhotoFormat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                mFlightManager.setPhotoFileFormat(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        mSpinnerPhotoAspect = view.findViewById(R.id.spinnerPhotoAspect);
        // Index order 0 for 4:3, 1 for 16:9 and 2 for 3:2, both for setPhotoAspectRatio and when
        // read back from mPhotoAspectRatio.
        List<String> photoAspect = new ArrayList<String>();
        photoAspect.add("4:3");
        photoAspect.add("16:9");
        photoAspect.add("3:2");
        ArrayAdapter<String> adapterAspect = new ArrayAdapter<>(context, R.layout.takeoff_spiner_text_item, photoAspect);
        adapterAspect.setDropDownViewResource(R.layout.takeoff_spiner_dropdown_item);
        mSpinnerPhotoAspect.setAdapter(adapterAspect);
        mSpinnerPhotoAspect.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                mFlightManager.setPhotoAspectRatio(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        mSpinnerVideoFormat = view.findViewById(R.id.spinnerVideoFormat);
        // Index 0 is MOV and 1 is MP4 for setVideoFileFormat and for mVideoFileFormat.
        List<String> videoFormat = new ArrayList<String>();
        videoFormat.add("MOV");
        videoFormat.add("MP4");
        ArrayAdapter<String> adapterVFormat = new ArrayAdapter<>(context, R.layout.takeoff_spiner_text_item, videoFormat);
        adapterVFormat.setDropDownViewResource(R.layout.takeoff_spiner_dropdown_item);
        mSpinnerVideoFormat.setAdapter(adapterVFormat);
        mSpinnerVideoFormat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                mFlightManager.setVideoFileFormat(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        mSpinnerVideoResolution = view.findViewById(R.id.spinnerVideoResolution);
        // Six resolutions from largest to smallest; setVideoResolution receives the index, so
        // inserting an entry shifts every later index.
        List<String> videoResolution = new ArrayList<String>();
        videoResolution.add("6016x3200");
        videoResolution.add("4096x2160");
        videoResolution.add("3840x2160");
        videoResolution.add("2704x1520");
        videoResolution.add("1920x1080");
        videoResolution.add("1280x720");
        ArrayAdapter<String> adapterVResolution = new ArrayAdapter<>(context, R.layout.takeoff_spiner_text_item, videoResolution);
        adapterVResolution.setDropDownViewResource(R.layout.takeoff_spiner_dropdown_item);
        mSpinnerVideoResolution.setAdapter(adapterVResolution);
        mSpinnerVideoResolution.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                mFlightManager.setVideoResolution(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Like the AE lock switch, these also fire when updateUI calls setChecked with a changed
        // value.
        mSwitchVideoCaption = view.findViewById(R.id.switchVideoCaption);
        mSwitchVideoCaption.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mFlightManager.setVideoCaption(isChecked);
            }
        });
        mSwitchDewarp = view.findViewById(R.id.switchDewarp);
        mSwitchDewarp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mFlightManager.enableDewarp(isChecked);
            }
        });
        mSwitchGimbalExtent = view.findViewById(R.id.switchGimbalExtent);
        mSwitchGimbalExtent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mFlightManager.setGimbalPitchRangeExtent(isChecked);
            }
        });

    }

    /**
     * Builds the dialog view, wires the tab buttons, registers the update receiver and returns the
     * AlertDialog. The receiver is registered here and removed in onDestroyView.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // create view from inflater
        context = getActivity();
        LayoutInflater inflater = LayoutInflater.from(context);
        // A null root is passed because the view gets its parent from the AlertDialog through
        // setView.
        View view = inflater.inflate(R.layout.camera_config_dialog, null);

        layoutFrame = view.findViewById(R.id.layoutFrame);
        // Both setup methods use context for their adapters, so they must run after context is
        // assigned above.
        setupConfigFragment(view);
        setupExtraFragment(view);
        // The panels are looked up after setup because only the tab click handlers below use them.
        layoutConfig = view.findViewById(R.id.layoutCameraConfig);
        layoutExtra = view.findViewById(R.id.layoutCameraConfigExtra);

        TextView btnCommon = view.findViewById(R.id.btnCommon);
        TextView btnExtra = view.findViewById(R.id.btnExtra);
        // Each tab button shows its own panel and marks itself with the accent color while the
        // other reverts to the plain button color. INVISIBLE rather than GONE keeps the hidden
        // panel's space in the frame.
        btnCommon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layoutConfig.setVisibility(View.VISIBLE);
                layoutExtra.setVisibility(View.INVISIBLE);
                btnCommon.setBackgroundColor(context.getResources().getColor(R.color.colorAccent));
                btnExtra.setBackgroundColor(context.getResources().getColor(R.color.colorBtn));
            }
        });

        btnExtra.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layoutConfig.setVisibility(View.INVISIBLE);
                layoutExtra.setVisibility(View.VISIBLE);
                btnCommon.setBackgroundColor(context.getResources().getColor(R.color.colorBtn));
                btnExtra.setBackgroundColor(context.getResources().getColor(R.color.colorAccent));
            }
        });

        // assemble dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.dark_dialog);
        builder.setView(view);
        builder.setTitle(getString(R.string.camera_config));

        // register receiver
        IntentFilter intentFilter = new IntentFilter();
        // The sender must broadcast exactly this action string for updateUI to run.
        intentFilter.addAction("capture_update_camera_param");
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The filter already limits delivery to this action; the check repeats it before
                // touching the views.
                if ("capture_update_camera_param".equals(intent.getAction()))
                    updateUI();
            }
        };
        // From Android 13 a runtime receiver is registered with RECEIVER_NOT_EXPORTED so that
        // other apps' broadcasts are not delivered to it; older versions use the plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else context.registerReceiver(mReceiver, intentFilter);


        return builder.create();
    }

    @Override
    public void onDestroyView() {
        // Unregistering here pairs with the registration in onCreateDialog; the flag set
        // afterwards guards any updateUI call that was already queued.
        context.unregisterReceiver(mReceiver);
        super.onDestroyView();
        isDestroyed = true;
    }

    /**
     * Copies the manager's current settings into every control, fills the storage texts, then
     * enables or disables the shutter, aperture and ISO spinners by exposure mode. Selections are
     * plain indexes, so each manager field must hold a position valid for its spinner's list.
     */
    public void updateUI() {
        if (isDestroyed) return;

        // The selections and checks below can fire the listeners registered in the setup methods,
        // which call the manager's setters. All of them run between the manager's lock and unlock
        // calls.
        mFlightManager.lockConfigLock();

        mSpinnerPhotoFormat.setSelection(mFlightManager.mPhotoFileFormat);
        mSpinnerPhotoAspect.setSelection(mFlightManager.mPhotoAspectRatio);
        mSpinnerVideoFormat.setSelection(mFlightManager.mVideoFileFormat);
        mSpinnerVideoResolution.setSelection(mFlightManager.mVideoResolution);
        mSwitchVideoCaption.setChecked(mFlightManager.mVideoCaption);
        mSwitchDewarp.setChecked(mFlightManager.mDewarp);
        mSwitchGimbalExtent.setChecked(mFlightManager.mGimbalExtent);

        mSwitchAELock.setChecked(mFlightManager.mAELock);
        mSpinnerExposure.setSelection(mFlightManager.mExposureMode);
        mSpinnerFocus.setSelection(mFlightManager.mFocusMode);
        mSpinnerShutterSpeed.setSelection(mFlightManager.mShutterSpeed);
        mSpinnerISO.setSelection(mFlightManager.mISO);
        mSpinnerAperture.setSelection(mFlightManager.mAperture);
        mSpinnerLocation.setSelection(mFlightManager.mStorageLocation);

        // Storage figures are scaled by 0.001 to print as GB, used first and total second. For
        // example, a total of 64000 with 16000 remaining shows "48.0GB/64.0GB".
        mTextStorage.setText(String.format("%.1fGB/%.1fGB", (mFlightManager.mTotalStorage-mFlightManager.mRemainStorage)*0.001, mFlightManager.mTotalStorage*0.001));
        mTextSD.setText(String.format("%.1fGB/%.1fGB", (mFlightManager.mTotalSD-mFlightManager.mRemainSD)*0.001, mFlightManager.mTotalSD*0.001));

        // The enable and disable step below runs after unlocking and reads mExposureMode directly
        // from the manager.
        mFlightManager.unlockConfigLock();

        // Enables controls by exposure mode. Mode 0 (program) disables both shutter and aperture.
        // Mode 1 (shutter priority) disables only aperture. Mode 2 (aperture priority) disables
        // only shutter. All other modes, including unknown, enable all three. ISO is always enabled.
        if(mFlightManager.mExposureMode==0) {
            mSpinnerShutterSpeed.setEnabled(false);
            mSpinnerAperture.setEnabled(false);
            mSpinnerISO.setEnabled(true);
        }
        else if(mFlightManager.mExposureMode==1) {
            mSpinnerAperture.setEnabled(false);
            mSpinnerISO.setEnabled(true);
            mSpinnerShutterSpeed.setEnabled(true);
        }
        else if(mFlightManager.mExposureMode==2) {
            mSpinnerShutterSpeed.setEnabled(false);
            mSpinnerISO.setEnabled(true);
            mSpinnerAperture.setEnabled(true);
        }
        else {
            mSpinnerAperture.setEnabled(true);
            mSpinnerShutterSpeed.setEnabled(true);
            mSpinnerISO.setEnabled(true);
        }

    }
}
