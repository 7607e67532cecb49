/*
 * Shows a dialog that charts the altitude of each waypoint in the current mission against the
 * ground height under it, and prints a summary of heights. Both series share an x value built by
 * adding RockyWayPoint.dist2 between consecutive waypoints, and the ground height comes from the
 * mission plan's DEMTile. The summary's final height uses the highest waypoint altitude, unless
 * both the current and home GPS fixes are valid. In that case it uses the highest DEM point inside
 * the convex area of the aircraft, home and all waypoints, plus the planned flight height.
 * Everything is built once in onCreateDialog.
 */
package com.garvavio.rockycapture;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.garvavio.rockygs.AMapUtil;
import com.garvavio.rockygs.DEMTile;
import com.garvavio.rockygs.FlightRecorder;
import com.garvavio.rockygs.MissionPlan;
import com.garvavio.rockygs.RockyWayPoint;

import java.util.ArrayList;
import java.util.List;

public class HeightStatDialog extends DialogFragment {

    private float ONE_METER = 111194.875f;
    private LineChart chartHeight;
    private TextView textHeight;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The layout is inflated with no parent because AlertDialog.Builder.setView attaches it
        // later.
        Context context = getActivity();
        LayoutInflater inflater = LayoutInflater.from(context);
        View viewDlg = inflater.inflate(R.layout.height_stat, null);

        chartHeight = (LineChart) viewDlg.findViewById(R.id.chartHeight);
        textHeight = (TextView) viewDlg.findViewById(R.id.textHeight);

        MissionPlan missionPlan = CaptureApplication.getMissionPlanInstance();
        CaptureFlightManager flightManager = CaptureApplication.getFlightManagerInstance();
        // The waypoint list depends on the flight manager's current mode, so the chart shows
        // whichever mission that mode selects.
        ArrayList<RockyWayPoint> waypoints = missionPlan.getCurrentMission(flightManager.getCurrentMode());
        DEMTile demTile = missionPlan.getDemTile();
        ArrayList<Entry> altS = new ArrayList<>();
        ArrayList<Entry> altG = new ArrayList<>();
        // This running sum of dist2 values is the x coordinate of each point, so x grows along the
        // route and starts at 0 for the first waypoint.
        double dist_sqare = 0;
        // These stay at 0 when the mission has no waypoints, which gives a y axis from -10 to 10
        // and a default height of 0 - homeAlt - homeAgl.
        float altMax = 0.0f, altMin = 0.0f, altGMin = 0.0f;
        // Each waypoint adds one entry to each series at the same x, so the two lines always have
        // the same number of points.
        for (int i = 0; i < waypoints.size(); i++) {
            RockyWayPoint wp = waypoints.get(i);
            if (i > 0) {
                dist_sqare += RockyWayPoint.dist2(waypoints.get(i-1), waypoints.get(i));
            }
            // The ground height is sampled from the DEM at the waypoint's own coordinates, not
            // between waypoints.
            float hg = demTile.getHeight(wp.latitude, wp.longitude);
            float dist = (float)dist_sqare;
            altS.add(new Entry(dist, (float)wp.altitude));
            altG.add(new Entry(dist, hg));
            // The first waypoint seeds the extremes. Later ones only widen them, so the values
            // never start from the 0 defaults when waypoints exist.
            if (i == 0) {
                altMin = (float)wp.altitude;
                altGMin = hg;
                altMax = altMin;
            } else {
                if (altMax < wp.altitude)
                    altMax = (float)wp.altitude;
                if (altMin > wp.altitude)
                    altMin = (float)wp.altitude;
                if (altGMin > hg)
                    altGMin = hg;
            }
        }

        XAxis xAxis = chartHeight.getXAxis();
        xAxis.enableGridDashedLine(10, 10, 0);
        xAxis.setTextColor(Color.WHITE);
        YAxis yAxis = chartHeight.getAxisLeft();
        YAxis rightAxis = chartHeight.getAxisRight();
        rightAxis.setEnabled(false);
        yAxis.enableGridDashedLine(10, 10, 0);
        // The axis runs from the lowest ground height to the highest waypoint altitude, with a 10
        // margin each side. Example: waypoints at 100, 120 and 90 over ground as low as 40 give a
        // range of 30 to 130.
        yAxis.setAxisMaximum(altMax+10);
        yAxis.setAxisMinimum(altGMin-10);
        yAxis.setTextColor(Color.WHITE);

        Legend l = chartHeight.getLegend();
        l.setTextColor(Color.WHITE);
        l.setForm(Legend.LegendForm.CIRCLE);

        chartHeight.setBackgroundColor(Color.BLACK);
        chartHeight.setDrawBorders(true);
        Description desc = chartHeight.getDescription();
        desc.setTextColor(Color.LTGRAY);
        desc.setText("http://www.vendor.example");

        LineDataSet dataSet1 = new LineDataSet(altS, context.getString(R.string.waypoint_altitude));
        dataSet1.setDrawIcons(false);
        dataSet1.enableDashedLine(10, 5, 0);
        dataSet1.setColor(Color.WHITE);
        dataSet1.setCircleColor(Color.WHITE);
        dataSet1.setValueTextColor(Color.LTGRAY);
        dataSet1.setLineWidth(1.0f);
        dataSet1.setCircleRadius(3.0f);
        dataSet1.setDrawCircleHole(false);
        dataSet1.setFormLineWidth(1.0f);
        dataSet1.setFormLineDashEffect(new DashPathEffect(new float[]{10, 5}, 0));
        dataSet1.setFormSize(15.f);
        dataSet1.setValueTextSize(8.f);
        dataSet1.enableDashedHighlightLine(10, 5, 0);
        dataSet1.setDrawFilled(true);
        // The fill is drawn down to the current bottom of the left axis. It is read when the chart
        // renders, so it follows the 10-below-ground minimum set above.
        dataSet1.setFillFormatter(new IFillFormatter() {
            @Override
            public float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider) {
                return chartHeight.getAxisLeft().getAxisMinimum();
            }
        });
        dataSet1.setFillColor(Color.WHITE);

        // The ground series uses the same style as the waypoint series but with smaller point
        // circles (radius 1 instead of 3), so the two can be told apart.
        LineDataSet dataSet2 = new LineDataSet(altG, context.getString(R.string.ground_altitude));
        dataSet2.setDrawIcons(false);
        dataSet2.enableDashedLine(10, 5, 0);
        dataSet2.setColor(Color.WHITE);
        dataSet2.setCircleColor(Color.WHITE);
        dataSet2.setValueTextColor(Color.LTGRAY);
        dataSet2.setLineWidth(1.0f);
        dataSet2.setCircleRadius(1.0f);
        dataSet2.setDrawCircleHole(false);
        dataSet2.setFormLineWidth(1.0f);
        dataSet2.setFormLineDashEffect(new DashPathEffect(new float[]{10, 5}, 0));
        dataSet2.setFormSize(15.f);
        dataSet2.setValueTextSize(8.f);
        dataSet2.enableDashedHighlightLine(10, 5, 0);
        dataSet2.setDrawFilled(true);
        dataSet2.setFillFormatter(new IFillFormatter() {
            @Override
            public float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider) {
                return chartHeight.getAxisLeft().getAxisMinimum();
            }
        });
        dataSet2.setFillColor(Color.WHITE);

        List<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(dataSet1);
        dataSets.add(dataSet2);

        LineData data = new LineData(dataSets);
        chartHeight.setData(data);

        // The home altitude is refreshed before it is read, so the values below reflect the latest
        // home data.
        flightManager.updateHomeAltitude();
        double homeAlt = flightManager.getHomeAltitude();
        double homeAgl = flightManager.getHomeAboveGround();
        FlightRecorder.FlightStatus status = flightManager.getFlightStatus();
        // This default counts the highest waypoint altitude above home, with the home height above
        // ground also taken off. It stands when either GPS fix fails the check below.
        double height_m = altMax - homeAlt - homeAgl;
        if (AMapUtil.checkGpsCoordinate(status.latitude, status.longitude)
                && AMapUtil.checkGpsCoordinate(status.homeLatitude, status.homeLongitude)) {
            // The array holds latitude/longitude pairs: the aircraft first, then home, then
            // waypoint i at index 2*(i+2). Example: three waypoints give 10 doubles, and the last
            // waypoint sits at indices 8 and 9.
            double gpsPoly[] = new double[2*(2 + waypoints.size())];
            gpsPoly[0] = status.latitude;
            gpsPoly[1] = status.longitude;
            gpsPoly[2] = status.homeLatitude;
            gpsPoly[3] = status.homeLongitude;
            for (int i = 0; i < waypoints.size(); i++) {
                RockyWayPoint point = waypoints.get(i);
                gpsPoly[2*(i+2)] = point.latitude;
                gpsPoly[2*(i+2)+1] = point.longitude;
            }
            // The highest DEM point inside the convex area, plus the planned flight height,
            // replaces the waypoint maximum as the top of the climb.
            height_m = demTile.getMaxHeightConvex(gpsPoly) + missionPlan.getFlightHeight() - homeAlt - homeAgl;
        }
        // The arguments must stay in this order to match the placeholders of height_stat_text: max
        // altitude, min altitude, home altitude, home height above ground, then the computed
        // height.
        textHeight.setText(String.format(context.getString(R.string.height_stat_text),
                altMax, altMin, homeAlt, homeAgl, height_m));

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.dark_dialog);
        builder.setView(viewDlg);
        builder.setTitle(getString(R.string.height_stat));

        return builder.create();
    }
}
