/*
 * Front end for a reader device reached either over USB or through an input/output stream pair.
 * The constructor used sets streamMode and wraps the matching transport in a Channel, which every
 * command goes through. connect must succeed before transceive, because it creates the Exchange
 * that transceive uses. USB-only queries return -1 or null in stream mode.
 */
package app.usb;

import android.annotation.SuppressLint;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import app.card.common.transport.StreamTransport;
import app.card.common.transport.UsbTransport;
import app.usb.transfer.BulkExchange;
import app.usb.transfer.Exchange;

import java.io.InputStream;
import java.io.OutputStream;

//所有接口类
public class Reader {

    //数据流判别，后续用作判别
    private boolean streamMode;

    //USB接口
    private UsbTransport usb;

    //数据流接口
    private StreamTransport streamTransport;

    private Channel channel;

    /**
     * Copy of the frame body read by the last successful connect.
     */
    byte[] data;

    //数据交换器
    private Exchange exchange;

    private String versionStream = "2.0.3";
    private String versionUsb = "2.0.3";

    //USB设备接口方法
    @SuppressLint("NewApi")
    public Reader(UsbManager usbManager,
                  UsbDevice usbDevice,
                  Handler usbHandler) {
        // usbHandler is not used by this constructor; setHandler registers a handler.
        usb = new UsbTransport(usbManager, usbDevice);
        channel = new Channel(usb);
        streamMode = false;
    }

    public String getVersion() {
        if (streamMode) {
            return versionStream;
        }

        return versionUsb;
    }

    public int ping() {
        return channel.checkDevice();
    }

    /**
     * 读取帧，解析后建立数据交换器
     */
    public int connect() {
        // Reads a frame, keeps a copy, decodes it into the Channel's Frame and only then builds
        // the BulkExchange.
        int error;
        byte[] buffer = new byte[128];
        int[] length = new int[1];

        do {
            error = channel.readFrame(buffer, length);
            if (error != 0) {
                break;
            }

            // An empty frame body counts as failure, so exchange stays unset.
            if (length[0] == 0) {
                error = 0xFF01;
                break;
            }

            data = new byte[length[0]];
            System.arraycopy(buffer, 0, data, 0, length[0]);

            channel.decodeFrame(buffer, length[0]);
            exchange = new BulkExchange(channel);
        } while (false);
        return error;
    }

    public void disconnect() {
        channel.release();
    }

    public int readLevel() {
        if (streamMode) {
            return -1;
        }
        return usb.readLevel();
    }

    public String readSerial() {
        if (streamMode) {
            return null;
        }
        return usb.readSerial();
    }

    public String readModel() {
        if (streamMode) {
            return null;
        }
        return usb.readModel();
    }

    /**
     * 读取设备状态
     */
    public int getMode() {
        return channel.readMode();
    }

    public int readCapacity() {
        if (streamMode) {
            return -1;
        }
        return usb.readCapacity();
    }

    public int readData(byte[] output, int[] length) {
        return channel.readInfo(output, length);
    }

    /**
     * 收发数据
     */
    public int transceive(int timeout, byte[] expect, int[] length, byte[] input) {
        int error;

        // timeout is passed as the exchange's second argument, which BulkExchange uses as the
        // number of bytes of expect to send.
        error = exchange.exchange(expect, timeout,
                input, length);
        // Only 0xF005 triggers a mode check. A mode of 3 is returned as 3, any other mode as
        // 0xF001, and all other codes pass through unchanged.
        if (0xF005 != error) {
            return error;
        }
        if (3 != getMode()) {
            return 0xF001;
        }
        return 3;
    }

    //数据流接口方法
    public Reader(InputStream is, OutputStream os) {
        streamTransport = new StreamTransport(is, os);
        channel = new Channel(streamTransport);
        streamMode = true;
    }

    /**
     * Registers the handler with whichever transport is active, under a fixed key, and always
     * returns 0.
     */
    public int setHandler(Handler h) {
        if (streamMode) {
            streamTransport.setHandler("Hander", h);
            return 0;
        }
        usb.setHandler("Hander", h);
        return 0;
    }
}
