package standin;

/**
 * The stand-in's endpoints for issue 9: coupons and gifts.
 */
final class Coupons {

    private Coupons() {
    }

    static void register() {
    }
}
