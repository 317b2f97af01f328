package com.britelio.cramat_lib.library;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes an image file with downsampling at construction. resize() then scales it to fit within
 * maxWidth by maxHeight and keeps the aspect ratio.
 */
public class ResizeImage {

    private int maxWidth;
    private int maxHeight;
    private int sampleSize;
    private String bitmapFile;
    private Bitmap bitmap;

    public static String lastResizeFigures;

    public ResizeImage(String bitmapFile, int maxWidth, int maxHeight, int sampleSize) {
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.sampleSize = sampleSize;
        this.bitmapFile = bitmapFile;
        shrinkBitmap();
    }

    public void shrinkBitmap(){
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this returns null and only fills outWidth and outHeight.
        bitmap = BitmapFactory.decodeFile(bitmapFile, options);

        // sampleSize acts as a target side length. For a 3000x2000 file with sampleSize 1024, the
        // ratios are 3 and 2, so the larger one, 3, becomes inSampleSize.
        int heightRatio = (int) Math.ceil(options.outHeight / (float) sampleSize);
        int widthRatio = (int) Math.ceil(options.outWidth / (float) sampleSize);

        /* If either of the ratios is greater than 1, one of the sides of the image is greater
         * than the requested size. */
        if (heightRatio > 1 || widthRatio > 1) {
            if (heightRatio > widthRatio) {
                // Height ratio is larger, scale according to it.
                options.inSampleSize = heightRatio;
            } else {
                // Width ratio is larger, scale according to it.
                options.inSampleSize = widthRatio;
            }
        }

        // Decode it for real.
        options.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeFile(bitmapFile, options);
    }

    public Bitmap resize() {
        try {

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // Example: 4000x3000 into 1000x1000 gives xRatio 0.25 and yRatio 0.333. Since
            // 3000*0.25=750 is below 1000, the result is 1000x750. An image already inside the
            // bounds is never upscaled.
            float xRatio = maxWidth / (float) width;

            float yRatio = maxHeight / (float) height;

            int scaledWidth;
            int scaledHeight;

            /* Use the smaller ratio to ensure the image fits within the max bounds. */
            if (width <= maxWidth && height <= maxHeight) {
                scaledWidth = width;
                scaledHeight = height;
            } else if ((height * xRatio) < maxHeight) {
                scaledHeight = (int) Math.ceil(height * xRatio);
                scaledWidth = maxWidth;
            } else {
                scaledWidth = (int) Math.ceil(width * yRatio);
                scaledHeight = maxHeight;
            }

            // lastResizeFigures is static, so it holds the figures from the latest resize across all
            // instances.
            lastResizeFigures=" w="+width+" h="+height+" w1="+scaledWidth+" h1="+scaledHeight+"\n xratio="+xRatio+" yRatio="+yRatio;
            return Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached when scaling throws, for example when decoding left bitmap null.
        return null;
    }
}
