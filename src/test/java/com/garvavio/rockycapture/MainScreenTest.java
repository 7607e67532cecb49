package com.garvavio.rockycapture;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Test
    public void mainScreenShowsTheDefaultPlanStatistics() throws Exception {
        CaptureActivity a = App.openMain();
        String text = ((TextView) a.findViewById(R.id.textFlight)).getText().toString();
        System.out.println(text);
        assertTrue(text, text.contains("Flight height 120 m"));
    }
}
