package standin;

/**
 * The stand-in's endpoints for issue 5: services tab, web pages, JS bridge, deep links.
 */
final class WebPages {

    private WebPages() {
    }

    static void register() {
    }
}
