// Stand-in for Firebase ML Vision's on-device text recogniser (firebase-ml-vision), not the real library.
// It reads dark printed text on a lighter ground with a plain template rule (stubs.text.TemplateTextReader):
// one block per run of characters on a text row, with its box in the picture's pixels.
package com.google.firebase.ml.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import java.io.Closeable;

import stubs.text.TemplateTextReader;

public class FirebaseVisionTextRecognizer implements Closeable {
    public FirebaseVisionTextRecognizer() {
    }

    public Task<FirebaseVisionText> processImage(FirebaseVisionImage image) {
        return Tasks.forResult(new FirebaseVisionText(TemplateTextReader.read(image.getBitmap())));
    }

    @Override
    public void close() {
    }
}
