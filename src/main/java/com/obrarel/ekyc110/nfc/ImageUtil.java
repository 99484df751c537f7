package com.obrarel.ekyc110.nfc;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Base64;

import org.jmrtd.lds.ImageInfo;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Turns the image of a data group (face, finger, displayed portrait or signature) into an {@link Image}.
 */
public class ImageUtil {

    public static Image getImage(Context context, ImageInfo imageInfo) throws IOException {
        Image image = new Image();
        int imageLength = imageInfo.getImageLength();
        byte[] buffer = new byte[imageLength];
        try (InputStream inputStream = imageInfo.getImageInputStream()) {
            new DataInputStream(inputStream).readFully(buffer, 0, imageLength);
        }

        String mimeType = imageInfo.getMimeType();
        if ("image/jpeg".equalsIgnoreCase(mimeType) || "image/png".equalsIgnoreCase(mimeType)) {
            image.setBitmapImage(BitmapFactory.decodeByteArray(buffer, 0, imageLength));
        }
        // JPEG 2000 and WSQ images have no decoder here: only their bytes are kept

        image.setBase64Image(Base64.encodeToString(buffer, Base64.DEFAULT));
        return image;
    }
}
