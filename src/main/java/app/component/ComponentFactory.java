package app.component;

import android.content.Context;

import app.device.BleManager;

/**
 * Hands out the app's shared components by type id. Type 40 is the BLE manager that the scan,
 * check-in and walk-in screens open doors and locks with; every screen gets the same one.
 */
public class ComponentFactory {
    public static final int BLE_MANAGER = 40;

    private static BleManager bleManager;

    /** Returns the component of the given type, or null for a type this factory does not make. */
    public static Object create(Context context, int type) {
        if (type != BLE_MANAGER)
            return null;
        if (bleManager == null)
            bleManager = new BleManager(context.getApplicationContext());
        return bleManager;
    }

    /** The shared BLE manager, or null before a screen has made it. */
    public static BleManager getBleManager() {
        return bleManager;
    }

    private static final Account account = new Account();

    /** The door controllers' communication account; nothing sets its password, so it is empty. */
    public static Account getAccount() {
        return account;
    }

    public static class Account {
        private String password = "";

        public String getPassword() {
            return password;
        }
    }
}
