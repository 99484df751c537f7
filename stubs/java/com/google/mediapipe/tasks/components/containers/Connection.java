// Stand-in for MediaPipe tasks-vision (Connection), not the real library.
package com.google.mediapipe.tasks.components.containers;

public class Connection {
    private final int start, end;

    private Connection(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public static Connection create(int start, int end) {
        return new Connection(start, end);
    }

    public int start() {
        return start;
    }

    public int end() {
        return end;
    }
}
