/*
 * Builds the flight-record manager panel. It inflates a layout, fills a list from
 * FlightRecorder.listTrack, and wires buttons that import, open, delete, clear or export records,
 * or close the panel. Every row action works on the selection field: click handlers set it, and it
 * must stay a valid index into records or be -1. The adapter learns of each change through
 * selectItem or notifyDataSetChanged. Open, delete and clear do nothing while the shared recorder
 * is playing, and exit stops playback before handing control back to CaptureActivity.
 */
package com.garvavio.rockycapture;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.github.angads25.filepicker.controller.DialogSelectionListener;
import com.github.angads25.filepicker.model.DialogConfigs;
import com.github.angads25.filepicker.model.DialogProperties;
import com.github.angads25.filepicker.view.FilePickerDialog;
import com.garvavio.rockygs.FlightRecorder;

import java.io.File;
import java.util.List;

public class RecordManagerView {
    /**
     * Activity that hosts the panel; it serves as the Android context and is also used for toasts,
     * drawing and closing the panel.
     */
    private CaptureActivity context;

    /**
     * Records shown in the list. Delete and clear edit this list in place, while import replaces
     * it with a freshly loaded list.
     */
    private List<FlightRecorder.FlightRecord> records;
    private ListView listRecord;
    private RecordListAdapter adapter;

    /**
     * Shared recorder from the application. It is queried for playback state and its current
     * table, and it is used to read a track.
     */
    private FlightRecorder flightRecorder = CaptureApplication.getFlightRecorder();

    /**
     * Root of the inflated record_manager layout, set once in the constructor.
     */
    public View view = null;

    /**
     * Index of the selected row in records, or -1 when nothing is selected.
     */
    private int selection = -1;

    /**
     * Action that confirmToDo runs only after the user confirms.
     */
    public interface Callback {
        void execute();
    }

    /**
     * Precondition: selection is a valid index. The stored track is deleted by its id first, then
     * the row is removed. The selection moves up one row, so deleting row 3 selects row 2, and
     * deleting row 0 leaves -1 with nothing selected.
     */
    public void deleteRecord(){
        FlightRecorder.deleteTrack(context, records.get(selection).id);
        records.remove(selection);
        selection--;
        adapter.selectItem(selection);
        adapter.notifyDataSetChanged();
    }

    /**
     * Wipes every stored track and the list, and resets selection to -1 so no handler reads a
     * stale index.
     */
    public void clearRecord(){
        FlightRecorder.clearTrack(context);
        records.clear();
        selection = -1;
        adapter.notifyDataSetChanged();
    }

    /**
     * Shows a yes/cancel dialog in the dark_dialog style. cb runs only from the positive button;
     * cancel just dismisses the dialog.
     */
    public void confirmToDo(String msg, final Callback cb){
        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.dark_dialog);
        builder.setMessage(msg);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            //取消逻辑
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            //确定逻辑
            public void onClick(DialogInterface dialog, int which) {
                cb.execute();
            }
        });
        builder.show();
    }

    public RecordManagerView(final CaptureActivity _context){
        context = _context;
        // Inflated with a null parent, so layout params are left to whatever attaches view.
        view = LayoutInflater.from(context).inflate(R.layout.record_manager, null);
        // Loads the stored tracks and binds them to the list before any button handler can run.
        records = FlightRecorder.listTrack(context);
        listRecord = view.findViewById(R.id.listRecord);
        adapter = new RecordListAdapter(context, records);
        listRecord.setAdapter(adapter);
        ImageButton btnImport = view.findViewById(R.id.btnImport);
        btnImport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // File picker limited to selecting single .txt files under the external storage
                // root.
                DialogProperties properties=new DialogProperties();
                properties.selection_type = DialogConfigs.FILE_SELECT;
                properties.extensions = new String[] { ".txt" };
                properties.root=new File(Environment.getExternalStorageDirectory() + "");
                FilePickerDialog dialog = new FilePickerDialog(context,properties);
                dialog.setDialogSelectionListener(new DialogSelectionListener() {
                    @Override
                    public void onSelectedFilePaths(String[] files) {
                        // Only the first picked path is imported. On success the list is reloaded
                        // and a new adapter is set, because records now points to a new list;
                        // selection is cleared since old indexes no longer match.
                        if(FlightRecorder.importTrack(context, files[0])){
                            records = FlightRecorder.listTrack(context);
                            selection = -1;
                            adapter = new RecordListAdapter(context, records);
                            listRecord.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                        } else {
                            context.showToast(context.getString(R.string.import_failed));
                        }
                    }
                });
                dialog.show();
            }
        });
        ImageButton btnOpen = view.findViewById(R.id.btnOpen);
        btnOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies selection so the check and the lookup use one value.
                int sel = selection;
                if(sel < 0)
                    return;
                // Opening a track during playback is ignored.
                if(flightRecorder.isPlaying())
                    return;
                // Loads the selected track into the recorder by its id, then the activity draws
                // it.
                flightRecorder.readTrack(context, records.get(sel).id);
                context.drawFlightRecord();
            }
        });
        ImageButton btnDelete = view.findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int sel = selection;
                if(sel < 0)
                    return;
                if(flightRecorder.isPlaying())
                    return;
                // Deletion runs only after the user confirms the warning.
                confirmToDo(context.getString(R.string.delete_record_warning), new Callback() {
                    @Override
                    public void execute() {
                        deleteRecord();
                    }
                });
            }
        });
        ImageButton btnClear = view.findViewById(R.id.btnClear);
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty list has nothing to clear, so no dialog is shown.
                if(records.size() <= 0)
                    return;
                if(flightRecorder.isPlaying())
                    return;
                confirmToDo(context.getString(R.string.clear_record_warning), new Callback() {
                    @Override
                    public void execute() {
                        clearRecord();
                    }
                });
            }
        });
        ImageButton btnExport = view.findViewById(R.id.btnExport);
        btnExport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index captured at button press and used later in the picker callback.
                final int sel = selection;
                if(sel < 0)
                    return;
                DialogProperties properties=new DialogProperties();
                // Directory picker; the record is written into the chosen folder.
                properties.selection_type = DialogConfigs.DIR_SELECT;
                properties.root=new File(Environment.getExternalStorageDirectory() + "");
                FilePickerDialog dialog = new FilePickerDialog(context,properties);
                dialog.setDialogSelectionListener(new DialogSelectionListener() {
                    @Override
                    public void onSelectedFilePaths(String[] files) {
                        int id = records.get(sel).id;
                        // The name is built from the record's t field, then dashes, whitespace and
                        // colons are removed: a t of "a-b c:d" gives flightrecord_abcd.txt.
                        String filename = String.format("flightrecord_%s.txt", records.get(sel).t);
                        File file = new File(files[0], filename.replaceAll("-|\\s|:", ""));
                        try {
                            // createNewFile returns false when the file already exists; the export
                            // still goes ahead if that file is writable.
                            file.createNewFile();
                            if(file.canWrite()){
                                FlightRecorder.exportTrack(context, id, file);
                                context.showToast(context.getString(R.string.export_finish)+"["+file.getAbsolutePath()+"]");
                            } else {
                                context.showToast(context.getString(R.string.export_failed));
                            }
                        } catch (Exception e) {
                            // Any error while creating or exporting the file shows the same
                            // failure toast as an unwritable file.
                            context.showToast(context.getString(R.string.export_failed));
                        }
                    }
                });
                dialog.show();
            }
        });
        ImageButton btnExit = view.findViewById(R.id.btnExit);
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback is stopped before the activity closes the panel.
                if(flightRecorder.isPlaying())
                    flightRecorder.stop();
                context.onCloseRecord();
            }
        });
        listRecord.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Keeps the tapped row here and highlights it through the adapter.
                selection = position;
                adapter.selectItem(position);
            }
        });
        // Posted to the list's message queue, so it runs after construction finishes. It
        // preselects the row whose id matches the recorder's current table.
        listRecord.post(new Runnable() {
            @Override
            public void run() {
                int id = flightRecorder.getCurrentTable();
                int index = -1;
                // Ids of 0 or below skip the search and leave nothing selected.
                if(id > 0){
                    for(int i = 0;i < records.size();i ++){
                        if(records.get(i).id == id){
                            index = i;
                            break;
                        }
                    }
                }
                if(index >= 0){
                    selection = index;
                    adapter.selectItem(index);
                }
            }
        });
    }
}
