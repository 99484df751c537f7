/*
 * Base for screens that capture a card with CameraView. setupCamera needs cameraView assigned
 * first. It selects the back camera with flash and audio off, asks for the largest picture size,
 * installs the frame processors that subclasses supply, and routes each captured picture to
 * onImageTaken. takeImage starts a capture behind a progress dialog. The camera opens in onResume,
 * closes in onPause and is destroyed in onDestroy. Helpers turn preview frames into bitmaps and
 * crop a bitmap to the screen's aspect ratio.
 */
package com.obrarel.ekyc110.root;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.Image;
import android.media.MediaRecorder;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.common.FirebaseVisionImageMetadata;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.controls.Audio;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.frame.Frame;
import com.obrarel.ekyc110.StringResources;

import java.io.ByteArrayOutputStream;
import java.io.File;

public abstract class BaseCameraActivity extends BaseActivity {
    protected CameraView cameraView;

    private File videoFile;

    private MediaRecorder mediaRecorder;
    protected ImageView ivIdScanOverlay;

    /**
     * Any value other than 0, 90, 180 or 270 falls back to no rotation.
     */
    protected int getFirebaseRotation(int rotation) {
        switch (rotation) {
            case 0: return FirebaseVisionImageMetadata.ROTATION_0;
            case 90: return FirebaseVisionImageMetadata.ROTATION_90;
            case 180: return FirebaseVisionImageMetadata.ROTATION_180;
            case 270: return FirebaseVisionImageMetadata.ROTATION_270;
            default: return FirebaseVisionImageMetadata.ROTATION_0;
        }
    }

    /**
     * Byte-array frames are described as NV21 with their size and rotation, Image frames go
     * through fromMediaImage, and any other data class yields null.
     */
    protected Bitmap convertFrameToBitmap(Frame frame) {
        FirebaseVisionImage visionImage = null;
        if (frame.getDataClass() == byte[].class) {
            visionImage = FirebaseVisionImage.fromByteArray((byte[]) frame.getData(),
                    new FirebaseVisionImageMetadata.Builder().setWidth(frame.getSize().getWidth()).setHeight(frame.getSize().getHeight()).setFormat(FirebaseVisionImageMetadata.IMAGE_FORMAT_NV21)
                            .setRotation(getFirebaseRotation(frame.getRotationToUser())).build());
        } else if (frame.getDataClass() == Image.class) {
            visionImage = FirebaseVisionImage.fromMediaImage((Image) frame.getData(), getFirebaseRotation(frame.getRotationToUser()));
        } else {
            return null; // Unsupported frame type
        }

        return visionImage.getBitmap();
    }

    protected Bitmap convertFrameToBitmapYuv(Frame frame) {
        // Expects NV21 bytes: the frame is compressed to a JPEG at quality 100, decoded back to a
        // bitmap, then rotated by the matrix when copied.
        byte[] data = (byte[]) frame.getData();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        new YuvImage(data, ImageFormat.NV21, frame.getSize().getWidth(), frame.getSize().getHeight(), null)
                .compressToJpeg(new Rect(0, 0, frame.getSize().getWidth(), frame.getSize().getHeight()), 100, outputStream);
        byte[] jpegBytes = outputStream.toByteArray();

        // Only a 90 degree rotation is applied, any other value is treated as 0
        int angle = frame.getRotationToUser() != 90 ? 0 : 90;
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.length);
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);
        return Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after the base class has dismissed any progress dialog.
        cameraView.destroy();
    }





    /**
     * Called from the camera listener with each captured picture; this version only closes the
     * dialog that takeImage opened, so an override that skips super must close it itself.
     */
    public void onImageTaken(PictureResult result) {
        DismissProgressDialog();
    }

    @Override
    protected void onPause() {
        super.onPause();
        cameraView.close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        cameraView.open();
    }

    public void setupCamera(){
        cameraView.setLifecycleOwner(this);

        //When initialised do:
        cameraView.setFacing(Facing.BACK);
        cameraView.setFlash(com.otaliastudios.cameraview.controls.Flash.OFF);
        cameraView.setAudio(Audio.OFF);

        com.otaliastudios.cameraview.size.SizeSelectors.and(
                com.otaliastudios.cameraview.size.SizeSelectors.minWidth(5000),
                com.otaliastudios.cameraview.size.SizeSelectors.minWidth(3000));
        com.otaliastudios.cameraview.size.SizeSelectors.aspectRatio(com.otaliastudios.cameraview.size.AspectRatio.of(1, 1), 0);
        final com.otaliastudios.cameraview.size.SizeSelector defaultSizeSelector = com.otaliastudios.cameraview.size.SizeSelectors.biggest();

        // Pictures use the largest size the camera offers.
        cameraView.setPictureSize(defaultSizeSelector);

        // Registered in this order, quality processor first; both hooks return null in this class.
        cameraView.addFrameProcessor(createQualityFrameProcessor());
        cameraView.addFrameProcessor(createFrameProcessor());

        // * Add a listener for when a picture has been taken by the camera. We will process this in the BaseCameraActivity
        cameraView.addCameraListener(new com.otaliastudios.cameraview.CameraListener() {
            @Override
            public void onPictureTaken(@NonNull PictureResult result) {
                onImageTaken(result);
            }
        });
        cameraView.setFrameProcessingFormat(ImageFormat.YUV_420_888);
    }

    /**
     * Center-crops the bitmap to the screen's aspect ratio; screen sides are swapped for a
     * landscape bitmap so both ratios share one orientation.
     */
    protected Bitmap cropBitmapToScreenSize(Bitmap bitmap, WindowManager windowManager) {
        // Get screen dimensions in pixels
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        if (bitmapWidth > bitmapHeight){
            screenWidth = metrics.heightPixels;
            screenHeight = metrics.widthPixels;
        }

        // Calculate the aspect ratio of the screen and bitmap
        float screenAspectRatio = (float) screenWidth / screenHeight;
        float bitmapAspectRatio = (float) bitmapWidth / bitmapHeight;

        // Determine the cropping dimensions
        int cropWidth, cropHeight;
        // Example: a 1080x2400 screen (ratio 0.45) and a 3000x4000 bitmap (0.75): the bitmap is
        // wider, so the crop is 1800x4000 with xOffset 600 and yOffset 0.
        if (bitmapAspectRatio > screenAspectRatio) {
            // Cropping the width while keeping the full height of the bitmap
            cropWidth = (int) (bitmapHeight * screenAspectRatio);
            cropHeight = bitmapHeight;
        } else {
            // Cropping the height while keeping the full width of the bitmap
            cropWidth = bitmapWidth;
            cropHeight = (int) (bitmapWidth / screenAspectRatio);
        }

        // Calculate the crop position to center the cropped area on the bitmap
        int xOffset = (bitmap.getWidth() - cropWidth) / 2;
        int yOffset = (bitmap.getHeight() - cropHeight) / 2;

        // Create a matrix to handle any rotation (if needed)
        Matrix matrix = new Matrix();
        // A zero angle leaves the matrix as identity, so only the crop takes effect.
        int angle = 0;
        matrix.postRotate(angle);

        // Apply the crop and rotation
        return Bitmap.createBitmap(bitmap, xOffset, yOffset, cropWidth, cropHeight, matrix, true);
    }

    /**
     * The picture arrives later through the listener set in setupCamera, which calls onImageTaken.
     */
    public void takeImage(){
        ShowProgressDialog ("", getString(StringResources.takingPictureMessage));

        cameraView.takePicture();
    }

    /**
     * Hook for a subclass to supply a frame processor that checks quality; the base returns null.
     */
    @Nullable
    protected com.otaliastudios.cameraview.frame.FrameProcessor createQualityFrameProcessor() {
        return null;
    }

    /**
     * Hook for a subclass to supply its main frame processor; the base returns null.
     */
    @Nullable
    protected com.otaliastudios.cameraview.frame.FrameProcessor createFrameProcessor() {
        return null;
    }
}
