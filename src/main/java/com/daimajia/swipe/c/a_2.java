package com.daimajia.swipe.c;

import android.widget.BaseAdapter;

public class a_2 extends b_2 {

    /**
     * Only forwards the adapter; a null or non-d.a_2 adapter throws in b_2.
     */
    public a_2(BaseAdapter adapter) {
        super(adapter);
    }
}
