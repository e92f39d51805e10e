// Stand-in for ZBar's Image (net.sourceforge.zbar): a grey ("Y800") frame of width x height
// bytes for ImageScanner to decode.
package net.sourceforge.zbar;

public class Image {
    final int width, height;
    final String format;
    byte[] data;

    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
        this.format = format;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
