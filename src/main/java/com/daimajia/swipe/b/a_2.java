package com.daimajia.swipe.b;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

public abstract class a_2<T> extends ArrayAdapter implements com.daimajia.swipe.interfaces.SwipeAdapterInterface {

    public a_2(Context context, int resource, List objects) {
        super(context, resource, objects);
        // Passes itself; this class implements d.a_2, so the b_2 checks succeed.
        new com.daimajia.swipe.c.a_2(this);
    }
}
