/*
 * Builds command packets and sends them through a Transport, then reads the reply. Each command
 * method first calls writeCommand, which stages a 10-byte header plus the payload in the static
 * buffer and records its size in bufferLength. It then calls exchange, or send and receive, which
 * transmit exactly that staged buffer. Replies are checked for a minimum length and for status
 * bits in byte 7, and failures are reported as 0xFF01 or 612.
 */
package app.usb;

import app.card.common.transport.Transport;
import app.util.ByteUtils;

//封装命令帧并通过传输接口收发
public class Channel {

    /**
     * Packet sequence number. It is incremented before each packet and wraps from 255 to 0, so it
     * always fits the one-byte field at offset 6.
     */
    int counter = 0;
    /**
     * Static, so it is shared by every Channel instance. It holds the packet most recently staged
     * by writeCommand.
     */
    static byte[] buffer = new byte[4096];

    /**
     * Size of the staged packet in buffer: 10 header bytes plus the payload length.
     */
    int bufferLength = 0;

    Frame frame;
    Transport transport;

    //读卡接口
    public Channel(Transport transport) {
        frame = new Frame();
        this.transport = transport;
    }

    /**
     * Header layout: byte 0 is kind, bytes 1-4 are length little-endian, byte 5 is zero, byte 6 is
     * counter, byte 7 is slot, and bytes 8-9 are level little-endian.
     */
    public synchronized void writeCommand(byte kind, byte[] data, int length,
                                          int level, int slot) {
        ++counter;
        if (counter == 256) {
            counter = 0;
        }

        buffer[0] = kind;
        ByteUtils.writeIntLe(length, buffer, 1);//占4字节
        buffer[5] = 0x00;//占1字节
        buffer[6] = (byte) counter;//占1字节  //封包流水号
        buffer[7] = (byte) (slot & 0xFF);//占1字节
        buffer[8] = (byte) (level & 0xFF);//占1字节
        buffer[9] = (byte) ((level >> 8) & 0xFF);//占1字节

        // With no payload, only the 10 header bytes are staged. The length field still carries the
        // caller's length value.
        if ((0 == length) || (null == data)) {
            bufferLength = 10;
            return;
        }

        System.arraycopy(data, 0, buffer, 10, length);
        bufferLength = 10 + length;
    }

    /**
     * 发送0x6B命令并取出返回数据
     */
    public int readInfo(byte[] output, int[] length) {
        // Sends command 0x6B with a 3-byte payload, then returns the reply body without its
        // 10-byte header and last 2 bytes.
        int tmp;
        byte[] data = new byte[128];
        data[0] = (byte) 'Z';
        data[1] = (byte) 0xA5;
        data[2] = (byte) 0x20;

        int[] nLen = new int[1];
        int error;

        writeCommand((byte) 0x6B, data, 3, 0, 0);
        error = exchange(buffer, bufferLength, data, nLen);

        // Only a transport failure zeroes output[0] and length[0]. The other failures leave both
        // untouched.
        if (0 != error) {
            output[0] = 0;
            length[0] = 0;
            return 0xFF01;
        }
        if (nLen[0] < 14) {
            return 0xFF01;
        }
        // Example: a 20-byte reply gives tmp = 8, so data[10..17] are copied.
        tmp = nLen[0] - 12;
        if (10 + tmp > data.length || tmp > output.length) {
            return 0xFF01;
        }
        System.arraycopy(data, 10, output, 0, tmp);
        length[0] = tmp;
        return 0;
    }

    public int readFrame(byte[] output, int[] length) {
        byte[] data = new byte[128];

        writeCommand((byte) 0x62, null, 0, 0, 0);
        // length receives the raw reply size here and is reduced to the body size further down.
        int error = exchange(buffer, bufferLength, data, length);

        if (0 != error) {
            return error;
        }
        if (length[0] < 8) {
            return 0xFF01;
        }
        // Bit 0x40 of reply byte 7 marks the reply as a failure.
        if ((data[7] & 0x40) != 0x00) {
            return 0xFF01;
        }

        if (length[0] > data.length || length[0] - 10 > output.length) {
            return 0xFF01;
        }
        // Drops the 10-byte header from the reported length. Bytes are copied only when a body
        // remains.
        length[0] -= 10;
        if (length[0] > 0) {
            System.arraycopy(data, 10, output, 0, length[0]);
        }
        return 0;
    }

    public int checkDevice() {
        int error;
        byte[] data = new byte[128];
        int[] length = new int[1];

        // The do/while(false) block lets each check break straight to the single return.
        do {
            writeCommand((byte) 0x63, null, 0, 0, 0);
            error = exchange(buffer, bufferLength, data, length);
            if (0 != error) {
                // Any transport error is reported as 612, whatever code the transport gave.
                error = 612;
                break;
            }

            if (length[0] < 8) {
                error = 0xFF01;
                break;
            }

            if ((data[7] & 0x40) != 0x00) {
                error = 0xFF01;
                break;
            }
        } while (false);
        return error;
    }

    /**
     * 读取逻辑设备状态
     */
    public int readMode() {
        int error;
        byte[] data = new byte[128];
        int[] length = new int[1];

        do {
            writeCommand((byte) 0x65, null, 0, 0, 0);
            error = exchange(buffer, bufferLength, data, length);
            // Only error 612 stops early. Any other transport result goes on to the length and
            // status checks.
            if (612 == error) {
                break;
            }

            if (length[0] < 8) {
                error = 0xFF01;
                break;
            }

            error = 2;

            // Bit 0x02 of reply byte 7 selects the result: 3 when set, 1 when clear.
            switch (data[7] & 0x02) {
                case 0x00:
                    error = 1;
                    break;
                case 0x01:
                    error = 1;
                    break;
                case 0x02:
                    error = 3;
                    break;
                default:
                    break;
            }
        } while (false);
        return error;
    }


    public void release() {
        transport.close();
    }

    /**
     * Parses into this Channel's single Frame, overwriting the previous decode.
     */
    public int decodeFrame(byte[] input, int length) {
        return FrameDecoder.decode(input, length, frame);
    }

    /**
     * Stages a 0x6F data packet. BulkExchange uses it for each segment and for follow-up requests.
     */
    public void writeRequest(byte[] expect, int length, int level, int slot) {
        writeCommand((byte) 0x6F, expect, length, level, slot);
    }


    /**
     * 收发帧
     */
    public synchronized int exchange(byte[] expect, int length, byte[] input,
                                     int[] output) {
        int error;

        do {
            error = transport.write(buffer, bufferLength);
            if (error != 0) {
                break;
            }
            error = transport.read(input, output);
        } while (false);
        return error;
    }

    /**
     * send and receive split exchange into halves so that BulkExchange can interleave several
     * writes and reads.
     */
    public int send() {
        return transport.write(buffer, bufferLength);
    }

    public int receive(byte[] output, int[] length) {
        return transport.read(output, length);
    }
}
