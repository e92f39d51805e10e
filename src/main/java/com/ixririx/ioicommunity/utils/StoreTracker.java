package com.ixririx.ioicommunity.utils;

/**
 * One yes/no account setting, such as "blelift_availability" or "smartlock_accessibility", as
 * AccountSettingManager caches it in CommonUtilities.adLayoutMap.
 */
public class StoreTracker {

    private final boolean value;

    public StoreTracker(String name, boolean value) {
        this.value = value;
    }

    public StoreTracker(boolean value, String name) {
        this(name, value);
    }

    public boolean isEnabled() {
        return value;
    }

    public boolean isAvailable() {
        return value;
    }

    public boolean isAccessible() {
        return value;
    }
}
