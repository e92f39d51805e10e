// Stand-in for TextDrawable's ColorGenerator (com.amulyakhare.textdrawable.util, not on Maven
// Central): the app only takes its default palette.
package com.amulyakhare.textdrawable.util;

public class ColorGenerator {

    public static final ColorGenerator DEFAULT = new ColorGenerator();

    private ColorGenerator() {
    }
}
