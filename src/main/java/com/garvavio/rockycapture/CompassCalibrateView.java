/*
 * Draws compass calibration progress as two strips of 36 cells, a horizontal row across the middle
 * and a vertical column down the centre, under a status title. updateStatus marks the cell for the
 * reported heading during horizontal or vertical calibration and sets the title; resetTags clears
 * all cells. Both trigger a redraw, and onDraw paints the background, title and cells before the
 * image view's own content.
 */
package com.garvavio.rockycapture;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class CompassCalibrateView extends AppCompatImageView {

    private Context context;

    private Paint backgroundPaint, emptyBrush, fillBrush;
    private Paint statusPen;

    /**
     * One cell per 10-degree sector of a full turn; 0 means not yet covered and any other value
     * means covered.
     */
    private byte[] horizonCell = new byte[36];
    private byte[] verticalCell = new byte[36];
    private String title;

    public CompassCalibrateView(Context context) {
        this(context, null);
    }

    public CompassCalibrateView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    /**
     * The shorter constructors delegate here, so every instance gets the same paints, cleared
     * cells and initial title.
     */
    public CompassCalibrateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;

        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.TRANSPARENT);
        backgroundPaint.setStyle(Paint.Style.FILL);

        statusPen = new Paint();
        statusPen.setTextSize(16);
        statusPen.setColor(Color.WHITE);

        emptyBrush = new Paint();
        emptyBrush.setColor(Color.LTGRAY);
        emptyBrush.setStrokeWidth(2);
        emptyBrush.setStyle(Paint.Style.STROKE);

        fillBrush = new Paint();
        fillBrush.setColor(Color.GREEN);
        fillBrush.setStyle(Paint.Style.FILL);

        for (int i = 0; i < 36; i++) {
            horizonCell[i] = 0;
            verticalCell[i] = 0;
        }

        title = context.getString(R.string.not_calibrating);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();

        canvas.drawRect(0, 0, width, height, backgroundPaint);

        // Each strip uses the middle 80% of its side, split into 36 slots, and each bar fills 10%
        // to 90% of its slot to leave gaps. Example: width 720 gives margin 72, slot 16 and a bar
        // from 1.6 to 14.4 within each slot.
        float margin = width * 0.1f;
        float tagWidth = width * 0.8f / horizonCell.length;
        float tagStart = tagWidth * 0.1f;
        float tagEnd = tagWidth * 0.9f;

        float margin2 = height * 0.1f;
        float tagWidth2 = height * 0.8f / verticalCell.length;
        float tagStart2 = tagWidth2 * 0.1f;
        float tagEnd2 = tagWidth2 * 0.9f;

        // Bar thickness is the smaller of the two margins, so both strips stay the same thickness
        // whatever the view's proportions.
        float radius = Math.min(margin, margin2);

        canvas.drawText(title, 16, 16, statusPen);

        for (int i = 0; i < horizonCell.length; i++) {
            float left = margin + i * tagWidth;
            float top = height / 2f - radius / 2;
            if(horizonCell[i] == 0) {
                canvas.drawRect(left + tagStart, top, left + tagEnd, top + radius, emptyBrush);
            } else canvas.drawRect(left + tagStart, top, left + tagEnd, top + radius, fillBrush);
        }

        for (int i = 0; i < verticalCell.length; i++) {
            float left = width / 2f - radius / 2;
            float top = margin2 + i * tagWidth2;
            if(verticalCell[i] == 0) {
                canvas.drawRect(left, top + tagStart2, left + radius, top + tagEnd2, emptyBrush);
            } else canvas.drawRect(left, top + tagStart2, left + radius, top + tagEnd2, fillBrush);
        }

        // Called last, so the image drawable is painted over the cells.
        super.onDraw(canvas);
    }

    // status: 0-水平校准，1-垂直校准，2-校准完成，3-校准失败
    public void updateStatus(int status, float angle) {
        // A single wrap into the 0 to 360 range: -15 becomes 345, which maps to cell floor(34.5) =
        // 34.
        if (angle < 0) angle += 360;
        if (angle >= 360) angle -= 360;
        if (status == 0) {
            int pos = (int) Math.floor(angle / 10.0);
            horizonCell[pos] = 1;
            title = context.getString(R.string.horizontal_calibrating);
        } else if (status == 1) {
            int pos = (int) Math.floor(angle / 10.0);
            verticalCell[pos] = 1;
            title = context.getString(R.string.vertical_calibrating);
        } else if (status == 2) {
            title = context.getString(R.string.calibrate_finished);
        } else if (status == 3) {
            title = context.getString(R.string.calibrate_failed);
        } else title = context.getString(R.string.not_calibrating);

        invalidate();
    }

    /**
     * Only the cells are cleared; the title keeps its last text.
     */
    public void resetTags() {
        for (int i = 0; i < horizonCell.length; i++) horizonCell[i] = 0;
        for (int i = 0; i < verticalCell.length; i++) verticalCell[i] = 0;
        invalidate();
    }
}
