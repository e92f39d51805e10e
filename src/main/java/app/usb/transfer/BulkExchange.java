/*
 * Sends a request through a Channel as 0x6F packets and gathers the reply packets into output.
 * Requests over 261 bytes are split into segments marked by level: 1 for the first, 3 for middle
 * ones, 2 for the last and 0 for a single packet. A reply is read after each non-final segment.
 * Reply packets are then read until byte 9 no longer asks for more, with an empty level-0x10
 * request sent each time to fetch the next packet.
 */
package app.usb.transfer;

import app.usb.Channel;

public class BulkExchange implements Exchange {
    Channel channel;

    public BulkExchange(Channel channel) {
        super();
        this.channel = channel;
    }

    @Override
    public int exchange(byte[] expect, int length, byte[] output, int[] outputLength) {
        int maxSegmentSize = 4096;

        int timeout;
        int error;
        int level = 0;
        int size;
        int offset = 0;
        byte[] buffer = new byte[4096];
        byte[] tmpBuffer = new byte[4096];
        int[] readLength = new int[1];
        int total = 0;

        //剩余待发送长度
        total = (length <= maxSegmentSize) ? length : maxSegmentSize;
        size = length;
        //超过261字节时分段发送
        if (size > 261) {
            size = 261;
            level = 1;
        }

        do {
            System.arraycopy(expect, offset, buffer, 0, size);
            channel.writeRequest(buffer, size, level, 0);
            timeout = channel.send();
            if (timeout != 0) {
                return timeout;
            }

            offset += size;
            total -= size;
            // Example with length 600: 261 bytes at level 1, then 261 at level 3, then 78 at level
            // 2, after which the loop ends.
            if (2 == level || level == 0) {
                break;
            }

            // The reply to an intermediate segment is read and discarded before the next segment
            // goes out.
            timeout = channel.receive(tmpBuffer, readLength);
            if (timeout != 0) {
                return timeout;
            }
            if (total > 261) {
                level = 3;
                size = 261;
            } else {
                size = total;
                level = 2;
            }
        } while (true);

        total = 0;
        while (true) {
            timeout = channel.receive(tmpBuffer, readLength);
            if (0 != timeout) {
                // A failed read with byte 8 of the buffer set to 0xFE, when the code is not 612,
                // becomes 0xF005. Reader.transceive then checks the device mode.
                if (612 != timeout
                        && (tmpBuffer[8] & 0xFF) == 0xFE) {
                    error = 0xF005;
                } else {
                    error = timeout;
                }
                break;
            }

            if (readLength[0] < 10) {
                error = 0xF001;
                break;
            }

            // Stops before a packet body would overflow output. Each body is appended after the
            // 10-byte header.
            if (readLength[0] > tmpBuffer.length
                    || total + (readLength[0] - 10) > output.length) {
                error = 0xF001;
                break;
            }

            if ((readLength[0] - 10) > 0) {
                System.arraycopy(tmpBuffer, 10, output, total,
                        (readLength[0] - 10));
                total += (readLength[0] - 10);
            }
            // Byte 9 values 0x01, 0x03 and 0x10 mean more reply packets follow. Any other value
            // completes the reply, with outputLength set to the bytes gathered.
            if (tmpBuffer[9] == 0x01
                    || tmpBuffer[9] == 0x03
                    || tmpBuffer[9] == 0x10) {
            } else {
                error = 0;
                outputLength[0] = total;//总的返回数据的数量。
                break;
            }
            channel.writeRequest(null, 0, 0x10, 0);
            timeout = channel.send();
            if (timeout != 0) {
                error = timeout;
                break;
            }
        }
        return error;
    }
}
