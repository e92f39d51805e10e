/*
 * Connects to USB smart-card readers through a native library and reads an ID card and its photo
 * from the chosen one. start() gets the UsbManager, registers usbReceiver for permission and
 * detach events (and attach events if asked), and adds every attached device that the native side
 * accepts and that already has permission. Added readers are kept in a map keyed by a unique name,
 * and the status listener is told each time an entry is added or removed. connectReader() powers
 * on one named entry and makes it the current reader, which readMyIDCard() and readPhoto()
 * require. stop() powers off the current reader, unregisters the receiver and drops both
 * listeners.
 */
package com.calsanix.reader.myid;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

public class MyID {
	
	static {
        // Without the native reader library (a JVM host) the class still loads; with no USB
        // device attached no reader is added, and reads throw "Invalid reader".
        try {
            System.loadLibrary("MyID");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }
	
	/**
	 * Maps each unique reader name to its reader; addReader, removeReader and connectReader all
	 * lock on this map while they scan or change it.
	 */
	private static HashMap<String, SmartCardReader> readers;
	/**
	 * Reader picked by connectReader; while it is null, the reads throw and powerOff returns an
	 * error code.
	 */
	private SmartCardReader reader;
	
	private PermissionListener eventHandler;
	private ReaderStatusListener readerStatusHandler;
	
	/**
	 * Stops a repeated start() from registering the receiver twice and stops stop() from
	 * unregistering a receiver that was never registered, which Android rejects with an exception.
	 */
	private boolean receiverRegistered = false;
	
	private Context context;
	private UsbManager usbManager;
	
	private SmartCardReader.ReaderCallback callback = new SmartCardReader.ReaderCallback()
			{
			};

	/**
	 * Attach adds a permitted reader or asks the permission listener to get permission; detach
	 * removes the reader; a permission result adds the device once it is permitted. Every branch
	 * does nothing until start() has set usbManager.
	 */
	private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
		@Override
		@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
		public void onReceive(Context context, Intent intent) {
			UsbDevice device = null;
			
			String action = intent.getAction();
			if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				
				if(usbManager == null)
					return;
				
				// Unsupported USB devices are ignored here, so they never reach the map or trigger
				// a permission request.
				if(!nativeIsValidReader(device))
					return;
				
				if (usbManager.hasPermission(device)) {
					addReader(device);
				} else {
					if(eventHandler!=null)
						eventHandler.onPermissionRequired(device);
				}
			} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				
				if(usbManager == null)
					return;
				
				if(!nativeIsValidReader(device))
					return;
				
				removeReader(device);
			} else if(ACTION_USB_PERMISSION.equals(action)) {
				if(usbManager == null)
					return;
				
				device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				// The permission broadcast alone does not prove access was granted, so
				// hasPermission is checked before adding.
				if(device!=null && usbManager.hasPermission(device)) 
					addReader(device);
			}
		}
	};	
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";		
	
	public MyID()
	{
		// every new instance starts with an empty reader list
		readers = new HashMap<String, SmartCardReader>();
		receiverRegistered = false;
	} 
	
	private native SmartCardReader nativeToSmartCardReader(UsbDevice device);
	
	private native boolean nativeIsValidReader(UsbDevice device);
	
	private native Object nativeReadMyIDCard() throws ReaderException;
	
	private native byte[] nativeReadMyKADPhoto() throws ReaderException;
	
	public Object readMyIDCard() throws ReaderException
	{
		if(reader == null)
			throw new ReaderException(-1610612730, "Invalid reader");
			
		return nativeReadMyIDCard();
	}
	
	/**
	 * Decodes the native photo bytes with BitmapFactory; null bytes give a null result, and so do
	 * bytes that BitmapFactory cannot decode.
	 */
	public Bitmap readPhoto() throws ReaderException
	{
		Bitmap photo = null;
		
		if(reader == null)
			throw new ReaderException(-1610612730, "Invalid reader");
			
		byte[] photoByte = nativeReadMyKADPhoto();
		
		if (photoByte == null)
			return null;
		
		photo = BitmapFactory.decodeByteArray(photoByte, 0, photoByte.length);
		
		return photo;
	}
	
	@SuppressLint("NewApi")
	public void start(Context rxContext, boolean rxWatchUSBAttached) throws ReaderException {
		if(rxContext == null)
			throw new ReaderException(-1610612735, "Invalid context. (null)");
		
		context = rxContext;
		
		usbManager = ((UsbManager)context.getSystemService(Context.USB_SERVICE));
		if (usbManager == null)
			throw new ReaderException(-1610612730, 
					"Invalid usb handle");
		
		// On later calls the receiver and its filter stay as first registered, so a different
		// rxWatchUSBAttached has no effect; only the enumeration below runs again, and addReader
		// skips devices already in the map.
		if(!receiverRegistered) {
			PendingIntent permissionIntent = 
				PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
			
			IntentFilter filter = new IntentFilter();
		    filter.addAction(ACTION_USB_PERMISSION);
		    filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		    if(rxWatchUSBAttached)
		    	filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		    context.registerReceiver(usbReceiver, filter);
		    receiverRegistered = true;
		}
		
		// enumerate readers
		for (UsbDevice device : usbManager.getDeviceList().values()) {
			// Unlike the attach path, a device without permission is skipped silently, and the
			// permission listener is not called.
			if(!nativeIsValidReader(device) || !usbManager.hasPermission(device))
				continue;
			
			addReader(device);
		}
	}

	/**
	 * Returns 0 after powering off the current reader, or a negative code if none is connected;
	 * the reader stays selected either way.
	 */
	public int powerOff() {
		if(reader == null)
			return -1610612725;
		
		reader.powerOff();
		return 0;			
	}

	@SuppressLint("NewApi")
	private void removeReader(UsbDevice device) {
		boolean removeDone = false;
		String strToBeRemoved = "";
		
		if (device == null)
			return;
		
		synchronized(readers){
		  for (Map.Entry<String, SmartCardReader> entry : readers.entrySet()) {
			  SmartCardReader r = (SmartCardReader)entry.getValue();
			  
			  if(r == null || r.getDevice() == null || !r.getDevice().equals(device)) 
				  continue;      		    	  

			  strToBeRemoved = entry.getKey();
			  if(reader != null && reader == r)
				  reader = null;

			  r.close();
			  readers.remove(strToBeRemoved);
			  
			  removeDone = true;            
			  break;
		  }
		}
		
		// The listener gets status 8193 outside the lock, and only if an entry was actually
		// removed.
		if(removeDone && readerStatusHandler!=null)
			readerStatusHandler.onStatusChanged(strToBeRemoved, 
					(short) 8193);
	}
	
	/**
	 * The reader map and the current reader are left in place; only power, the receiver and the
	 * listeners are released.
	 */
	public void stop() {
		if(context==null)
			return;
		
		powerOff();
		
		if(receiverRegistered) {
			context.unregisterReceiver(usbReceiver);
			receiverRegistered = false;
		}
		
		eventHandler = null;
		readerStatusHandler = null;
	}
	
	public void setOnMyIDEventListener(PermissionListener handler) {
		eventHandler = handler;
	}

	public void setOnReaderStatusListener(ReaderStatusListener handler) {
		readerStatusHandler = handler;
	}
	/**
	 * The name must match a key exactly, e.g. "R 1". A powered previous reader is powered off and
	 * cleared first, but an unpowered one stays current if the lookup or power-on below fails.
	 */
	public boolean connectReader(String szReaderName) throws ReaderException {
		SmartCardReader reader_tmp = null;
		
		if(readers == null || readers.size() == 0)
			throw new ReaderException(-1610612731, 
					"No valid reader detected");
		
		// power off previous reader
		if(reader!=null && reader.isPowered()) {
			reader.powerOff();
			reader = null;
		}
		
		synchronized(readers){
		  for (Map.Entry<String, SmartCardReader> entry : readers.entrySet())  
	      {
			// searching for a reader that matches the name
			if(entry.getKey().compareTo(szReaderName) == 0) {
				reader_tmp = entry.getValue();
	        	break;
			}
		  }
		}
		
		// A matching reader that is already powered is power-cycled, so it starts from a fresh
		// powerOn.
		if(reader_tmp != null && reader_tmp.isPowered()) {
			reader_tmp.powerOff();
		}
		
		if(reader_tmp == null)
			throw new ReaderException(-1610612731, 
					"Reader name invalid.(null)");
		
		// Power on card
		int ret = reader_tmp.powerOn();
		// A non-zero powerOn result leaves no new current reader, and the code is put into the
		// exception message.
		if(ret != 0)
			throw new ReaderException(-1610612731, 
					"Unable to power on card (" + ret + ")");
		
		reader = reader_tmp;
		
		return true;
	}

	// register a newly found reader under a unique name
	private void addReader(UsbDevice device) {
		boolean isExist = false;
		
		if(device == null)
			return;
		
		// check if it's already on the list so that we won't connect to it again
		if(readers != null) {
			synchronized(readers){
			  for (Map.Entry<String, SmartCardReader> entry : readers.entrySet())  
		      {
		          if(entry.getValue() != null && device.equals(entry.getValue().getDevice())) 
		          {
		              // exist, skip connect
		        	  isExist = true;
		        	  break;
		          }
		      }
			}
		}

		if (isExist)
			return;
		
		SmartCardReader smartCardReader = nativeToSmartCardReader(device);
		if(smartCardReader == null)
			return;
		
		if(!smartCardReader.connect())
			return;
		
		String readerBaseName = smartCardReader.getReaderName();
		if(readerBaseName == null) {
			smartCardReader.close();
			return;
		}
		// Append a number so that each reader name is unique
		String readerName = "", appendedName = "";
		
		synchronized(readers){
		  // Trace for base name "R" when "R 0" is taken: "R 0" is taken, so the counter goes to 1;
		  // "R 1" is free, so the reader is stored as "R 1".
		  int deviceNumber = 0;
		  do {
			  // appended name
			  appendedName =  " " + deviceNumber;
		      readerName = readerBaseName.concat(appendedName);
		      
		      isExist = false;
		      for (Map.Entry<String, SmartCardReader> entry : readers.entrySet())  
		      {
		          if(readerName.equals((String) entry.getKey())) 
		          {
		              // name taken, try the next number
		              isExist = true;
		              break;
		          }
		      }
		              
		      deviceNumber++;
		  } while (isExist);
	    
		  if (isExist) {
			smartCardReader.close();
			return;
		  }
		  		  
		  smartCardReader.setCallback(callback);

		  readers.put(readerName, smartCardReader);
		}
	    
	    // Status 8194 goes to the listener outside the lock, after the reader has been stored.
	    if(readerStatusHandler!=null)
	    	readerStatusHandler.onStatusChanged(readerName, (short) 8194);
	}
}
