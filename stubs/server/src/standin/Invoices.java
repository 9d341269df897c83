package standin;

/**
 * The stand-in's endpoints for issue 7: invoice tab and invoice scanning.
 */
final class Invoices {

    private Invoices() {
    }

    static void register() {
    }
}
