// Stand-in for ZBar's Config (net.sourceforge.zbar), whose native library does not load here:
// the setting names that ImageScanner.setConfig takes.
package net.sourceforge.zbar;

public class Config {
    public static final int X_DENSITY = 0x100;
    public static final int Y_DENSITY = 0x101;
}
