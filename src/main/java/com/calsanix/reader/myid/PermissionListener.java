package com.calsanix.reader.myid;

import android.hardware.usb.UsbDevice;

/**
 * Called only for a valid reader that is attached without USB permission.
 */
public interface PermissionListener {
	/**
	 * Notification broadcast to listeners when new USB permission is required
	 * 
	 * @param device		UsbDevice object to grant permission
	 */
	void onPermissionRequired(UsbDevice device);
}
