package com.ixririx.ioicommunity.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a picked file's Uri into a path that the upload code can open as a File.
 */
public class FileUtils {

    /**
     * The path of a picked file: a "file" Uri gives its own path, a content Uri the path that the
     * media store keeps for it. When no path is known, the content is copied as copyFileToDirectory
     * does. Returns null when nothing can be read.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (column >= 0) {
                    path = cursor.getString(column);
                }
            }
        } catch (Exception e) {
            Log.e("FileUtils", "query", e);
        }
        return path != null ? path : copyFileToDirectory(context, uri, null);
    }

    /**
     * Copies the content of uri into the app's own folder of the given type (for example
     * Environment.DIRECTORY_DOWNLOADS), under the file's display name, and returns the copy's path;
     * null when the content cannot be read.
     */
    public static String copyFileToDirectory(Context context, Uri uri, String directoryType) {
        if (uri == null) {
            return null;
        }
        File directory = context.getExternalFilesDir(directoryType);
        if (directory == null) {
            directory = context.getFilesDir();
        }
        File copy = new File(directory, getDisplayName(context, uri));
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
        } catch (Exception e) {
            Log.e("FileUtils", "copy", e);
            return null;
        }
        return copy.getAbsolutePath();
    }

    private static String getDisplayName(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                return new File(cursor.getString(0)).getName();
            }
        } catch (Exception e) {
            Log.e("FileUtils", "name", e);
        }
        String name = uri.getLastPathSegment();
        return name != null ? new File(name).getName() : "attachment";
    }

    // Other names the screens call these by.

    public static String getFilePath(Context context, Uri uri) { return getPath(context, uri); }
    public static String getPathFromUri(Context context, Uri uri) { return getPath(context, uri); }

    public static String getFilePath(Context context, Uri uri, String directoryType) { return copyFileToDirectory(context, uri, directoryType); }
    public static String getPathFromUri(Context context, Uri uri, String directoryType) { return copyFileToDirectory(context, uri, directoryType); }
    public static String getFilePathInDirectory(Context context, Uri uri, String directoryType) { return copyFileToDirectory(context, uri, directoryType); }
    public static String getFilePathScoped(Context context, Uri uri, String directoryType) { return copyFileToDirectory(context, uri, directoryType); }
    public static String getPathInDirectory(Context context, Uri uri, String directoryType) { return copyFileToDirectory(context, uri, directoryType); }
    public static String copyToDirectory(Context context, Uri uri, String directoryType) { return copyFileToDirectory(context, uri, directoryType); }
    public static String resolveFilePath(Context context, Uri uri, String directoryType) { return copyFileToDirectory(context, uri, directoryType); }
}
