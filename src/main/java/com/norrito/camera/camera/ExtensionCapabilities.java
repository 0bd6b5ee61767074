/*
 * Snapshot of which camera2 vendor extensions a camera supports, reduced to five booleans. query
 * reads the supported extension list once, and the private constructor maps it to flags; toString
 * renders the flags as a short label.
 */
package com.norrito.camera.camera;

import android.hardware.camera2.CameraExtensionCharacteristics;
import android.hardware.camera2.CameraManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ExtensionCapabilities {
    public final boolean automatic;
    public final boolean bokeh;
    public final boolean faceRetouch;
    public final boolean hdr;
    public final boolean night;

    private ExtensionCapabilities(Set<Integer> extensions) {
        automatic = extensions.contains(CameraExtensionCharacteristics.EXTENSION_AUTOMATIC);
        bokeh = extensions.contains(CameraExtensionCharacteristics.EXTENSION_BOKEH);
        faceRetouch = extensions.contains(CameraExtensionCharacteristics.EXTENSION_FACE_RETOUCH);
        hdr = extensions.contains(CameraExtensionCharacteristics.EXTENSION_HDR);
        night = extensions.contains(CameraExtensionCharacteristics.EXTENSION_NIGHT);
    }

    /**
     * Never throws: a failure from the extension query, or a null list, leaves the set empty, so
     * every flag is false.
     */
    public static ExtensionCapabilities query(CameraManager manager, String cameraId) {
        Set<Integer> extensions = new HashSet<>();
        try {
            List<Integer> supported = manager.getCameraExtensionCharacteristics(cameraId)
                    .getSupportedExtensions();
            if (supported != null) {
                extensions.addAll(supported);
            }
        } catch (Throwable ignored) {
            // No extension support is reported as an empty set.
        }
        return new ExtensionCapabilities(extensions);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (automatic) {
            sb.append("Auto ");
        }
        if (hdr) {
            sb.append("HDR ");
        }
        if (night) {
            sb.append("Night ");
        }
        if (bokeh) {
            sb.append("Bokeh ");
        }
        if (faceRetouch) {
            sb.append("Retouch ");
        }
        // Labels follow a fixed order whatever the list order; for example, automatic and night
        // give "Auto Night" once the trailing space is trimmed, and no flags give "None".
        return sb.length() == 0 ? "None" : sb.toString().trim();
    }
}
