/*
 * Appends bytes one at a time into a list of 512-byte arrays and adds a fresh chunk whenever
 * length reaches the total capacity. append is synchronized, so concurrent writers cannot
 * interleave length and chunkIndex updates.
 */
package app.device;

import java.util.ArrayList;
import java.util.List;

/**
 * Growable byte buffer stored in 512-byte chunks
 */
public class ChunkedBuffer {

    private List<byte[ ]> chunks = new ArrayList<byte[ ]>( );
    private int length;

    private int chunkIndex;

    public ChunkedBuffer( ) {
        /**
         * Initial size 512 byte array(chunk)
         */
        chunks.add( new byte[ 512 ] );
        chunkIndex = 0;
    }

    public synchronized void append( byte[ ] data ) {
        for (int i = 0; i < data.length; i++) {
            int chunkElementIndex = length % 512;
            // For example, at length 512 the single chunk is full, so a second chunk is added and
            // chunkIndex moves to 1 before byte 512 is written at offset 0.
            if (length >= chunks.size( ) * 512) {
                byte[ ] chunk = new byte[ 512 ];
                chunks.add( chunk );
                chunkIndex++;
            }
            byte[ ] chunk = chunks.get( chunkIndex );
            chunk[ chunkElementIndex ] = data[ i ];
            length++;
        }
    }

}
