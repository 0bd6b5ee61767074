/*
 * Plain JUnit with no Robolectric runner, pinning where ThermalGuard starts blocking heavy
 * captures (moderate passes, shutdown blocks) and how its labels group statuses: light reads
 * Normal, emergency reads Critical.
 */
package com.norrito.camera.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.PowerManager;

import org.junit.Test;

public class ThermalGuardTest {

    @Test
    public void onlySevereAndHotterBlockHeavyCaptures() {
        assertFalse(ThermalGuard.blocksHeavyCapture(PowerManager.THERMAL_STATUS_MODERATE));
        assertTrue(ThermalGuard.blocksHeavyCapture(PowerManager.THERMAL_STATUS_SHUTDOWN));
        assertEquals("Normal", ThermalGuard.label(PowerManager.THERMAL_STATUS_LIGHT));
        assertEquals("Moderate", ThermalGuard.label(PowerManager.THERMAL_STATUS_MODERATE));
        assertEquals("Critical", ThermalGuard.label(PowerManager.THERMAL_STATUS_EMERGENCY));
    }
}
