/*
 * Maps PowerManager thermal status codes to a display label and a heavy-capture gate by threshold
 * comparisons. Statuses above CRITICAL still read "Critical", and anything from SEVERE up blocks.
 */
package com.norrito.camera.system;

import android.os.PowerManager;

/** Thermal status labels and heavy-capture admission decisions. */
public abstract class ThermalGuard {
    public static boolean blocksHeavyCapture(int status) {
        return status >= PowerManager.THERMAL_STATUS_SEVERE;
    }

    public static String label(int status) {
        if (status >= PowerManager.THERMAL_STATUS_CRITICAL) return "Critical";
        if (status >= PowerManager.THERMAL_STATUS_SEVERE) return "Severe";
        if (status >= PowerManager.THERMAL_STATUS_MODERATE) return "Moderate";
        return "Normal";
    }
}
