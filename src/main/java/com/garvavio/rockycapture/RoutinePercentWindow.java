/*
 * Builds a panel that moves the start or end point of the current mode's flight route, each stored
 * in the mission plan as a fraction from 0 to 1 and shown as a percentage with two decimals. The
 * constructor reads the mode and route length once, then wires the controls: the swap icon toggles
 * which point is edited, the step field sets delta, and holding the increase or decrease button
 * repeats a step. Repeats run on a single-thread scheduler that posts message codes to
 * handlerPerent, whose handleMessage calls increase or decrease. Each step writes the mission plan
 * and asks the activity to redraw the start and end markers, and every release stops the scheduler
 * and drops queued steps.
 */
package com.garvavio.rockycapture;

import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvavio.rockygs.LogUtil;
import com.garvavio.rockygs.MissionPlan;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class RoutinePercentWindow {
    /**
     * Host activity; it supplies strings, the numeric keyboard for the step field, marker redraws
     * and the close action.
     */
    CaptureActivity context;

    private MissionPlan mMission= CaptureApplication.getMissionPlanInstance();
    private CaptureFlightManager mFlightManager = CaptureApplication.getFlightManagerInstance();

    /**
     * True while the start point is edited and false for the end point; swapStart flips it, and
     * increase, decrease and updatePercent branch on it.
     */
    private boolean start =true;
    private View v;
    private TextView textTitle;
    private TextView textPercent;
    private TextView textDir;
    private EditText textDelta;

    /**
     * Route length for mode, read once in the constructor; the step typed by the user is divided
     * by it to get a fraction of the route.
     */
    private double length=0;
    /**
     * Step per tick as a fraction of the route; the constructor replaces this initial value before
     * any step can run.
     */
    private double delta=0.01;
    /**
     * Flight mode captured at construction; every mission-plan read and write here uses it, even
     * if the manager's current mode changes later.
     */
    private int mode;

    public RoutinePercentWindow(CaptureActivity ctx, boolean start)
    {
        context=ctx;
        this.start=start;

        v= LayoutInflater.from(context).inflate(R.layout.routine_percent, null);
        textTitle=(TextView)v.findViewById(R.id.textTitle);
        textDir=(TextView)v.findViewById(R.id.textDir);
        textPercent=(TextView)v.findViewById(R.id.textPercent);
        textDelta=(EditText)v.findViewById(R.id.textDelta);

        mode = mFlightManager.getCurrentMode();

        length=mMission.getFlightLength(mode);

        // The default step is 100 length units, turned into a fraction here: with a route length
        // of 2000, delta is 0.05, so each tick moves the point by 5.00 percent.
        textDelta.setText("100");
        delta=100.0/length;
        if (!mMission.getFlightReverse(mode)) {
            textDir.setText(R.string.routine_forward);
        } else {
            textDir.setText(R.string.routine_backward);
        }
        // Stored fractions are multiplied by 100 for display, so 0.25 shows as 25.00.
        if (this.start) {
            double sp=mMission.getStartPoint(mode);
            textPercent.setText(String.format("%.2f", sp*100));
            textTitle.setText(context.getString(R.string.start_point));
        }
        else {
            double sp=mMission.getEndPoint(mode);
            textPercent.setText(String.format("%.2f", sp*100));
            textTitle.setText(context.getString(R.string.end_point));
        }

        ImageButton btnIncrease=(ImageButton)v.findViewById(R.id.btnIncrease);
        ImageButton btnDecrease=(ImageButton)v.findViewById(R.id.btnDecrease);
        Button btnClosePercent=(Button)v.findViewById(R.id.btnClose);

        ImageView imgSwap=(ImageView) v.findViewById(R.id.imgSwap);
        imgSwap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                swapStart();
            }
        });

        // Not focusable, so the system keyboard never opens; a tap instead hands the field to the
        // activity's own keyboard.
        textDelta.setFocusable(false);
        textDelta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.initKeyboard(textDelta);
            }
        });

        textDelta.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // Same conversion as the constructor: typing 50 on a route of length 1000
                    // gives a delta of 0.05.
                    delta = Double.parseDouble(s.toString())/length;
                } catch (NumberFormatException e) {
                    // keep the previous step while the field is empty or incomplete
                    return;
                }
                LogUtil.log(String.format("delta=%.3f",delta));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        btnIncrease.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A press starts repeating; returning false leaves the button's own touch handling
                // in place.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    updateAddOrSubtract(1);
                }
                else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    stopAddOrSubtract();
                }

                return false;
            }
        });

        btnDecrease.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    updateAddOrSubtract(2);
                }
                else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    stopAddOrSubtract();
                }

                return false;
            }
        });

        // A release delivered to the panel itself also ends the repeat; the stop does nothing when
        // no repeat is running.
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    stopAddOrSubtract();
                }
                return false;
            }
        });

        btnClosePercent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.onClosePercent();
            }
        });

    }

    /**
     * Root view for the activity to place in its layout.
     */
    public View getView() {
        return v;
    }

    /**
     * Toggles the edited point and shows the stored value and title for the newly selected side;
     * nothing in the mission plan changes.
     */
    public void swapStart()
    {
        start=!start;
        if (start) {
            double sp=mMission.getStartPoint(mode);
            textPercent.setText(String.format("%.2f", sp*100));
            textTitle.setText(context.getString(R.string.start_point));
        }
        else {
            double sp=mMission.getEndPoint(mode);
            textPercent.setText(String.format("%.2f", sp*100));
            textTitle.setText(context.getString(R.string.end_point));
        }
    }

    /**
     * Adds delta to the edited point and caps it at 1.0: 0.98 plus 0.05 stores 1.0 and shows
     * 100.00. It runs from handleMessage on the handler's thread.
     */
    private void increase(){
        if (start) {
            double sp = mMission.getStartPoint(mode)+delta;
            if (sp>1.0)
                sp=1.0;
            mMission.setStartPoint(mode, sp);
            textPercent.setText(String.format("%.2f", sp*100));
        } else {
            double sp = mMission.getEndPoint(mode)+delta;
            if (sp>1.0)
                sp=1.0;
            mMission.setEndPoint(mode, sp);
            textPercent.setText(String.format("%.2f", sp*100));
        }
        context.drawStartEnd();
    }

    /**
     * Mirror of increase with a floor of 0: 0.02 minus 0.05 stores 0 and shows 0.00.
     */
    private void decrease(){
        if (start) {
            double sp = mMission.getStartPoint(mode)-delta;
            if (sp<0)
                sp=0;
            mMission.setStartPoint(mode, sp);
            textPercent.setText(String.format("%.2f", sp*100));
        } else {
            double sp = mMission.getEndPoint(mode)-delta;
            if (sp<0)
                sp=0;
            mMission.setEndPoint(mode, sp);
            textPercent.setText(String.format("%.2f", sp*100));
        }
        context.drawStartEnd();
    }

    // Executor for Increase And Decrease Buttons
    private ScheduledExecutorService scheduledExecutor;

    // Runs the repeated steps on the UI thread: 1 increases, 2 decreases
    private Handler handlerPerent = new Handler(){
        public void handleMessage(Message msg){
            switch (msg.what) {
                case 1:
                    increase();
                    break;
                case 2:
                    decrease();
                    break;

                default:
                    break;
            }
        }
    };


    /**
     * Called on press with 1 or 2, the message code that handleMessage maps to increase or
     * decrease. Any running scheduler is shut down first, so at most one repeat is active. With a
     * fixed delay, the first step is posted about 10 ms after the press and later ones one second
     * after the previous post.
     */
    private void updateAddOrSubtract(final int vid){

        if (scheduledExecutor != null){
            scheduledExecutor.shutdownNow();
            scheduledExecutor = null;
        }

        scheduledExecutor = Executors.newSingleThreadScheduledExecutor();

        scheduledExecutor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                // The scheduler thread never touches views; it only posts the code, so the step
                // runs on the thread where handlerPerent was created.
                Message message = new Message();
                message.what = vid;
                handlerPerent.sendMessage(message);
            }
        }, 10, 1000, TimeUnit.MILLISECONDS);
    }


    /**
     * Shutting down stops future ticks, and removing codes 1 and 2 drops steps already posted but
     * not yet handled, so no step lands after release. It redraws once at the end and does nothing
     * when no repeat is running.
     */
    private void stopAddOrSubtract(){
        if (scheduledExecutor != null){
            scheduledExecutor.shutdownNow();
            scheduledExecutor = null;
            handlerPerent.removeMessages(1);
            handlerPerent.removeMessages(2);
            context.drawStartEnd();
        }
    }

    /**
     * Refreshes the shown percentage from values supplied by the caller, choosing sp or ep by the
     * edited side; the mission plan is neither read nor written here.
     */
    public void updatePercent(double sp, double ep) {
        if (start) {
            textPercent.setText(String.format("%.2f", sp*100));
        } else {
            textPercent.setText(String.format("%.2f", ep*100));
        }
    }
}
