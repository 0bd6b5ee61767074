// Stand-in for camera metadata moves that this host (Robolectric) leaves to native code.
package com.norrito.camera.host;

import android.hardware.camera2.impl.CameraMetadataNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraMetadataNative;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Robolectric keeps camera metadata in a Java map but does not swap it, so a capture result,
 * which takes its metadata by a move, would come out empty. This swaps the maps as the native
 * code swaps its buffers.
 */
@Implements(value = CameraMetadataNative.class, isInAndroidSdk = false)
public class StandInMetadata extends ShadowCameraMetadataNative {

    @Implementation
    protected void swap(CameraMetadataNative other) {
        Map<Object, Object> mine = values(this);
        Map<Object, Object> theirs = values(Shadow.extract(other));
        Map<Object, Object> kept = new HashMap<>(mine);
        mine.clear();
        mine.putAll(theirs);
        theirs.clear();
        theirs.putAll(kept);
    }

    private static Map<Object, Object> values(Object shadow) {
        return ReflectionHelpers.getField(shadow, "characteristics");
    }
}
