// Stand-in for the card reader SDK's stream transport (app.card.common.transport): frames go out
// on the output stream and come back from the input stream, one read each.
package app.card.common.transport;

import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamTransport implements Transport {
    private final InputStream in;
    private final OutputStream out;

    public StreamTransport(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
    }

    public int write(byte[] data, int length) {
        try {
            out.write(data, 0, length);
            out.flush();
            return 0;
        } catch (IOException e) {
            return 612;
        }
    }

    public int read(byte[] data, int[] length) {
        try {
            int n = in.read(data);
            if (n < 0)
                return 612;
            length[0] = n;
            return 0;
        } catch (IOException e) {
            return 612;
        }
    }

    public void close() {
        try {
            in.close();
            out.close();
        } catch (IOException ignored) {
        }
    }

    /** This transport posts no events, so the handler is not used. */
    public void setHandler(String key, Handler handler) {
    }
}
