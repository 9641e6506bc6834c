package backend;

/**
 * Routes of this area, registered by Backend.reset(). State of the area goes in fields of an object created in
 * register(), so that a reset renews it.
 */
final class MineRoutes {

    private MineRoutes() {
    }

    static void register(Backend b) {
    }
}
