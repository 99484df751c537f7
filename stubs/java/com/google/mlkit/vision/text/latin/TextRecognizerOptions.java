// Stand-in for ML Kit's latin TextRecognizerOptions (com.google.mlkit:text-recognition), not the real library.
package com.google.mlkit.vision.text.latin;

public class TextRecognizerOptions {
    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();

    private TextRecognizerOptions() {
    }
}
