// Stand-in for androidx.camera.core.ImageInfo (CameraX), not the real library.
package androidx.camera.core;

public interface ImageInfo {
    int getRotationDegrees();

    long getTimestamp();
}
