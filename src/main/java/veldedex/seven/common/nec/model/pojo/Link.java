package veldedex.seven.common.nec.model.pojo;

/**
 * A link of a partner store's page: its address, its text and its display order.
 */
public class Link {

    private String url;
    private String text;
    private int order;

    public Link(String url, String text, int order) {
        this.url = url;
        this.text = text;
        this.order = order;
    }
}
