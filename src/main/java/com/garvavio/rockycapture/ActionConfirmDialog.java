/*
 * Shows a warning dialog that asks the user to drag a seek bar to the end before an action goes
 * ahead. Callers call setParam before the dialog is shown, because onCreateDialog copies the
 * stored info and action text into the inflated views, and the seek bar listener reads the stored
 * callback. When progress reaches 100 the dialog closes itself and passes a null error to the
 * callback, which counts as confirmation.
 */
package com.garvavio.rockycapture;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import dji.common.util.CommonCallbacks;

public class ActionConfirmDialog extends DialogFragment {

    private TextView textInfo;
    private TextView textAction;
    private SeekBar seekAction;

    private String mInfo;
    private String mAction;
    private CommonCallbacks.CompletionCallback mCallBack = null;

    /**
     * Must be called before the dialog is created; with a null callback the dialog simply closes
     * at full progress.
     */
    public void setParam(String info,String action,CommonCallbacks.CompletionCallback callback){
        mInfo = info;
        mAction = action;
        mCallBack = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final FragmentActivity context = getActivity();
        View layout = LayoutInflater.from(context).inflate(R.layout.action_confirm, null);
        textInfo = layout.findViewById(R.id.textInfo);
        textAction = layout.findViewById(R.id.textAction);
        seekAction = layout.findViewById(R.id.seekAction);

        textInfo.setText(mInfo);
        textAction.setText(mAction);

        seekAction.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Appends the percentage to the action label; for example, progress 42 shows the
                // action text followed by [42%].
                textAction.setText(mAction+String.format("[%d%%]", progress));
                if(progress == 100){
                    getDialog().dismiss();
                    if(mCallBack != null)
                        mCallBack.onResult(null);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.dark_dialog);
        builder.setView(layout);
        builder.setTitle(getString(R.string.warning));
        return builder.create();
    }
}
