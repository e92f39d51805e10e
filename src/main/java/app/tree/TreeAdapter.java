/*
 * Abstract base for expandable-list tree adapters, holding one state set with Android's expanded
 * state and an empty one.
 */
package app.tree;

import android.widget.BaseExpandableListAdapter;

public abstract class TreeAdapter extends BaseExpandableListAdapter {
    private static final int[] EMPTY_STATE_SET;
    private static final int[] EXPANDED_STATE_SET;

    static {
        EXPANDED_STATE_SET = new int[]{android.R.attr.state_expanded};
        EMPTY_STATE_SET = new int[]{};
    }
}
