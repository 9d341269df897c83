package standin;

/**
 * The stand-in's endpoints for issue 12: older home and promotion screens.
 */
final class OldHome {

    private OldHome() {
    }

    static void register() {
    }
}
