// Stand-in for FaceAISDK's CameraXFragment under the shrunk name the SDK calls (c: L1 = newInstance, M1 =
// setOnAnalyzerListener, nested enum b = SIZE), not the real library; the work is done by CameraXFragment.
package com.ai.face.base.view;

public class c extends CameraXFragment {
    public enum b { DEFAULT, SMALL, LARGE }

    public static c L1(com.ai.face.base.view.camera.a builder) {
        c f = new c();
        f.builder = builder;
        return f;
    }

    public void M1(onAnalyzeData listener) {
        setOnAnalyzerListener(listener);
    }
}
