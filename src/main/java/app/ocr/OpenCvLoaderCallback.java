package app.ocr;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;

/**
 * Answers OpenCV's loader for the OCR screen: a successful load is only logged, any other status
 * goes to OpenCV's own handling, which tells the user and closes the screen.
 */
public class OpenCvLoaderCallback extends BaseLoaderCallback {

    private final Activity activity;

    public OpenCvLoaderCallback(Context context, Activity activity) {
        super(context);
        this.activity = activity;
    }

    @Override
    public void onManagerConnected(int status) {
        if (status == LoaderCallbackInterface.SUCCESS) {
            Log.i("OpenCV", "OpenCV loaded for " + activity.getLocalClassName());
        } else {
            super.onManagerConnected(status);
        }
    }
}
