package veldedex.seven.common.model.pojo;

/**
 * The balance the server reports for one e-cash card.
 */
public class EcashInfo {
	private String cardNumber;
	private int balance;

	public EcashInfo(String cardNumber, int balance) {
		this.cardNumber = cardNumber;
		this.balance = balance;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public int getBalance() {
		return balance;
	}
}
