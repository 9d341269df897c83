package veldedex.seven.common;

/**
 * Value object for one e-cash card to query: its number and its check code.
 */
public class EcashRequest {

    private String cardNumber;
    private String code;

    public EcashRequest(String cardNumber, String code) {
        this.cardNumber = cardNumber;
        this.code = code;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getCode() {
        return code;
    }
}
