// Stand-in for the image cropper library's CropImageView, which no package registry serves:
// an ImageView that keeps a crop rectangle in the bitmap's coordinates. It starts as the whole
// image; a drag on the view sets it from the touch-down to the touch-up point.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class CropImageView extends ImageView {

    private Bitmap bitmap;
    private final Rect crop = new Rect();
    private float downX, downY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        bitmap = bm;
        if (bm != null) {
            crop.set(0, 0, bm.getWidth(), bm.getHeight());
        }
    }

    /** The crop rectangle's corners clockwise from top left, x then y, in bitmap pixels. */
    public float[] getCropPoints() {
        return new float[]{crop.left, crop.top, crop.right, crop.top,
                crop.right, crop.bottom, crop.left, crop.bottom};
    }

    public Bitmap getCroppedImage() {
        if (bitmap == null || crop.isEmpty()) {
            return bitmap;
        }
        return Bitmap.createBitmap(bitmap, crop.left, crop.top, crop.width(), crop.height());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            float[] p = {downX, downY, event.getX(), event.getY()};
            Matrix inverse = new Matrix();
            getImageMatrix().invert(inverse);
            inverse.mapPoints(p);
            Rect r = new Rect(Math.round(Math.min(p[0], p[2])), Math.round(Math.min(p[1], p[3])),
                    Math.round(Math.max(p[0], p[2])), Math.round(Math.max(p[1], p[3])));
            if (r.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight()) && !r.isEmpty()) {
                crop.set(r);
            }
        }
        return true;
    }
}
