package com.ixririx.ioicommunity.utils.keys;

import c.g.b.a.a.j.b_2.b_3;
import c.g.b.a.c.b_2;
import c.g.b.a.c.j;

public class KeysetInfo extends b_3 {
    @j
    private String encodedKey;

    @j
    private String salt;

    @j
    private String[] keyParts;

    @j
    private String keyName;

    @j
    private long keyId;

    @j
    private boolean locked;

    @j
    private boolean enabled;


    /**
     * Part i is decoded from keyParts[i], so order and count are kept. A null keyParts throws
     * NullPointerException.
     */
    public byte[][] getKeyParts() {
        byte[][] parts = new byte[this.keyParts.length][];
        for (int i = 0; i < this.keyParts.length; i++) {
            parts[i] = b_2.a(this.keyParts[i]);
        }
        return parts;
    }

    /**
     * Each byte getter decodes its stored string on every call rather than keeping the result.
     */
    public byte[] getSalt() {
        return b_2.a(this.salt);
    }

    public String getKeyName() {
        return this.keyName;
    }

    public byte[] getEncodedKey() {
        return b_2.a(this.encodedKey);
    }

    public long getKeyId() {
        return this.keyId;
    }

    public boolean isLocked() {
        return this.locked;
    }

    public boolean isEnabled() {
        return this.enabled;
    }
}
