/*
 * Shows a camera source's preview on this surface view. The constructor records the source and
 * registers for surface events; the source then starts when the surface is created and stops when
 * it is destroyed.
 */
package app.camera;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.gms.vision.CameraSource;

import java.io.IOException;

/**
 * Shows a CameraSource's preview: the source starts once the surface exists and stops when it
 * goes. release() stops the source of the preview shown last.
 */
public class CameraHelper extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Shared by all instances, and each new view replaces it, so release() reaches only the source
     * of the view made last.
     */
    private static CameraSource activeSource;
    private final CameraSource cameraSource;

    public CameraHelper(Context context, CameraSource cameraSource) {
        super(context);
        this.cameraSource = cameraSource;
        activeSource = cameraSource;
        getHolder().addCallback(this);
    }

    public static void release() {
        if (activeSource != null) {
            activeSource.stop();
            activeSource = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            cameraSource.start(holder);
        } catch (IOException | RuntimeException e) {
            // An IOException or RuntimeException from start is only logged, and the surface stays
            // blank.
            Log.d("CameraHelper", "Could not start camera source: " + e.getMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        cameraSource.stop();
    }
}
