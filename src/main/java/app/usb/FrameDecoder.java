/*
 * Parses a received frame into a Frame object. Byte 0 is the kind, and byte 1 gives the header
 * length in its low nibble and the first row mask above it. A chain of rows follows, each holding
 * up to four bytes selected by its mask, with the fourth byte's high nibble supplying the next
 * mask. Then come headerLength header bytes, and anything left is payload. The method returns 0 on
 * success or -1 when the input is too short, too long or inconsistent.
 */
package app.usb;

class FrameDecoder {
    //每个4位掩码中置位的个数
    static byte[] bitCounts = new byte[]{0, 1, 1, 2,
            1, 2, 2, 3,
            1, 2, 2, 3,
            2, 3, 3, 4};

    public static int decode(byte[] input, int length, Frame frame) {
        int lowCount;
        int row;
        byte mask, flag;
        int pos;
        // Rejects inputs shorter than the kind and flags bytes, or a length beyond the array.
        if (length < 2 || length > input.length) {
            return -1;
        }
        byte[] data = new byte[length];
        System.arraycopy(input, 0, data, 0, length);
        frame.raw = new byte[length];
        System.arraycopy(input, 0, frame.raw, 0, length);
        frame.length = length;

        frame.kind = data[0];
        frame.flags = data[1];
        flag = (byte) (frame.flags);

        frame.headerLength = flag & 0x0F;
        mask = (byte) (frame.flags >> 4);

        // pos points at the last byte consumed. Each present cell pre-increments it.
        pos = 1;//表示帧头开始的位置
        row = 0;
        while (pos < length) {//pos表示帧头开始的位置
            if (row >= frame.slots.length) {
                return -1;
            }
            lowCount = bitCounts[(mask & 0xF0) >> 4];
            // Rejects the frame if this row's selected bytes would reach or pass the end of the
            // data.
            if (pos + lowCount >= length || pos + bitCounts[mask & 0x0F] >= length) {
                return -1;
            }
            if ((mask & 0x01) != 0) {
                ++pos;
                frame.slots[row][0].value = data[pos];
                frame.slots[row][0].present = true;
            } else {
                frame.slots[row][0].present = false;
            }
            if ((mask & 0x02) != 0) {
                ++pos;
                frame.slots[row][1].value = data[pos];
                frame.slots[row][1].present = true;
            } else {
                frame.slots[row][1].present = false;
            }
            if ((mask & 0x04) != 0) {
                ++pos;
                frame.slots[row][2].value = data[pos];
                frame.slots[row][2].present = true;
            } else {
                frame.slots[row][2].present = false;
            }
            if ((mask & 0x08) != 0) {
                ++pos;
                frame.slots[row][3].value = data[pos];
                frame.slots[row][3].present = true;
                // The fourth byte's high nibble becomes the next row's mask, so the chain
                // continues only while bit 0x08 is set.
                mask = (byte) (frame.slots[row][3].value >> 4);
            } else {
                frame.slots[row][3].present = false;
                // A clear bit 0x08 ends the chain, leaving row as the index of the last row.
                // Example: flags 0x12 gives headerLength 2 and mask 1, so data[2] fills
                // slots[0][0] and the loop stops with pos = 2.
                break;
            }
            ++row;
        }

        if (frame.slots[0][3].present) {
            // The count comes from the low nibble of row 0's fourth byte, or is 0 without it.
            frame.count = frame.slots[0][3].value & 0x0F;
        } else {
            frame.count = 0;
        }

        lowCount = 1;
        // blockSize is taken from the first row after row 0 whose first cell is present, or
        // defaults to 32 when none is.
        while (lowCount <= row && lowCount < frame.slots.length) {
            if (frame.slots[lowCount][0].present) {
                frame.blockSize = frame.slots[lowCount][0].value & 0xFF;
                break;
            }
            ++lowCount;
        }
        if (lowCount > row || lowCount >= frame.slots.length) {
            frame.blockSize = 32;
        }

        // Steps past the last row byte to the header start. Continuing the example with length 7,
        // the header is data[3..4] and the payload is data[5..6].
        ++pos;
        if (frame.headerLength > frame.header.length || pos + frame.headerLength > length) {
            return -1;
        }
        System.arraycopy(data, pos, frame.header, 0, frame.headerLength);
        pos += frame.headerLength;//此时的pos就是剩余数据开始的位置
        if (pos < length) {
            frame.payload = new byte[length - pos];
            System.arraycopy(data, pos, frame.payload, 0, frame.payload.length);
        } else {
            frame.payload = null;
        }
        return 0;
    }


}
