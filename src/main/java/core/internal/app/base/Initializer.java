package core.internal.app.base;

/**
 * Start-up hook that EmergencyAddNeighbourFragment calls from its constructor. Nothing in the app
 * registers work with it, so there is nothing to set up.
 */
public final class Initializer {

    private Initializer() {
    }

    public static void init() {
    }
}
