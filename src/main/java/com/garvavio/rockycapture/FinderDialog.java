/*
 * Shows and edits the subscription to a tracking device identified by an IMEI and a password, all
 * through the shared RockyFinder from CaptureApplication. The subscribe button toggles the
 * subscription depending on the finder's current status. The query button fetches the latest fix
 * and, on success, refills the dialog through updateData and refreshes the ground-station info
 * bar. The reset button passes the typed credentials to the activity for re-editing. updateData
 * reads the views bound in onCreateDialog, so it works only after the dialog has been created.
 */
package com.garvavio.rockycapture;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

// 小黑牛订阅配置对话框
public class FinderDialog extends DialogFragment {
    /**
     * Set in onCreateDialog; the reset button needs it to hand the typed credentials back to the
     * activity.
     */
    private CaptureActivity context;
    // 对话框界面控件
    private EditText textIMEI;                   // IMEI编号输入
    private EditText textPsw;                    // 订阅密码
    private Button btnSubscribe;                 // 订阅按钮
    private TextView textLatest;                 // 最后信号时间
    private TextView textStatus;                 // 订阅状态
    private TextView textLatitude;               // 纬度
    private TextView textLongitude;              // 经度
    private TextView textAltitude;               // 高程

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The host must be a CaptureActivity or this cast throws.
        context = (CaptureActivity)getActivity();
        View contentView = LayoutInflater.from(context).inflate(R.layout.config_finder, null);
        // 获取控件
        textIMEI = contentView.findViewById(R.id.textIMEI);
        textPsw = contentView.findViewById(R.id.textPsw);
        textLatest = contentView.findViewById(R.id.textLatest);
        textLatitude = contentView.findViewById(R.id.textLatitude);
        textLongitude = contentView.findViewById(R.id.textLongitude);
        textAltitude = contentView.findViewById(R.id.textAltitude);
        textStatus = contentView.findViewById(R.id.textStatus);
        btnSubscribe = contentView.findViewById(R.id.btnSubscribe);
        // 订阅按钮
        btnSubscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RockyFinder finder = CaptureApplication.getFinderInstance();
                // A subscribed finder is unsubscribed and the typed credentials are ignored;
                // otherwise the typed IMEI and password are used to subscribe. The dialog closes
                // either way.
                if(finder.getStatus()) finder.unSubscribe();
                else finder.subscribe(textIMEI.getText().toString(),textPsw.getText().toString());
                FinderDialog.this.dismiss();
            }
        });
        // 查询最新数据
        View btnView = contentView.findViewById(R.id.btnQuery);
        btnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RockyFinder finder = CaptureApplication.getFinderInstance();
                // The fields are refreshed only when the query reports success; on failure the
                // dialog keeps its current contents.
                if(finder.QueryLatest(textIMEI.getText().toString(),
                        textPsw.getText().toString())) {
                    updateData();
                    // 更新GS信息条
                    CaptureApplication.getInstance().updateFinder();
                }
            }
        });
        // 自动扫描订阅
        btnView = contentView.findViewById(R.id.btnScan);
        btnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // 重新设置订阅
        btnView = contentView.findViewById(R.id.btnReset);
        btnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read before dismiss so the values handed to the activity are the
                // ones the user typed.
                String imei = textIMEI.getText().toString();
                String psw = textPsw.getText().toString();
                FinderDialog.this.dismiss();
                context.onBtnEditFinder(imei,psw);
            }
        });
        // 取消
        btnView = contentView.findViewById(R.id.btnCancel);
        btnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FinderDialog.this.dismiss();
            }
        });
        // 创建对话框
        AlertDialog.Builder alert = new AlertDialog.Builder(context, R.style.dark_dialog);
        alert.setView(contentView);
        alert.setTitle(getString(R.string.finder_config));
        return alert.create();
    }
    // 显示Finder数据
    public void updateData() {
        // The IMEI and password fields are overwritten with the finder's stored values, replacing
        // anything typed.
        RockyFinder finder = CaptureApplication.getFinderInstance();
        textIMEI.setText(finder.getIMEI());
        textPsw.setText(finder.getPassword());
        RockyFinder.Epoch epoch = finder.getLatest();
        textLatest.setText(epoch.t);
        if(finder.getStatus()) {
            // Opaque green in ARGB marks an active subscription, and the button then offers
            // unsubscribing.
            textStatus.setTextColor(0xff00ff00);
            textStatus.setText("OK");
            btnSubscribe.setText(R.string.unsubscribe);
        }
        else {
            textStatus.setTextColor(0xffff0000);
            textStatus.setText("N/A");
            btnSubscribe.setText(R.string.subscribe);
        }
        // This is a lexicographic string comparison against the fixed threshold. Only a timestamp
        // that sorts after it shows coordinates; otherwise all three fields show N/A.
        if(epoch.t.compareTo("1980-01-01")>0) {
            // Latitude and longitude are shown with six decimals and altitude with two.
            textLatitude.setText(String.format("%.6f", epoch.latitude));
            textLongitude.setText(String.format("%.6f", epoch.longitude));
            textAltitude.setText(String.format("%.2f", epoch.altitude));
        }
        else {
            textLatitude.setText("N/A");
            textLongitude.setText("N/A");
            textAltitude.setText("N/A");
        }
    }
}
