/*
 * Zooms by switching the view to the MATRIX scale type on the first zoom-in, starting from the
 * matrix that the original scale type produced, then applying each scale and pan step to that
 * matrix. zoom tracks the total factor relative to the fitted image. applyZoom restores the
 * original scale type once zoom falls back to 1. Every touch event is consumed.
 */
package com.ixririx.ioicommunity.helper;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that zooms with two fingers (between 1x and 4x the fitted size) and pans the zoomed
 * image with one; zooming back to 1x shows the image as fitted again.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_ZOOM = 4f;

    private final Matrix zoomMatrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private float zoom = 1f;
    private float lastX, lastY;
    private ScaleType fittedScaleType;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Each step is clamped so zoom stays within 1 to 4. For example, at zoom 3 a
                // gesture factor of 1.5 is cut to 4/3, giving 4. At zoom 1.2 a factor of 0.5 is
                // raised to 1/1.2, giving 1.
                float factor = Math.max(1f / zoom, Math.min(detector.getScaleFactor(), MAX_ZOOM / zoom));
                if (zoom == 1f && factor > 1f) {
                    // Start from the image as its own scale type fitted it.
                    fittedScaleType = getScaleType();
                    zoomMatrix.set(getImageMatrix());
                    setScaleType(ScaleType.MATRIX);
                }
                zoom *= factor;
                // Scaling around the focus point keeps the spot between the fingers fixed on
                // screen.
                zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyZoom();
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Panning only happens with one finger outside a pinch, so lifting one finger of a
                // pinch does not make the image jump.
                if (zoom > 1f && !scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    zoomMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    applyZoom();
                }
                // Updated on every move, even when not panning, so the next delta is measured from
                // the latest position.
                lastX = event.getX();
                lastY = event.getY();
                break;
        }
        return true;
    }

    private void applyZoom() {
        // zoomMatrix is not cleared here; the next zoom-in seeds it again from getImageMatrix.
        if (zoom <= 1f) {
            zoom = 1f;
            if (fittedScaleType != null) {
                setScaleType(fittedScaleType);
            }
        } else {
            setImageMatrix(zoomMatrix);
        }
    }
}
