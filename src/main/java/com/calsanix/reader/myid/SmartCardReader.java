/*
 * Base class for a reader that MyID drives through connect, naming, power on/off and close; the
 * device and powered fields back getDevice and isPowered.
 */
package com.calsanix.reader.myid;

import android.hardware.usb.UsbDevice;

abstract class SmartCardReader {
	
    protected boolean	 		powered;
    protected UsbDevice device;
    
	interface ReaderCallback {
	}
	
    UsbDevice getDevice() { return device; }
    abstract String getReaderName();
    abstract boolean connect();
    abstract int powerOn();
    abstract int powerOff();
    boolean isPowered() { return powered; }
    abstract void close();
    void setCallback(ReaderCallback callback) { }
}
