/*
 * Base for ID capture camera screens; subclasses call setupView once their layout is set, since it
 * looks its views up by id.
 */
package com.obrarel.ekyc110.ocr;

import android.widget.Button;
import android.widget.TextView;

import com.obrarel.ekyc110.IdResources;
import com.obrarel.ekyc110.helper.Assets;
import com.obrarel.ekyc110.root.BaseCameraActivity;

public abstract class OcrCaptureImage extends BaseCameraActivity {
    protected Button btnCapture;
    protected TextView tvCaption;
    protected boolean isManualCapture;

    /*
     * Finds the capture screen's caption, capture button and scan overlay; the button takes a picture.
     */
    void setupView() {
        tvCaption = findViewById(IdResources.tv_caption);
        btnCapture = findViewById(IdResources.btn_capture);
        ivIdScanOverlay = findViewById(IdResources.iv_id_scan_overlay);
        btnCapture.setOnClickListener(v -> takeImage());
        // Copied only here, so isManualCapture must be set before setupView; later changes to it
        // are not copied to Assets.
        Assets.IsManualCapture = isManualCapture;
    }
}
