// Stand-in for MPAndroidChart (chart renderer): keeps what the app gives it, draws nothing.
package com.github.mikephil.charting.interfaces.dataprovider;

public interface LineDataProvider {
}
