// Stand-in for CameraX (androidx.camera), which Maven Central does not serve: only what the app calls.
package androidx.camera.core;

/** Makes metering points on a width x height surface. */
public class SurfaceOrientedMeteringPointFactory extends MeteringPointFactory {

    public SurfaceOrientedMeteringPointFactory(float width, float height) {
    }

    @Override
    public MeteringPoint createPoint(float x, float y) {
        // Ignores x and y, unlike CameraX's factory.
        return new MeteringPoint();
    }
}
