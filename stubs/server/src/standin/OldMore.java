package standin;

/**
 * The stand-in's endpoints for issue 14: older game, cafe, preorder, beacon screens.
 */
final class OldMore {

    private OldMore() {
    }

    static void register() {
    }
}
