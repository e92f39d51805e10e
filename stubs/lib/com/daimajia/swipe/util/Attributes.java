// Stand-in for AndroidSwipeLayout's Attributes (not on Maven Central): the open mode that
// SwipeItemMangerImpl starts in.
package com.daimajia.swipe.util;

public class Attributes {

    public enum Mode {
        Single
    }
}
