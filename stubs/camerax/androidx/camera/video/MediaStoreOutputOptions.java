// Stand-in for CameraX (androidx.camera), which Maven Central does not serve: only what the app calls.
package androidx.camera.video;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

/** Where a recording goes: a new entry in a MediaStore collection. */
public final class MediaStoreOutputOptions {

    private MediaStoreOutputOptions() {
    }

    public static final class Builder {
        /**
         * Resolver, collection and values are dropped; CameraX writes the recording to that entry.
         */
        public Builder(ContentResolver resolver, Uri collectionUri) {
        }

        public Builder setContentValues(ContentValues values) {
            return this;
        }

        public MediaStoreOutputOptions build() {
            return new MediaStoreOutputOptions();
        }
    }
}
