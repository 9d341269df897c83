package standin;

/**
 * The stand-in's endpoints for issue 10: missions, gift card, preorder, cafe delivery.
 */
final class Features {

    private Features() {
    }

    static void register() {
    }
}
