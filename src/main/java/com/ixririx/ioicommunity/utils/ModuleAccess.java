package com.ixririx.ioicommunity.utils;

/**
 * Whether a module (VISITOR, BLE_LIFT, ...) is switched on, as AccountSettingManager caches it in
 * CommonUtilities.adViewMap: "enable" is the neighbourhood's own switch and "systemEnable" the
 * system's. A single check (visible, accessible, available) needs both.
 */
public class ModuleAccess {

    private final boolean enable;
    private final boolean systemEnable;

    public ModuleAccess(String module, boolean enable, boolean systemEnable) {
        this.enable = enable;
        this.systemEnable = systemEnable;
    }

    public boolean isEnabled() {
        return enable;
    }

    public boolean isActive() {
        return systemEnable;
    }

    public boolean isAllowed() {
        return systemEnable;
    }

    public boolean isVisible() {
        return enable && systemEnable;
    }

    public boolean isAccessible() {
        return isVisible();
    }

    public boolean isAvailable() {
        return isVisible();
    }
}
