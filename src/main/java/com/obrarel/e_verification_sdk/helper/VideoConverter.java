/*
 * Moves frame-to-MP4 encoding off the calling thread and hands the result back on the main thread.
 * The result comes either as the raw result text or as a success flag.
 */
package com.obrarel.e_verification_sdk.helper;

import android.os.Handler;
import android.os.Looper;

import com.obrarel.e_verification_sdk.faceliveness.VideoConverterListener;
import com.obrarel.e_verification_sdk.model.FrameData;
import com.obrarel.ekyc110.helper.FaceVideoExtraction;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes captured frames as an MP4 (FaceVideoExtraction) on a worker thread; the callback runs on
 * the main thread.
 */
public class VideoConverter {

    public void convertToVideo(List<FrameData> frames, String outPath, ConversionCallback callback) {
        // Encodes a snapshot of the list, so the caller can add or clear frames while encoding
        // runs. The FrameData objects are still shared.
        List<FrameData> copy = new ArrayList<>(frames);
        // Starts a new thread for each call. The callback is posted to the main looper.
        new Thread(() -> new FaceVideoExtraction().extractFrameToVideo(copy, outPath,
                result -> new Handler(Looper.getMainLooper()).post(() -> callback.onComplete(result)))).start();
    }

    public void framesToVideo(List<FrameData> frames, String outPath, VideoConverterListener listener) {
        // Any result other than exactly "success", including every error text, becomes false.
        convertToVideo(frames, outPath, result -> listener.onComplete("success".equals(result)));
    }
}
