/*
 * Gson model with card and type strings, each bound to the JSON key of the same name, with a
 * getter and a setter for both.
 */
package app.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CardInfo {
    @Expose@SerializedName("card")
    private String card;
    @Expose@SerializedName("type")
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
