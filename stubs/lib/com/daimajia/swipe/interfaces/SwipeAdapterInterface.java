// Stand-in for AndroidSwipeLayout's SwipeAdapterInterface (not on Maven Central): the mark that
// the first commit's swipe adapters carry and that SwipeItemMangerImpl checks for.
package com.daimajia.swipe.interfaces;

public interface SwipeAdapterInterface {
}
