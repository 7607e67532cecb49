/*
 * Shows a four-page user center dialog with tabs for the photogrammetry account profile, feature
 * privileges, the DJI account and help. Tapping a tab calls setCurrentPage, which hides the old
 * page, shows the new one and refreshes it. The profile is fetched on a background thread. The DJI
 * name arrives through an SDK callback. Both results reach the views through mHandler, which
 * applies them on the thread that created the fragment. Buy icons, the DJI button and the logout
 * button each dismiss the dialog and then hand off to the host activity or the application.
 */
package com.garvavio.rockycapture;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.garvavio.rockygs.PhotoMetricUser;

import dji.common.error.DJIError;
import dji.common.useraccount.UserAccountState;
import dji.common.util.CommonCallbacks;
import dji.sdk.useraccount.UserAccountManager;

import java.text.SimpleDateFormat;

public class UserCenterDialog extends DialogFragment {
    /**
     * Index of the page now visible; -1 means no page has been shown yet, so the first
     * setCurrentPage call has nothing to hide.
     */
    private int currentPage = -1;
    /**
     * Pages in tab order: 0 profile, 1 privileges, 2 DJI account, 3 help; the tab listeners and
     * setCurrentPage use these same indexes.
     */
    View[] pages = new View[4];
    private EditText textUserName;
    private EditText textEmail;
    private EditText textCompany;
    private EditText textMobile;
    private EditText textFlight;
    private EditText textCamera;
    private EditText textPOS;
    private EditText textFacade;
    private EditText textKML;
    private EditText textTerrain;
    private EditText textStrip;
    private EditText textOrbit;


    private Button btnLoginDji;
    private Button btnUserLogout;
    private TextView textDJIUser;

    private ImageView btnBuyPOS;
    private ImageView btnBuyFacade;
    private ImageView btnBuyKML;
    private ImageView btnBuyTerrain;
    private ImageView btnBuyStrip;
    private ImageView btnBuyFlight;
    private ImageView btnBuyCamera;
    private ImageView btnBuyOrbit;

    private final int MESSAGE_CHANGE_PAGE = 1;
    private final int MESSAGE_GET_PROFILE = 2;
    private final int MESSAGE_GET_PRIVILEGE = 3;
    private final int MESSAGE_BUY_KML=4;
    private final int MESSAGE_BUY_FLIGHT=5;
    private final int MESSAGE_BUY_POS=6;
    private final int MESSAGE_DJI_LOGIN = 7;
    private final int MESSAGE_DJI_LOGOUT = 8;
    private final int MESSAGE_DJI_USERNAME = 9;

    /**
     * Built with the no-argument constructor, so it runs messages on the looper of the creating
     * thread; background threads and SDK callbacks post here instead of touching views directly.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_CHANGE_PAGE:
                    setCurrentPage(0);
                    break;
                case MESSAGE_GET_PROFILE:
                    updateProfile();
                    break;
                case MESSAGE_DJI_LOGIN:
                // Both codes do the same refresh, because updateDJI reads the current account
                // state itself.
                case MESSAGE_DJI_LOGOUT:
                    updateDJI();
                    break;
                case MESSAGE_DJI_USERNAME:
                    updateDJIUser();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Runs only from the handler after get_user_info returned 1, so the shared user object already
     * holds the fetched email, company and mobile.
     */
    private void updateProfile(){
        PhotoMetricUser user=CaptureApplication.getUserInstance();
        textEmail.setText(user.email);
        textCompany.setText(user.company);
        textMobile.setText(user.mobile);
    }

    /**
     * Runs synchronously each time the privileges tab is opened and reads the expiry values
     * already on the shared user, with no fetch.
     */
    private void updatePrivilege(){
        PhotoMetricUser user = CaptureApplication.getUserInstance();
        //update text
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        // Flight and camera have no permanent case and always show a yyyy-MM-dd date.
        textFlight.setText(formatter.format(user.privFlight()));
        textCamera.setText(formatter.format(user.privCamera()));
        // Each remaining feature follows the same pattern: a permanent privilege shows the
        // permanent label and hides its buy icon, otherwise the expiry date is shown. Once hidden,
        // an icon is not made visible again here.
        if(PhotoMetricUser.isPermanent(user.privPos())){
            textPOS.setText(R.string.priv_permanent);
            btnBuyPOS.setVisibility(View.INVISIBLE);
        }
        else{
            textPOS.setText(formatter.format(user.privPos()));
        }
        if(PhotoMetricUser.isPermanent(user.privFacade())){
            textFacade.setText(R.string.priv_permanent);
            btnBuyFacade.setVisibility(View.INVISIBLE);
        }
        else{
            textFacade.setText(formatter.format(user.privFacade()));
        }
        if(PhotoMetricUser.isPermanent(user.privKml())){
            textKML.setText(R.string.priv_permanent);
            btnBuyKML.setVisibility(View.INVISIBLE);
        }
        else{
            textKML.setText(formatter.format(user.privKml()));
        }
        if(PhotoMetricUser.isPermanent(user.privTerrain())){
            textTerrain.setText(R.string.priv_permanent);
            btnBuyTerrain.setVisibility(View.INVISIBLE);
        }
        else {
            textTerrain.setText(formatter.format(user.privTerrain()));
        }
        if(PhotoMetricUser.isPermanent(user.privStrip())){
            textStrip.setText(R.string.priv_permanent);
            btnBuyStrip.setVisibility(View.INVISIBLE);
        }
        else {
            textStrip.setText(formatter.format(user.privStrip()));
        }
        if(PhotoMetricUser.isPermanent(user.privOrbit())){
            textOrbit.setText(R.string.priv_permanent);
            btnBuyOrbit.setVisibility(View.INVISIBLE);
        }
        else {
            textOrbit.setText(formatter.format(user.privOrbit()));
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final FragmentActivity activity = getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.dark_dialog);
        LayoutInflater inflater = LayoutInflater.from(activity);

        final View mLayout = inflater.inflate(R.layout.user_center, null);
        builder.setView(mLayout);

        // The ids must exist in user_center, or the later setVisibility calls would fail on a null
        // view.
        pages[0] = mLayout.findViewById(R.id.layoutUserProfile);
        pages[1] = mLayout.findViewById(R.id.layoutUserPrivilege);
        pages[2] = mLayout.findViewById(R.id.layoutUserDJI);
        pages[3] = mLayout.findViewById(R.id.layoutUserHelp);

        TextView textProfile=(TextView)mLayout.findViewById(R.id.textProfile);
        TextView textPrivilege=(TextView)mLayout.findViewById(R.id.textPrivilege);
        TextView textDJI=(TextView)mLayout.findViewById(R.id.textDJI);
        TextView textHelp=(TextView)mLayout.findViewById(R.id.textHelp);

        textProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurrentPage(0);
            }
        });

        textPrivilege.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurrentPage(1);
            }
        });

        textDJI.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurrentPage(2);
            }
        });

        textHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurrentPage(3);
            }
        });

        // The header name and the username field come from the local user object, not from the
        // profile fetch.
        PhotoMetricUser user=CaptureApplication.getUserInstance();
        TextView textName=(TextView)mLayout.findViewById(R.id.textName);
        textName.setText(user.username);

        textUserName=(EditText)mLayout.findViewById(R.id.textUserName);
        textUserName.setText(user.username);

        textEmail=(EditText)mLayout.findViewById(R.id.textEmail);
        textCompany=(EditText)mLayout.findViewById(R.id.textCompany);
        textMobile=(EditText)mLayout.findViewById(R.id.textMobile);

        textFlight=(EditText)mLayout.findViewById(R.id.textFlight);
        textKML=(EditText)mLayout.findViewById(R.id.textKML);
        textPOS=(EditText)mLayout.findViewById(R.id.textPOS);
        textFacade=(EditText)mLayout.findViewById(R.id.textFacade);
        textStrip=(EditText)mLayout.findViewById(R.id.textStrip);
        textOrbit=(EditText)mLayout.findViewById(R.id.textOrbit);
        textTerrain=(EditText)mLayout.findViewById(R.id.textTerrain);
        textCamera=(EditText)mLayout.findViewById(R.id.textCamera);

        btnBuyPOS=(ImageView)mLayout.findViewById(R.id.btnBuyPOS);
        btnBuyKML=(ImageView)mLayout.findViewById(R.id.btnBuyKML);
        btnBuyFlight=(ImageView)mLayout.findViewById(R.id.btnBuyFlight);
        btnBuyFacade =(ImageView)mLayout.findViewById(R.id.btnBuyFacade);
        btnBuyOrbit =(ImageView)mLayout.findViewById(R.id.btnBuyOrbit);
        btnBuyTerrain =(ImageView)mLayout.findViewById(R.id.btnBuyTerrain);
        btnBuyCamera =(ImageView)mLayout.findViewById(R.id.btnBuyCamera);
        btnBuyStrip =(ImageView)mLayout.findViewById(R.id.btnBuyStrip);

        // Every buy icon dismisses the dialog before calling buyFeature with its own feature code;
        // the cast requires the host activity to be a CaptureActivity.
        btnBuyPOS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
                ((CaptureActivity)getActivity()).buyFeature(23);
            }
        });

        btnBuyKML.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
                ((CaptureActivity)getActivity()).buyFeature(25);
            }
        });

        btnBuyFlight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
                ((CaptureActivity)getActivity()).buyFeature(3);
            }
        });

        btnBuyFacade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
                ((CaptureActivity)getActivity()).buyFeature(24);
            }
        });

        btnBuyOrbit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
                ((CaptureActivity)getActivity()).buyFeature(28);
            }
        });

        btnBuyTerrain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
                ((CaptureActivity)getActivity()).buyFeature(27);
            }
        });

        btnBuyCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
                ((CaptureActivity)getActivity()).buyFeature(21);
            }
        });

        btnBuyStrip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
                ((CaptureActivity)getActivity()).buyFeature(26);
            }
        });

        textDJIUser=(TextView)mLayout.findViewById(R.id.textDjiUser);
        btnLoginDji=(Button)mLayout.findViewById(R.id.btnLogInOut);

        // The dialog closes first; the login or logout result is not shown here and appears the
        // next time the DJI page is refreshed.
        btnLoginDji.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
                // Only NOT_LOGGED_IN leads to login; every other account state takes the logout
                // branch.
                if(UserAccountManager.getInstance().getUserAccountState() == UserAccountState.NOT_LOGGED_IN){
                    CaptureApplication.getInstance().loginDjiUser();
                }
                else {
                    CaptureApplication.getInstance().logoutDjiUser();
                }
            }
        });

        btnUserLogout=(Button)mLayout.findViewById(R.id.btnUserLogout);

        // Clears the account session, opens the login screen and finishes the host activity, so
        // back navigation cannot return to it.
        btnUserLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
                PhotoMetricUser user=CaptureApplication.getUserInstance();
                user.logout();
                Intent intent = new Intent();
                Activity activity = getActivity();
                intent.setClass(activity, UserLogin.class);
                activity.startActivity(intent);
                activity.finish();
            }
        });

        builder.setTitle(R.string.user_center);
        // Called only after all views are bound, because the profile refresh it starts writes into
        // textEmail and the other fields.
        setCurrentPage(0);
        return builder.create();
    }

    private void updateDJIUser(){
        textDJIUser.setText(djiUserName);
    }

    /**
     * Set on the SDK callback thread and read by updateDJIUser on the handler thread; it starts
     * empty until a name or the fallback text arrives.
     */
    private String djiUserName="";

    /**
     * Sets the button label and user text from the SDK account state; for a logged-in account the
     * name is filled in later by the callback.
     */
    private void updateDJI(){
        if(UserAccountManager.getInstance().getUserAccountState() != UserAccountState.NOT_LOGGED_IN){
            // Asynchronous: the callback fires after this method returns, so the Logout label
            // below appears before the name does.
            UserAccountManager.getInstance().getLoggedInDJIUserAccountName(new CommonCallbacks.CompletionCallbackWith<String>() {
                @Override
                public void onSuccess(String s) {
                    djiUserName = s;
                    Message msg = new Message();
                    msg.what = MESSAGE_DJI_USERNAME;
                    mHandler.sendMessage(msg);
                }

                @Override
                public void onFailure(DJIError djiError) {
                    // On failure a generic logged-in label replaces the real account name.
                    djiUserName = getString(R.string.dji_logged);
                    Message msg = new Message();
                    msg.what = MESSAGE_DJI_USERNAME;
                    mHandler.sendMessage(msg);
                }
            });
            btnLoginDji.setText(R.string.logout);
        }
        else {
            textDJIUser.setText(R.string.dji_unlogged);
            btnLoginDji.setText(R.string.login);
        }
    }

    /**
     * Example: the first call setCurrentPage(0) sees currentPage -1, hides nothing and shows page
     * 0; a later setCurrentPage(2) hides page 0 and shows page 2; calling setCurrentPage(2) again
     * returns at once without refreshing.
     */
    public void setCurrentPage(int index) {
        if (index == currentPage)
            return;

        if(currentPage>=0){
            pages[currentPage].setVisibility(View.INVISIBLE);
        }
        pages[index].setVisibility(View.VISIBLE);
        currentPage = index;

        if(index==0) {
            // Fetch the profile off the UI thread, then update the views via the handler
            new  Thread()
            {
                public  void run() {
                    // The views are updated only when the fetch returns 1; any other result leaves
                    // the fields as they were.
                    if(CaptureApplication.getUserInstance().get_user_info()==1)
                    {
                        Message msg=new Message();
                        msg.what=MESSAGE_GET_PROFILE;
                        mHandler.sendMessage(msg);
                    }
                }
            }.start();
        }
        else if(index==1) {
            // Privileges are refreshed from local data on every switch to this tab; the help page
            // (index 3) needs no refresh.
            updatePrivilege();
        }
        else if(index==2){
            updateDJI();
        }
    }
}
