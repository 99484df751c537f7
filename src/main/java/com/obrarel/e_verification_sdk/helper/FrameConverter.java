package com.obrarel.e_verification_sdk.helper;

import android.graphics.Bitmap;
import android.media.Image;

import com.obrarel.ekyc110.helper.Assets;
import com.obrarel.ekyc110.helper.FileHelper;
import com.otaliastudios.cameraview.frame.Frame;

import java.io.File;

/**
 * Turns camera frames into bitmaps, screens out unusable frames and clears the session's
 * temporary files; the conversions are the eKYC SDK's FileHelper ones.
 */
public class FrameConverter {

    private final FileHelper fileHelper = new FileHelper();

    /** NV21 frame of the cameraview to a bitmap, not rotated. */
    public Bitmap frameToBitmap(Frame frame) {
        return fileHelper.convertFrameDataToBitmap(frame);
    }

    /** YUV_420_888 image to a bitmap, not rotated. */
    public Bitmap imageToBitmap(Image image) {
        return fileHelper.convertImageToBitMap(image);
    }

    /** True for a missing or too dark frame. */
    public boolean isInvalidFrame(Bitmap bitmap) {
        return fileHelper.isBitmapTooDark(bitmap);
    }

    /** Deletes the files left in the session's cache folder. */
    public void clear(File directory) {
        if (directory == null || !directory.isDirectory()) {
            return;
        }
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile()) {
                file.delete();
            }
        }
    }

    public static int exifToDegrees(int exifOrientation) {
        switch (exifOrientation) {
            case 6:
                return 90;
            case 3:
                return 180;
            case 8:
                return 270;
            default:
                return 0;
        }
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        if (bitmap == null || degrees == 0) {
            return bitmap;
        }
        return Assets.rotateImage(bitmap, degrees);
    }
}
