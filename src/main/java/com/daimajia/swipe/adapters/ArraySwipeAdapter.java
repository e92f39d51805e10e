package com.daimajia.swipe.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

public abstract class ArraySwipeAdapter<T> extends ArrayAdapter implements com.daimajia.swipe.interfaces.SwipeAdapterInterface {

    public ArraySwipeAdapter(Context context, int resource, List objects) {
        super(context, resource, objects);
        // Passes itself; this class implements SwipeAdapterInterface, so the SwipeItemMangerImpl checks succeed.
        new com.daimajia.swipe.implments.SwipeItemAdapterMangerImpl(this);
    }
}
