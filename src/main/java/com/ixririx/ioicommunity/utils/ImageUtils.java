package com.ixririx.ioicommunity.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import java.io.IOException;

/**
 * Turns a photo upright by the orientation its camera wrote into the file's EXIF data.
 */
public class ImageUtils {

    /**
     * Returns the bitmap decoded from path rotated by the file's EXIF orientation. A file without
     * an orientation, or one that cannot be read, gives the bitmap back unchanged; so does null.
     */
    public static Bitmap fixOrientation(String path, Bitmap bitmap) {
        if (bitmap == null || path == null) {
            return bitmap;
        }
        int degrees;
        try {
            ExifInterface exif = new ExifInterface(path);
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degrees = 270;
                    break;
                default:
                    return bitmap;
            }
        } catch (IOException e) {
            Log.e("ImageUtils", "exif", e);
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    // Other names the screens call it by.

    public static Bitmap adjustBitmap(String path, Bitmap bitmap) { return fixOrientation(path, bitmap); }
    public static Bitmap applyExifOrientation(String path, Bitmap bitmap) { return fixOrientation(path, bitmap); }
    public static Bitmap correctOrientation(String path, Bitmap bitmap) { return fixOrientation(path, bitmap); }
    public static Bitmap getAdjustedBitmap(String path, Bitmap bitmap) { return fixOrientation(path, bitmap); }
    public static Bitmap getOrientedBitmap(String path, Bitmap bitmap) { return fixOrientation(path, bitmap); }
    public static Bitmap prepareBitmap(String path, Bitmap bitmap) { return fixOrientation(path, bitmap); }
    public static Bitmap rotateBitmap(String path, Bitmap bitmap) { return fixOrientation(path, bitmap); }
    public static Bitmap rotateByExif(String path, Bitmap bitmap) { return fixOrientation(path, bitmap); }
    public static Bitmap rotateIfRequired(String path, Bitmap bitmap) { return fixOrientation(path, bitmap); }
    public static Bitmap rotateImageIfRequired(String path, Bitmap bitmap) { return fixOrientation(path, bitmap); }
}
