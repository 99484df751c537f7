package my.bririlia.digitalid;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.frame.Frame;
import com.otaliastudios.cameraview.frame.FrameProcessor;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import my.bririlia.signetclient.R;

/**
 * Reads a QR code from the camera's preview frames and returns its text (RESULT_OK, extra "result").
 * Back without a code gives RESULT_CANCELED.
 */
public class QRScanActivity extends BaseActivity {
    public static final String RESULT = "result";
    private static final String TAG = "QRScanActivity";
    private final QRCodeReader reader = new QRCodeReader();
    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    private volatile boolean done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_scan);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        CameraView camera = findViewById(R.id.qrCamera);
        camera.setLifecycleOwner(this);
        camera.addFrameProcessor(new FrameProcessor() {
            @Override
            public void process(@NonNull Frame frame) {
                // NV21 preview frames: the first width*height bytes are the luminance plane
                if (frame.getDataClass() == byte[].class) {
                    processFrame(frame.<byte[]>getData(), frame.getSize().getWidth(), frame.getSize().getHeight());
                }
            }
        });
    }

    /**
     * Decodes a QR code from a frame's luminance plane (one byte a pixel, row by row).
     * @return true when a code was found; the activity then finishes with its text
     */
    public boolean processFrame(byte[] luminance, int width, int height) {
        if (done) {
            return false;
        }
        final String text;
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(luminance, width, height, 0, 0,
                    width, height, false);
            Result result;
            synchronized (reader) {
                result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
                reader.reset();
            }
            text = result.getText();
        } catch (ReaderException | IllegalArgumentException e) {
            return false;
        }
        done = true;
        Log.i(TAG, "QR found");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent data = new Intent();
                data.putExtra(RESULT, text);
                setResult(RESULT_OK, data);
                finish();
            }
        });
        return true;
    }
}
