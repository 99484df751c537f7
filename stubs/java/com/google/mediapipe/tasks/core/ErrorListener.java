// Stand-in for MediaPipe tasks-vision (ErrorListener), not the real library.
package com.google.mediapipe.tasks.core;

public interface ErrorListener {
    void onError(RuntimeException e);
}
