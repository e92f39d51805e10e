// Stand-in for Play Services Vision's Detector (com.google.android.gms.vision, not served): takes
// camera frames from CameraSource, finds items in them and hands each frame's items to the
// processor.
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {

    public interface Processor<T> {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T> {

        private final SparseArray<T> items;

        Detections(SparseArray<T> items) {
            this.items = items;
        }

        public SparseArray<T> getDetectedItems() {
            return items;
        }
    }

    private Processor<T> processor;

    /** Finds the items in one NV21 camera frame. */
    protected abstract SparseArray<T> detect(byte[] nv21, int width, int height);

    public boolean isOperational() {
        return true;
    }

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    void receiveFrame(byte[] nv21, int width, int height) {
        Processor<T> target = processor;
        if (target != null)
            target.receiveDetections(new Detections<>(detect(nv21, width, height)));
    }

    public void release() {
        Processor<T> target = processor;
        processor = null;
        if (target != null)
            target.release();
    }
}
