package model;

/**
 * A card's new balance, matched to its row by card number.
 */
public class BalanceUpdate {
    private final String cardNo;
    private final int balance;

    public BalanceUpdate(String cardNo, int balance) {
        this.cardNo = cardNo;
        this.balance = balance;
    }

    public String getCardNo() {
        return cardNo;
    }

    public int getBalance() {
        return balance;
    }
}
