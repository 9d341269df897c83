package standin;

/**
 * The stand-in's endpoints for issue 8: settings, account deletion, e-cash cards.
 */
final class Account {

    private Account() {
    }

    static void register() {
    }
}
