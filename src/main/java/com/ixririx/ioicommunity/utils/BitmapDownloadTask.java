/*
 * Downloads an image from the first URL argument on a background thread, decodes it into a Bitmap
 * and shows it in the ImageView given to the constructor. Failures, including OutOfMemoryError,
 * are logged and leave the view unchanged.
 */
package com.ixririx.ioicommunity.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

public class BitmapDownloadTask extends AsyncTask<String, Void, Bitmap> {

    ImageView imageView = null;
    Bitmap bitmap = null;

    public BitmapDownloadTask(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(String... url) {
        String urlDisplay = url[0];
        try {

            InputStream in = new URL(urlDisplay).openStream();
            // decodeStream returns null for data it cannot decode, which onPostExecute treats as
            // no image.
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception | OutOfMemoryError exception) {
            Log.e("Error", "Error:" + exception.getMessage());
            exception.printStackTrace();
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // The field and result are the same object, because doInBackground returns the field.
        if (bitmap != null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            result.compress(Bitmap.CompressFormat.JPEG, 50, bos);

            imageView.setImageBitmap(result);
        }
    }
}
