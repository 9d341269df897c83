package app.response;

import F3.a_2;
import F3.c_2;

/**
 * Unlike the other response types, both fields can be changed through setters after construction.
 */
public class CardInfo {
    @a_2@c_2("card")
    private String card;
    @a_2@c_2("type")
    private String type;

    public CardInfo() {
    }

    public String getCard() {
        return this.card;
    }

    public String getType() {
        return this.type;
    }

    public void setCard(String card) {
        this.card = card;
    }

    public void setType(String type) {
        this.type = type;
    }
}
