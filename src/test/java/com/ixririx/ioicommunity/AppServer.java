package com.ixririx.ioicommunity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixririx.ioicommunity.utils.CommonUtilities;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * The one place where tests point the app at the web service stand-in: it starts the stand-in
 * on a free port of 127.0.0.1 and sets the app's server addresses to it. Also waits for the
 * app's background work, whose results come back through the main looper.
 */
public final class AppServer {

    private AppServer() {
    }

    public static String start() throws IOException {
        String url = "http://127.0.0.1:" + StubServer.start(0);
        CommonUtilities.appServerUrl = url;
        CommonUtilities.websiteUrl = url;
        CommonUtilities.adhubUrl = url;
        CommonUtilities.merchantUrl = url;
        return url;
    }

    public static void stop() {
        StubServer.stop();
    }

    /** Runs the main looper, its clock going on, until the condition holds (twenty seconds at most). */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
