package com.ixririx.ioicommunity.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Re-encodes a ".jpeg" attachment as a ".jpg" copy in the app's cache folder before it is uploaded,
 * and removes that copy afterwards.
 */
public class ImageUtils2 {

    /** True for the "jpeg" extension (any case), the one format that is converted before upload. */
    public static boolean isConvertibleFormat(String format) {
        return "jpeg".equalsIgnoreCase(format);
    }

    /**
     * Decodes the image at path and writes it as a JPEG named like the original with a ".jpg"
     * extension into the cache folder of context. Throws FileNotFoundException when the image
     * cannot be read or the copy cannot be written.
     */
    public static File convertToJpeg(Context context, String path) throws FileNotFoundException {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            throw new FileNotFoundException("Cannot decode image: " + path);
        }
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        File converted = new File(context.getCacheDir(), (dot > 0 ? name.substring(0, dot) : name) + ".jpg");
        FileOutputStream out = new FileOutputStream(converted);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } finally {
            try {
                out.close();
            } catch (IOException e) {
                Log.e("ImageUtils2", "close", e);
            }
        }
        return converted;
    }

    /** Deletes a converted copy; null is ignored. */
    public static void deleteFile(File file) {
        if (file != null && file.exists() && !file.delete()) {
            Log.e("ImageUtils2", "Cannot delete " + file);
        }
    }

    // Other names the screens call these by.

    public static boolean isConvertibleImage(String format) { return isConvertibleFormat(format); }
    public static boolean isImageFormat(String format) { return isConvertibleFormat(format); }
    public static boolean isJPEGFormat(String format) { return isConvertibleFormat(format); }
    public static boolean isJpeg(String format) { return isConvertibleFormat(format); }
    public static boolean needsJpegConversion(String format) { return isConvertibleFormat(format); }

    public static File convertImage(Context context, String path) throws FileNotFoundException { return convertToJpeg(context, path); }
    public static File convertImageFile(Context context, String path) throws FileNotFoundException { return convertToJpeg(context, path); }
    public static File convertToJpegFile(Context context, String path) throws FileNotFoundException { return convertToJpeg(context, path); }
    public static File convertToJpg(Context context, String path) throws FileNotFoundException { return convertToJpeg(context, path); }

    public static void deleteConvertedFile(File file) { deleteFile(file); }
    public static void deleteConvertedImage(File file) { deleteFile(file); }
    public static void deleteImage(File file) { deleteFile(file); }
}
