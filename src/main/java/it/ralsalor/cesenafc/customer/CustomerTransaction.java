/*
 * Holds one cashback transaction that Gson builds from JSON: an id, a raw and a display creation
 * date, the amount, and the cashback as a percentage, a value and display text. No setters are
 * shown, so after construction the values are only read back through the getters.
 */
package it.ralsalor.cesenafc.customer;

import com.google.gson.annotations.SerializedName;

public class CustomerTransaction {

    /**
     * Gson fills this field from the JSON key transactionID; the other fields have no annotation
     * and follow the Gson instance's naming policy.
     */
    @SerializedName("transactionID")
    private Integer transactionId;

    private String createdDate;
    private String createdDateForHuman;

    /**
     * Boxed, so a missing amount stays null; the adapter checks for that before formatting.
     */
    private Double amount;

    private Double cashbackPercentage;
    private Double cashbackAmount;
    private String cashbackAmountForHuman;

    public CustomerTransaction(Integer transactionId, String createdDate, String createdDateForHuman, Double amount, Double cashbackPercentage, Double cashbackAmount, String cashbackAmountForHuman) {
        this.transactionId = transactionId;
        this.createdDate = createdDate;
        this.createdDateForHuman = createdDateForHuman;
        this.amount = amount;
        this.cashbackPercentage = cashbackPercentage;
        this.cashbackAmount = cashbackAmount;
        this.cashbackAmountForHuman = cashbackAmountForHuman;
    }

    public Integer getTransactionId() {
        return transactionId;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public String getCreatedDateForHuman() {
        return createdDateForHuman;
    }

    public Double getAmount() {
        return amount;
    }

    public Double getCashbackPercentage() {
        return cashbackPercentage;
    }

    public Double getCashbackAmount() {
        return cashbackAmount;
    }

    public String getCashbackAmountForHuman() {
        return cashbackAmountForHuman;
    }
}
