/*
 * Holds the result of one FrameDecoder.decode call. The kind and flags bytes, a table of optional
 * per-row bytes, a fixed 15-byte header area, the trailing payload and a copy of the raw input all
 * live in this object, which is reused across decodes.
 */
package app.usb;

//解析后的帧数据
class Frame {

    /**
     * One optional byte of a row. present says whether value was filled by the latest decode.
     */
    class Cell {
        public boolean present;
        public byte value;
    }

    public byte kind;
    //低4位为帧头长度，高4位为第一组导引掩码
    public byte flags;
    //帧头长度
    public int headerLength;

    public int count;
    public int blockSize;
    /**
     * Seven rows of four cells, so at most seven chained rows can be decoded.
     */
    public Cell[][] slots = new Cell[7][];
    //帧头之后的剩余数据，没有时为null
    public byte[] payload;
    //帧头
    public byte[] header;

    //原始数据
    public byte[] raw;
    public int length;

    public Frame() {
        for (int i = 0; i < slots.length; i++) {
            slots[i] = new Cell[4];
            for (int j = 0; j < slots[i].length; j++) {
                slots[i][j] = new Cell();
            }
        }

        // A fixed 15 bytes, which caps headerLength; decode rejects longer headers.
        header = new byte[15];
    }
}
