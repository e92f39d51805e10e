// Stand-in for the card reader SDK's transport layer (app.card.common.transport), which can't be
// had here: the link a reader's command frames go over. 0 is success; 612 is a link error.
package app.card.common.transport;

public interface Transport {
    int write(byte[] data, int length);

    int read(byte[] data, int[] length);

    void close();
}
