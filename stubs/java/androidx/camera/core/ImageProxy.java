// Stand-in for androidx.camera.core.ImageProxy (CameraX), not the real library: the members the SDK calls.
package androidx.camera.core;

import android.media.Image;

public interface ImageProxy extends AutoCloseable {
    Image getImage();

    ImageInfo getImageInfo();

    int getWidth();

    int getHeight();

    @Override
    void close();
}
