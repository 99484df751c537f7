package detection;

import android.graphics.Bitmap;
import android.graphics.RectF;

import java.util.List;

/**
 * An object detector over one camera frame (the hologram marks of a MyKad).
 */
public interface Detector {

    List<Recognition> detect(Bitmap bitmap);

    /**
     * One object found in a frame: its label, a confidence from 0 to 1 and where it is.
     */
    class Recognition {
        private final String id;
        private final String label;
        private final Float confidence;
        private final RectF location;

        public Recognition(String id, String label, Float confidence, RectF location) {
            this.id = id;
            this.label = label;
            this.confidence = confidence;
            this.location = location;
        }

        public String getId() {
            return id;
        }

        public String getLabel() {
            return label;
        }

        public Float getConfidence() {
            return confidence;
        }

        public RectF getLocation() {
            return location;
        }
    }
}
