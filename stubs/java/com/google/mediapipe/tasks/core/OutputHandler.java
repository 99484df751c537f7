// Stand-in for MediaPipe tasks-vision (OutputHandler.ResultListener), not the real library.
package com.google.mediapipe.tasks.core;

public class OutputHandler {
    public interface ResultListener<OutputT, InputT> {
        void run(OutputT result, InputT input);
    }
}
