package api;

/**
 * A stored card: its number (the top code) and its bottom code.
 */
public class DeviceRecord {
    private final String cardNo;
    private final String code;

    public DeviceRecord(String cardNo, String code) {
        this.cardNo = cardNo;
        this.code = code;
    }

    public String getCardNo() {
        return cardNo;
    }
}
