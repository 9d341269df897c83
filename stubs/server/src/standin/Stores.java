package standin;

/**
 * The stand-in's endpoints for issue 6: store map, favourite stores, check-in maps, location page.
 */
final class Stores {

    private Stores() {
    }

    static void register() {
    }
}
