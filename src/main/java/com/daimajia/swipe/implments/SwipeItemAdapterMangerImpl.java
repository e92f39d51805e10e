package com.daimajia.swipe.implments;

import android.widget.BaseAdapter;

public class SwipeItemAdapterMangerImpl extends SwipeItemMangerImpl {

    /**
     * Only forwards the adapter; a null or non-SwipeAdapterInterface adapter throws in SwipeItemMangerImpl.
     */
    public SwipeItemAdapterMangerImpl(BaseAdapter adapter) {
        super(adapter);
    }
}
