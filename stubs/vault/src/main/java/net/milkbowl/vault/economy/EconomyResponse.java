// Stand-in for Vault's EconomyResponse: the result of one transaction.
package net.milkbowl.vault.economy;

/** Outcome of an economy call: amount, new balance, type and error message. */
public class EconomyResponse {

    /** Whether the transaction went through. */
    public enum ResponseType { SUCCESS, FAILURE }

    public final double amount;
    public final double balance;
    public final ResponseType type;
    public final String errorMessage;

    public EconomyResponse(double amount, double balance, ResponseType type, String errorMessage) {
        this.amount = amount;
        this.balance = balance;
        this.type = type;
        this.errorMessage = errorMessage;
    }

    public boolean transactionSuccess() {
        return type == ResponseType.SUCCESS;
    }
}
