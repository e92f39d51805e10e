// Stand-in for AHBottomNavigation's AHBottomNavigationItem (not on Maven Central): one tab of the
// bottom bar, its title and icon.
package com.aurelhubert.ahbottomnavigation;

import android.graphics.drawable.Drawable;

public class AHBottomNavigationItem {

    final String title;
    final Drawable drawable;
    final int color;

    public AHBottomNavigationItem(String title, Drawable drawable, int color) {
        this.title = title;
        this.drawable = drawable;
        this.color = color;
    }
}
