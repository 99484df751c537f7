// Stand-in for FaceAISDK's CameraXBuilder, not the real library: holds the camera settings.
package com.ai.face.base.view.camera;

import com.ai.face.base.view.CameraXFragment;

public class CameraXBuilder {
    protected int cameraLensFacing;
    protected float linearZoom;
    protected int rotation;
    protected CameraXFragment.SIZE size = CameraXFragment.SIZE.DEFAULT;

    public int getCameraLensFacing() {
        return cameraLensFacing;
    }

    public int getRotation() {
        return rotation;
    }

    public static class Builder {
        final CameraXBuilder b = new CameraXBuilder();

        public Builder setCameraLensFacing(int v) { b.cameraLensFacing = v; return this; }
        public Builder setLinearZoom(float v) { b.linearZoom = v; return this; }
        public Builder setRotation(int v) { b.rotation = v; return this; }
        public Builder setSize(CameraXFragment.SIZE v) { b.size = v; return this; }

        public CameraXBuilder create() {
            return b;
        }
    }
}
