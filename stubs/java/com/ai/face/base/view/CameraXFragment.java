// Stand-in for FaceAISDK's CameraXFragment, not the real library. There is no camera device here: the fragment shows an
// empty preview and hands every frame given to analyze(ImageProxy) (the camera feed: a test or a host's frame source)
// to the analyzer listener on its own analysis thread, closing the frame afterwards, as CameraX analysis does.
package com.ai.face.base.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.camera.core.ImageProxy;
import androidx.fragment.app.Fragment;

import com.ai.face.base.view.camera.CameraXBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CameraXFragment extends Fragment {
    public enum SIZE { DEFAULT, SMALL, LARGE }

    public interface onAnalyzeData {
        void analyze(ImageProxy imageProxy);
    }

    CameraXBuilder builder;
    private volatile onAnalyzeData listener;
    private final ExecutorService analysis = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "CameraX-analysis");
        t.setDaemon(true);
        return t;
    });

    public static CameraXFragment newInstance(CameraXBuilder builder) {
        CameraXFragment f = new CameraXFragment();
        f.builder = builder;
        return f;
    }

    public CameraXBuilder getBuilder() {
        return builder;
    }

    public void setOnAnalyzerListener(onAnalyzeData listener) {
        this.listener = listener;
    }

    /** Camera feed: one frame for analysis; returns at once, the listener runs on the analysis thread. */
    public void analyze(ImageProxy frame) {
        analysis.execute(() -> {
            try {
                onAnalyzeData l = listener;
                if (l != null) l.analyze(frame);
            } finally {
                frame.close();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout preview = new FrameLayout(inflater.getContext());
        preview.setBackgroundColor(0xff000000);
        return preview;
    }
}
