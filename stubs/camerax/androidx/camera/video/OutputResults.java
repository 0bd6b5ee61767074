// Stand-in for CameraX (androidx.camera), which Maven Central does not serve: only what the app calls.
package androidx.camera.video;

import android.net.Uri;

public interface OutputResults {
    Uri getOutputUri();
}
