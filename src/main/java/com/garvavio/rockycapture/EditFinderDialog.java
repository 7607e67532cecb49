/*
 * Shows a form for changing a password through CaptureApplication's finder instance. updateData
 * may prefill the fields. The OK button checks that the two new-password entries match, then calls
 * ChangePassword with the IMEI text, the text of textPsw0 and the new password, and reports the
 * result in a toast.
 */
package com.garvavio.rockycapture;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

public class EditFinderDialog extends DialogFragment {

    private EditText textIMEI;
    private EditText textPsw0;
    private EditText textPsw1;
    private EditText textPsw2;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getActivity();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.edit_finder, null);
        textIMEI = (EditText) view.findViewById(R.id.textIMEI);
        textPsw0 = (EditText) view.findViewById(R.id.textPsw0);
        textPsw1 = (EditText) view.findViewById(R.id.textPsw1);
        textPsw2 = (EditText) view.findViewById(R.id.textPsw2);
        view.findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String psw1 = textPsw1.getText().toString();
                String psw2 = textPsw2.getText().toString();
                // On a mismatch it shows a toast and returns, leaving the dialog open for
                // retyping. Two matching empty strings pass this check.
                if (!psw1.equals(psw2)) {
                    CaptureApplication.getInstance().showToast(context.getString(R.string.password_check_fail));
                    return;
                }

                // Called synchronously from the click handler. Its boolean result selects the
                // success or failure toast, and the dialog closes in both cases.
                if (CaptureApplication.getFinderInstance().ChangePassword(textIMEI.getText().toString(),
                        textPsw0.getText().toString(), textPsw1.getText().toString())) {
                    CaptureApplication.getInstance().showToast(context.getString(R.string.reset_successfully));
                } else {
                    CaptureApplication.getInstance().showToast(context.getString(R.string.reset_fail));
                }

                dismiss();
            }
        });
        view.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.dark_dialog);
        builder.setView(view);
        builder.setTitle(getString(R.string.reset_password));
        return builder.create();
    }

    /**
     * Prefills the IMEI and textPsw0 fields. It returns false and changes nothing if called before
     * onCreateDialog has created them, so callers must wait until the dialog's views exist.
     */
    public boolean updateData(String imei, String psw0) {
        if (textPsw0 == null || textIMEI == null)
            return false;
        textPsw0.setText(psw0);
        textIMEI.setText(imei);
        return true;
    }
}
