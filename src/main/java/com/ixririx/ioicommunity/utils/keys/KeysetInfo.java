/*
 * Holds a keyset record read from JSON by the Google API client, which fills each @Key field from
 * the JSON member of the same name. The byte getters decode the Base64 text again on every call,
 * so each caller gets a new array.
 */
package com.ixririx.ioicommunity.utils.keys;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Base64;
import com.google.api.client.util.Key;

public class KeysetInfo extends GenericJson {
    @Key
    private String encodedKey;

    @Key
    private String salt;

    @Key
    private String[] keyParts;

    @Key
    private String keyName;

    @Key
    private long keyId;

    @Key
    private boolean locked;

    @Key
    private boolean enabled;


    /**
     * Requires keyParts to be present. Each Base64 string becomes its own byte array, in the same
     * order.
     */
    public byte[][] getKeyParts() {
        byte[][] parts = new byte[this.keyParts.length][];
        for (int i = 0; i < this.keyParts.length; i++) {
            parts[i] = Base64.decodeBase64(this.keyParts[i]);
        }
        return parts;
    }

    public byte[] getSalt() {
        return Base64.decodeBase64(this.salt);
    }

    public String getKeyName() {
        return this.keyName;
    }

    public byte[] getEncodedKey() {
        return Base64.decodeBase64(this.encodedKey);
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
