/*
 * Receives a reader's map name and a status code when MyID adds or removes it.
 */
package com.calsanix.reader.myid;

public interface ReaderStatusListener {
    void onStatusChanged(String readerName, short status);
}
