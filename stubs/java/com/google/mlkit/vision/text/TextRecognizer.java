// Stand-in for ML Kit's TextRecognizer (com.google.mlkit:text-recognition), not the real library.
// Its callers in this tree only create it; it recognises nothing here.
package com.google.mlkit.vision.text;

import java.io.Closeable;

public class TextRecognizer implements Closeable {
    TextRecognizer() {
    }

    @Override
    public void close() {
    }
}
