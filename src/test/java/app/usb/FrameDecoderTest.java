/*
 * Checks FrameDecoder.decode on byte arrays: it returns 0 and fills a Frame for a complete read,
 * and -1 for a read that is too short or cut off.
 */
package app.usb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The card reader's USB frames: header, slots and payload split out of one read. */
@RunWith(RobolectricTestRunner.class)
public class FrameDecoderTest {

    @Test
    public void decodesHeaderSlotsAndPayload() {
        byte[] read = {0x05, 0x12, 0x7F, 0x0A, 0x0B, 0x01, 0x02, 0x03};
        Frame frame = new Frame();

        // The length is passed apart from the array, so decode reads only that many bytes, here
        // all eight.
        assertEquals(0, FrameDecoder.decode(read, read.length, frame));
        assertEquals(0x05, frame.kind);
        assertEquals(2, frame.headerLength);
        assertTrue(frame.slots[0][0].present);
        assertEquals(0x7F, frame.slots[0][0].value);
        assertFalse(frame.slots[0][3].present);
        assertEquals(32, frame.blockSize);
        assertEquals(0x0A, frame.header[0]);
        assertEquals(0x0B, frame.header[1]);
        // The three bytes after the two header bytes make up the payload.
        assertArrayEquals(new byte[]{1, 2, 3}, frame.payload);
    }

    @Test
    public void rejectsShortAndTruncatedFrames() {
        // A one-byte read holds no full frame and is rejected.
        assertEquals(-1, FrameDecoder.decode(new byte[]{0x05}, 1, new Frame()));
        // The header says 2 bytes but only one follows the mask byte.
        byte[] truncated = {0x05, 0x12, 0x7F, 0x0A};
        assertEquals(-1, FrameDecoder.decode(truncated, truncated.length, new Frame()));
    }
}
