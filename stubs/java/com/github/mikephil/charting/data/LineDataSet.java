// Stand-in for MPAndroidChart (chart renderer): keeps the data the app gives it, draws nothing.
package com.github.mikephil.charting.data;

import android.graphics.DashPathEffect;

import java.util.List;

import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/** One line of the chart: its entries and label; the style the app sets is not kept. */
public class LineDataSet implements ILineDataSet {
    private final List<Entry> entries;
    private final String label;

    /**
     * Keeps the list as given, so a null list makes getEntryCount throw here, while
     * MPAndroidChart's data set replaces a null list with an empty one and counts 0.
     */
    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public int getEntryCount() {
        return entries.size();
    }

    @Override
    public Entry getEntryForIndex(int index) {
        return entries.get(index);
    }

    public void setFillFormatter(IFillFormatter formatter) {
    }

    public void setDrawFilled(boolean filled) {
    }

    public void setColor(int color) {
    }

    public void setFillColor(int color) {
    }

    public void setDrawIcons(boolean enabled) {
    }

    public void enableDashedLine(float lineLength, float spaceLength, float phase) {
    }

    public void enableDashedHighlightLine(float lineLength, float spaceLength, float phase) {
    }

    public void setCircleColor(int color) {
    }

    public void setValueTextColor(int color) {
    }

    public void setLineWidth(float width) {
    }

    public void setCircleRadius(float radius) {
    }

    public void setDrawCircleHole(boolean enabled) {
    }

    public void setFormLineWidth(float width) {
    }

    public void setFormLineDashEffect(DashPathEffect dashPathEffect) {
    }

    public void setFormSize(float size) {
    }

    public void setValueTextSize(float size) {
    }
}
