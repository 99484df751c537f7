// Stand-in for FaceAISDK's CameraXBuilder under the shrunk name the SDK calls (a, builder a_2: f = lens facing,
// g = linear zoom, h = rotation, i = size, e = create), not the real library.
package com.ai.face.base.view.camera;

import com.ai.face.base.view.CameraXFragment;
import com.ai.face.base.view.c;

public class a extends CameraXBuilder {
    public static class a_2 extends CameraXBuilder.Builder {
        public a_2() {
            super(new a());
        }

        public a_2 f(int lensFacing) { setCameraLensFacing(lensFacing); return this; }
        public a_2 g(float zoom) { setLinearZoom(zoom); return this; }
        public a_2 h(int rotation) { setRotation(rotation); return this; }
        public a_2 i(c.b size) { setSize(CameraXFragment.SIZE.valueOf(size.name())); return this; }

        public a e() {
            return (a) create();
        }
    }
}
