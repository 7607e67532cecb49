/*
 * With no server started, getUpDateInfo must report the unreachable update server by throwing
 * IOException rather than returning.
 */
package com.garvavio.rockycapture;

import static org.junit.Assert.assertThrows;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateInfoServiceTest {
    @Test
    public void unreachableServerThrows() throws Exception {
        UpdateInfoService service = new UpdateInfoService(RuntimeEnvironment.getApplication());
        assertThrows(IOException.class, service::getUpDateInfo);
    }
}
