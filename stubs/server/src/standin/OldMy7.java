package standin;

/**
 * The stand-in's endpoints for issue 13: older My7 screens.
 */
final class OldMy7 {

    private OldMy7() {
    }

    static void register() {
    }
}
