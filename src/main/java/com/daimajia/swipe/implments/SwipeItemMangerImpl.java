/*
 * Abstract base whose constructor only checks its adapter argument and keeps no fields. A null
 * adapter, or one that does not implement SwipeAdapterInterface, is rejected with an
 * IllegalArgumentException before any subclass code runs.
 */
package com.daimajia.swipe.implments;

import android.widget.BaseAdapter;

import java.util.HashSet;

public abstract class SwipeItemMangerImpl implements com.daimajia.swipe.interfaces.SwipeAdapterInterface {

    public SwipeItemMangerImpl(BaseAdapter adapter) {
        com.daimajia.swipe.util.Attributes.Mode mode = com.daimajia.swipe.util.Attributes.Mode.Single;
        new HashSet<>();
        new HashSet<>();
        // The null check comes first so that a null adapter gets its own message; instanceof would
        // also reject null, but with the interface message.
        if (adapter == null)
            throw new IllegalArgumentException("Adapter can not be null");
        // Any adapter that does not implement SwipeAdapterInterface fails here with IllegalArgumentException.
        if (!(adapter instanceof com.daimajia.swipe.interfaces.SwipeAdapterInterface))
            throw new IllegalArgumentException("adapter should implement the SwipeAdapterInterface");
    }
}
