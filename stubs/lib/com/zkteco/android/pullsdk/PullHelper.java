// Stand-in for the ZKTeco pull SDK's device commands (com.zkteco.android.pullsdk): a command on
// the handle of the current connection succeeds (0); any other handle fails with -1.
package com.zkteco.android.pullsdk;

public class PullHelper {
    public static int controlDevice(long handle, long operation, long door, long reason, long delay,
                                    long reserved, String options) {
        PullController.lastError = PullController.isOpen(handle) ? 0 : -1;
        return PullController.lastError;
    }

    public static int getLastError() {
        return PullController.lastError;
    }
}
