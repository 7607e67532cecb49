/*
 * Builds the project manager panel from a layout and wires its buttons to the shared mission plan,
 * user and flight manager objects taken from CaptureApplication. The list shows the projects
 * returned by the mission plan. Tapping a row stores its position in mSelProject, and the rename,
 * delete, open and export handlers look the project up by that position and return early while it
 * is -1. After rename, delete or clear, updateListProject refills the same list in place and
 * notifies the adapter. Creating a gated mission type and exporting positions or markers first ask
 * the user object for permission and call buyFeature when refused.
 */
package com.garvavio.rockycapture;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.github.angads25.filepicker.controller.DialogSelectionListener;
import com.github.angads25.filepicker.model.DialogProperties;
import com.github.angads25.filepicker.view.FilePickerDialog;
import com.garvavio.rockygs.AMapUtil;
import com.garvavio.rockygs.CaptureProject;
import com.garvavio.rockygs.FlightRecorder;
import com.garvavio.rockygs.MissionPlan;
import com.garvavio.rockygs.PhotoMetricUser;
import com.garvavio.rockygs.RockyLatLng;

import java.io.File;
import java.util.List;

public class ProjectManagerView {
    /**
     * Root of the inflated panel, assigned once in the constructor; outside code reads this field
     * to display the panel.
     */
    public View view = null;
    /**
     * Mission-type chooser dialog, kept as a field so each type button's handler can dismiss it
     * before opening that type's dialog; it is assigned from builder.show() after all buttons are
     * wired, and clicks can only arrive once it is showing.
     */
    private AlertDialog mDlgMissionMode = null;
    /**
     * Position of the chosen row in mProjectList, or -1 for none; it is a list index rather than a
     * project id, so delete and clear set it back to -1 after projects are removed.
     */
    private int mSelProject = -1;
    /**
     * These three shared instances are fetched once, when the view is constructed.
     */
    private MissionPlan mMission = CaptureApplication.getMissionPlanInstance();
    private PhotoMetricUser mUser = CaptureApplication.getUserInstance();
    private CaptureFlightManager mFlightManager = CaptureApplication.getFlightManagerInstance();

    /**
     * Filled from the mission plan in the constructor and handed to the adapter; updateListProject
     * later clears and refills this same list object instead of replacing it.
     */
    private List<CaptureProject> mProjectList;
    private ProjectListAdapter mProjectAdapter;

    /**
     * The hosting activity, used for dialogs, the fragment manager, toasts, map drawing and the
     * popup window.
     */
    private CaptureActivity context;

    /**
     * All setup happens here: inflate the layout, attach a handler to every button, load the
     * project list, then post a task that preselects the project currently loaded in the mission
     * plan.
     */
    public ProjectManagerView(CaptureActivity parent) {
        context = parent;

        LayoutInflater factory = LayoutInflater.from(context);
        view = factory.inflate(R.layout.project_manager, null);

        //create a new project
        ImageButton btnCreateProject = view.findViewById(R.id.btnNewProject);
        btnCreateProject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup holding this panel is closed before the mission-type chooser opens.
                context.closePopupWindow();

                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.dark_dialog);
                View view = LayoutInflater.from(context).inflate(R.layout.create_mission, null);
                //设置我们自己定义的布局文件作为弹出框的Content
                builder.setView(view);
                // The chooser's own layout supplies one button per mission type; each handler
                // below either opens that type's dialog or leaves the chooser open.
                builder.setTitle(R.string.create_mission);

                // The common mission is not gated: it dismisses the chooser and opens the KML
                // mission dialog directly.
                view.findViewById(R.id.btnCommonMission).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDlgMissionMode.dismiss();
                        KmlMissionDialog dialog = new KmlMissionDialog();
                        // Non-cancelable, so the back key or a touch outside does not dismiss the
                        // dialog fragment.
                        dialog.setCancelable(false);
                        dialog.show(context.getSupportFragmentManager(), "Common");
                    }
                });
                // Every gated type uses the same pattern: the matching createXMission(false)
                // result picks the branch; on true the chooser is dismissed and the type's dialog
                // shown, on false the chooser stays open and buyFeature is called with that type's
                // own code.
                view.findViewById(R.id.btnStripMission).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean bLimit = mUser.createStripMission(false);
                        if (bLimit) {
                            mDlgMissionMode.dismiss();
                            StripMissionDialog dialog = new StripMissionDialog();
                            dialog.setCancelable(false);
                            dialog.show(context.getSupportFragmentManager(), "Strip");

                        } else
                            context.buyFeature(26);
                    }
                });
                view.findViewById(R.id.btnPanoMission).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean bLimit = mUser.createPanoMission(false);
                        if (bLimit) {
                            mDlgMissionMode.dismiss();
                            PanoMissionDialog dialog = new PanoMissionDialog();
                            dialog.setCancelable(false);
                            dialog.show(context.getSupportFragmentManager(), "Panorama");

                        } else
                            context.buyFeature(3);
                    }
                });
                view.findViewById(R.id.btnOrbitMission).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean bLimit = mUser.createOrbitMission(false);
                        if (bLimit) {
                            mDlgMissionMode.dismiss();
                            OrbitMissionDialog dialog = new OrbitMissionDialog();
                            dialog.setCancelable(false);
                            dialog.show(context.getSupportFragmentManager(), "Orbit");

                        } else
                            context.buyFeature(28);
                    }
                });
                view.findViewById(R.id.btnFacadeMission).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean bLimit = mUser.createFacadeMission(false);
                        if (bLimit) {
                            mDlgMissionMode.dismiss();
                            FacadeMissionDialog dialog = new FacadeMissionDialog();
                            dialog.setCancelable(false);
                            dialog.show(context.getSupportFragmentManager(), "Facade");

                        } else
                            context.buyFeature(24);
                    }
                });
                view.findViewById(R.id.btnLidarMission).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean bLimit = mUser.createLidarMission(false);
                        if (bLimit) {
                            mDlgMissionMode.dismiss();
                            LidarMissionDialog dialog = new LidarMissionDialog();
                            dialog.setCancelable(false);
                            dialog.show(context.getSupportFragmentManager(), "Lidar");

                        } else
                            context.buyFeature(21);
                    }
                });
                view.findViewById(R.id.btnTerrainMission).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean bLimit = mUser.createTerrainMission(false);
                        if (bLimit) {
                            mDlgMissionMode.dismiss();
                            TerrainMissionDialog dialog = new TerrainMissionDialog();
                            dialog.setCancelable(false);
                            dialog.show(context.getSupportFragmentManager(), "Terrain");

                        } else
                            context.buyFeature(27);
                    }
                });

                //调用系统的浮窗---显示对话框
                mDlgMissionMode = builder.show();
            }
        });

        //rename project
        ImageButton btnRename = view.findViewById(R.id.btnRename);
        btnRename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rename needs a selected row; without one the tap is ignored.
                if (mSelProject < 0)
                    return;

                // The input field starts empty and is the only content of the rename dialog
                // besides the message.
                final EditText inputServer = new EditText(context);
                inputServer.setTextColor(context.getResources().getColor(R.color.colorText));
                inputServer.setFocusable(true);

                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.dark_dialog);
                builder.setMessage(context.getString(R.string.rename_info)).setView(inputServer).setNegativeButton(android.R.string.cancel, null);
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is passed on exactly as typed, and the project is looked up
                        // through mSelProject at the moment the user confirms.
                        String newName = inputServer.getText().toString();
                        mMission.renameProject(context.getApplicationContext(), mProjectList.get(mSelProject).id, newName);

                        // The list is re-read so the new name shows; the selection index is left
                        // unchanged.
                        updateListProject();
                    }
                });
                builder.show();
            }
        });

        //delete a project
        ImageButton btnDeleteProject = view.findViewById(R.id.btnDeleteProject);
        btnDeleteProject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete needs a selected row; without one the tap is ignored.
                if (mSelProject < 0)
                    return;

                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.dark_dialog);
                builder.setMessage(R.string.delete_prj_warning);
                // Cancel does nothing beyond closing the dialog.
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //continue
                    }
                });
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The id is read before deleting because once the row is removed its
                        // position no longer refers to that project.
                        int id = mProjectList.get(mSelProject).id;
                        mMission.deleteProject(context.getApplicationContext(), id);
                        // Cleared because the old position would now point at the next project or
                        // past the end of the shorter list.
                        mSelProject = -1;

                        updateListProject();
                    }
                });
                builder.show();
            }
        });

        //clear all projects
        ImageButton btnClearProject = view.findViewById(R.id.btnClearProject);
        btnClearProject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clear acts on every project, so unlike the other actions it needs no selection.
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.dark_dialog);
                builder.setMessage(R.string.clear_prj_warning);
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //continue
                    }
                });
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // All projects are removed through the mission plan, then the selection
                        // and the list are reset.
                        mMission.clearProject(context.getApplicationContext());
                        mSelProject = -1;

                        updateListProject();

                        // The mission plan is reset around the current map center with fixed
                        // arguments, and the route is redrawn with drawRoutine(false).
                        RockyLatLng center = context.getMapCenter();
                        mMission.reset(center, 0, 0, 120, 5, 0.8f, 0.7f, 45);
                        context.drawRoutine(false);
                    }
                });
                builder.show();
            }
        });

        ImageButton btnOpenProject = view.findViewById(R.id.btnOpenProject);
        btnOpenProject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSelProject < 0)
                    return;

                // Loads the selected project into the shared mission plan, replacing whatever
                // mission it held.
                int id = mProjectList.get(mSelProject).id;
                mMission.read(context.getApplicationContext(), id);

                // Only for mission type 7, setBeePoint is given the aircraft's home latitude and
                // longitude when AMapUtil.checkGpsCoordinate accepts them; otherwise the value
                // loaded from the project stays.
                if (mMission.getMissionType() == 7) {
                    FlightRecorder.FlightStatus status = mFlightManager.getFlightStatus();
                    if (AMapUtil.checkGpsCoordinate(status.homeLatitude, status.homeLongitude))
                        mMission.setBeePoint(status.homeLatitude, status.homeLongitude, 0);
                }

                mFlightManager.setCurrentMode(1);

                // Drawing happens after the popup is closed and after the mission plan has been
                // read, so the route and DEM reflect the opened project.
                context.closePopupWindow();
                context.drawRoutine(true);
                context.drawDEM();
            }
        });

        //export image position
        ImageButton btnExportPos = view.findViewById(R.id.btnExportPos);
        btnExportPos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Export needs a selected row; without one the tap is ignored.
                if (mSelProject < 0)
                    return;

                PhotoMetricUser user = CaptureApplication.getUserInstance();
                // exportPos(false) decides whether the picker opens at all; when it returns false
                // the user is sent to buyFeature instead.
                boolean bLimit = user.exportPos(false);
                if (bLimit) {
                    context.closePopupWindow();
                    DialogProperties properties = new DialogProperties();
                    properties.selection_type = 1;
                    // The picker is rooted at the device's external storage directory.
                    properties.root = new File(String.valueOf(Environment.getExternalStorageDirectory()));
                    FilePickerDialog dialog = new FilePickerDialog(context, properties);
                    dialog.setDialogSelectionListener(new DialogSelectionListener() {
                        @Override
                        public void onSelectedFilePaths(String[] files) {
                            // Runs after the user picks a location; files[0] is used as the target
                            // directory, and the project is looked up through mSelProject at this
                            // moment.
                            int id = mProjectList.get(mSelProject).id;
                            // Dashes, whitespace and colons are stripped from the whole name, e.g.
                            // project "A-1 12:30" gives "capture_pos_A-1 12:30.txt", which becomes
                            // "capture_pos_A11230.txt".
                            String filename = String.format("capture_pos_%s.txt", mProjectList.get(mSelProject).name);
                            File file = new File(files[0], filename.replaceAll("-|\\s|:", ""));
                            try {
                                // The return value is not checked, so an existing file of that
                                // name is reused and canWrite decides whether the export goes
                                // ahead.
                                file.createNewFile();
                                if (file.canWrite()) {
                                    // exportPos is called again with true only after the file
                                    // exists and is writable, and the export runs only when this
                                    // call returns true.
                                    boolean bLimit = user.exportPos(true);
                                    if (bLimit) {
                                        mMission.exportPos(context.getApplicationContext(), id, file);

                                        context.showToast(context.getString(R.string.export_finish)+ "[" + file.getAbsolutePath() + "]");
                                    }
                                }
                            }catch (Exception e){
                                // Any exception from creating or writing the file ends up here;
                                // when canWrite or exportPos(true) returns false, no toast is
                                // shown at all.
                                context.showToast(context.getString(R.string.export_failed));
                            }
                        }
                    });
                    dialog.show();

                } else
                    context.buyFeature(23);
            }
        });

        //export flight track
        ImageButton btnExportTrack = view.findViewById(R.id.btnExportTrack);
        btnExportTrack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Track export needs no selected project; the activity handles it entirely.
                context.onShowRecord();
            }
        });

        //export makers
        ImageButton btnExportMarker = view.findViewById(R.id.btnExportMarker);
        btnExportMarker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marker export mirrors position export: same selection guard, same exportPos gate
                // and same buyFeature code, differing only in file name and the mission plan call.
                if (mSelProject < 0)
                    return;

                PhotoMetricUser user = CaptureApplication.getUserInstance();
                boolean bLimit = user.exportPos(false);
                if (bLimit) {
                    context.closePopupWindow();
                    DialogProperties properties = new DialogProperties();
                    properties.selection_type = 1;
                    properties.root = new File(String.valueOf(Environment.getExternalStorageDirectory()));
                    FilePickerDialog dialog = new FilePickerDialog(context, properties);
                    dialog.setDialogSelectionListener(new DialogSelectionListener() {
                        @Override
                        public void onSelectedFilePaths(String[] files) {
                            int id = mProjectList.get(mSelProject).id;
                            // Same stripping as for positions, e.g. project "Site 1" gives
                            // "marker_Site 1.csv", which becomes "marker_Site1.csv".
                            String filename = String.format("marker_%s.csv", mProjectList.get(mSelProject).name);
                            File file = new File(files[0], filename.replaceAll("-|\\s|:", ""));
                            try {
                                file.createNewFile();
                                if (file.canWrite()) {
                                    boolean bLimit = user.exportPos(true);
                                    if (bLimit) {
                                        mMission.exportMarkers(context.getApplicationContext(), id, file);
                                        context.showToast(context.getString(R.string.export_finish) + "[" + file.getAbsolutePath() + "]");
                                    }
                                }
                            }catch (Exception e){
                                context.showToast(context.getString(R.string.export_failed));
                            }
                        }
                    });
                    dialog.show();

                } else
                    context.buyFeature(23);
            }
        });

        //project list
        ListView list = view.findViewById(R.id.listViewProject);
        // Read once here; later changes reach the list only through updateListProject.
        mProjectList = mMission.listProject(context.getApplicationContext());

        mProjectAdapter = new ProjectListAdapter(context, mProjectList);
        list.setAdapter(mProjectAdapter);

        // A tap records the position and lets the adapter highlight that row.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mSelProject = position;
                mProjectAdapter.selectItem(position);
            }
        });
        // post queues this on the list's message queue, so the preselection runs after the
        // constructor has returned.
        list.post(new Runnable() {
            public void run() {
                mSelProject = -1;
                // Table id of the project currently loaded in the mission plan; when it is zero or
                // negative no row is preselected.
                int id = mMission.getTableID();
                if (id > 0)
                    for (int i = 0; i < mProjectList.size(); i++) {
                        // Matches by project id, e.g. ids [5, 9, 12] with table id 9 give
                        // mSelProject = 1; if no id matches, the selection stays -1 and nothing is
                        // highlighted.
                        if (mProjectList.get(i).id == id) {
                            mSelProject = i;
                            break;
                        }
                    }

                if (mSelProject >= 0)
                    mProjectAdapter.selectItem(mSelProject);
            }
        });
    }

    /**
     * Re-reads the projects from the mission plan and copies them into mProjectList; mSelProject
     * is not touched here, so callers reset it when the old index may be stale.
     */
    private void updateListProject() {
        List<CaptureProject> projects = mMission.listProject(context.getApplicationContext());

        // Cleared and refilled in place rather than reassigned, so the list object the adapter was
        // built with receives the new contents.
        mProjectList.clear();
        for (int i = 0; i < projects.size(); i++) {
            mProjectList.add(projects.get(i));
        }

        mProjectAdapter.notifyDataSetChanged();
    }

}
