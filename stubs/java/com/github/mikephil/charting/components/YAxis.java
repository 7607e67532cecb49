// Stand-in for MPAndroidChart (chart renderer): keeps the data the app gives it, draws nothing.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
