package com.garvavio.rockycapture;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Drawn over the live video. A tap sends the camera a spot-metering target (touch mode 0, the
 * default) or a focus target (touch mode 1) at the tapped place. The view is filled with the colour
 * set by setColor (black while there is no video) and, when shown, draws the gimbal pitch on a
 * scale along its right edge from +30 degrees at the top to -90 at the bottom.
 */
public class OverCameraView extends View {

    private static final int TOUCH_MODE_METERING = 0;
    private static final int TOUCH_MODE_FOCUS = 1;
    // The camera takes a spot-metering target as a cell of a 12 x 8 grid over the picture, and a
    // focus target as a point of the picture scaled to 0..1 on each axis.
    private static final int METERING_COLUMNS = 12;
    private static final int METERING_ROWS = 8;
    private static final double PITCH_TOP = 30.0;
    private static final double PITCH_BOTTOM = -90.0;

    private Paint fillPaint, scalePaint, markPaint, textPaint;

    private int touchMode = TOUCH_MODE_METERING;
    private boolean showPitch = true;
    private double pitchValue = 0.0;

    public OverCameraView(Context context) {
        this(context, null);
    }

    public OverCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);

        fillPaint = new Paint();
        fillPaint.setColor(Color.TRANSPARENT);
        fillPaint.setStyle(Paint.Style.FILL);

        scalePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        scalePaint.setColor(Color.LTGRAY);
        scalePaint.setStrokeWidth(2);

        markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        markPaint.setColor(Color.GREEN);
        markPaint.setStrokeWidth(4);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(24);
        textPaint.setTextAlign(Paint.Align.RIGHT);
    }

    /**
     * Sends the target for a tap at (x, y) in view pixels. Example: in a 1200 x 800 view a tap at
     * (650, 100) is metering cell column 6, row 1, or focus point (0.54, 0.125).
     */
    public void onTouch(float x, float y) {
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0)
            return;
        CaptureFlightManager flightManager = CaptureApplication.getFlightManagerInstance();
        if (touchMode == TOUCH_MODE_FOCUS) {
            flightManager.setFocusTarget(x / width, y / height);
        } else {
            // A tap on the right or bottom edge belongs to the last cell.
            int column = Math.min(METERING_COLUMNS - 1, (int) (x * METERING_COLUMNS / width));
            int row = Math.min(METERING_ROWS - 1, (int) (y * METERING_ROWS / height));
            flightManager.setSpotMeteringTarget(column, row);
        }
    }

    public void setTouchMode(int mode) {
        touchMode = mode;
    }

    public int getTouchMode() {
        return touchMode;
    }

    public void setShowPitch(boolean isShow) {
        showPitch = isShow;
        postInvalidate();
    }

    /** The gimbal pitch in degrees, 0 level and negative looking down. */
    public void updatePitchValue(double pitch) {
        pitchValue = pitch;
        postInvalidate();
    }

    public void setColor(int color) {
        fillPaint.setColor(color);
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPaint(fillPaint);
        if (!showPitch)
            return;
        float x = getWidth() - 20;
        float top = getHeight() * 0.2f;
        float bottom = getHeight() * 0.8f;
        canvas.drawLine(x, top, x, bottom, scalePaint);
        float level = (float) (top + (bottom - top) * PITCH_TOP / (PITCH_TOP - PITCH_BOTTOM));
        canvas.drawLine(x - 10, level, x + 10, level, scalePaint);
        double pitch = Math.max(PITCH_BOTTOM, Math.min(PITCH_TOP, pitchValue));
        float mark = (float) (top + (bottom - top) * (PITCH_TOP - pitch) / (PITCH_TOP - PITCH_BOTTOM));
        canvas.drawLine(x - 16, mark, x + 10, mark, markPaint);
        canvas.drawText(String.format("%.1f°", pitchValue), x - 22, mark + textPaint.getTextSize() / 3, textPaint);
    }
}
