package com.garvavio.rockycapture;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateInfoServiceTest {
    @Test
    public void unreachableServerGivesAnEmptyUpdateInfo() throws Exception {
        UpdateInfo info = new UpdateInfoService(RuntimeEnvironment.getApplication()).getUpDateInfo();
        assertNotNull(info);
        assertNull(info.getVersion());
        assertNull(info.getUrl());
    }
}
