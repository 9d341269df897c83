/*
 * Holds a card number, a code string and an integer balance, set once in the constructor and
 * exposed only through getters.
 */
package veldedex.seven.model;

public class Barcode {
	private String cardNumber;
	private String code;
	private int balance;

	public Barcode(String cardNumber, String code, int balance) {
		this.cardNumber = cardNumber;
		this.code = code;
		this.balance = balance;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public String getCode() {
		return code;
	}

	public int getBalance() {
		return balance;
	}
}
