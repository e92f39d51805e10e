/*
 * A BaseBle subclass that only passes its Context to the superclass and adds no behavior.
 */
package app.device;

import android.content.Context;

import ble.base.BaseBle;

public class BleSession extends BaseBle {
    public BleSession(Context context) {
        super(context);
    }

}
