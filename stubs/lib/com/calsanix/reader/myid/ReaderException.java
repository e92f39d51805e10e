/*
 * Stand-in for the MyID card reader SDK's exception (the SDK is not served): a failed reader
 * call, its message followed by the reader's error code.
 */
package com.calsanix.reader.myid;

public class ReaderException extends Exception {

    public ReaderException(int code, String message) {
        super(message + " (" + code + ")");
    }
}
