/*
 * Holds one cashback transaction from the server: the merchant where it happened, when, the
 * purchase amount, the cashback percentage and the resulting cashback amount, plus preformatted
 * display strings for the date and the cashback. It has an all-field constructor and plain getters
 * and setters, with no validation or computation. Nothing here derives cashbackAmount from amount
 * and cashbackPercentage.
 */
package it.ralsalor.cesenafc.cashback;

public class Transaction {
    /**
     * Ids are boxed Integers and may be null.
     */
    private Integer transactionID;
    /**
     * merchantID and merchantName are stored separately, and nothing ties the name to the id.
     */
    private Integer merchantID;
    private String merchantName;
    private String createdDate;
    private String createdDateForHuman;
    /**
     * Monetary values are nullable Floats, so code that formats them must check for null first, as
     * the receipts adapter does for its amounts.
     */
    private Float amount;
    private Float cashbackPercentage;
    private Float cashbackAmount;
    /**
     * Only the cashback amount has a display string, and the purchase amount has none here.
     */
    private String cashbackAmountForHuman;

    /**
     * Arguments are stored as given, in field order.
     */
    public Transaction(Integer transactionID, Integer merchantID, String merchantName, String createdDate,
                       String createdDateForHuman, Float amount, Float cashbackPercentage, Float cashbackAmount,
                       String cashbackAmountForHuman) {
        this.transactionID = transactionID;
        this.merchantID = merchantID;
        this.merchantName = merchantName;
        this.createdDate = createdDate;
        this.createdDateForHuman = createdDateForHuman;
        this.amount = amount;
        this.cashbackPercentage = cashbackPercentage;
        this.cashbackAmount = cashbackAmount;
        this.cashbackAmountForHuman = cashbackAmountForHuman;
    }

    public Integer getTransactionID() {
        return transactionID;
    }

    public void setTransactionID(Integer transactionID) {
        this.transactionID = transactionID;
    }

    public Integer getMerchantID() {
        return merchantID;
    }

    public void setMerchantID(Integer merchantID) {
        this.merchantID = merchantID;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public String getCreatedDateForHuman() {
        return createdDateForHuman;
    }

    public void setCreatedDateForHuman(String createdDateForHuman) {
        this.createdDateForHuman = createdDateForHuman;
    }

    public Float getAmount() {
        return amount;
    }

    public void setAmount(Float amount) {
        this.amount = amount;
    }

    public Float getCashbackPercentage() {
        return cashbackPercentage;
    }

    public void setCashbackPercentage(Float cashbackPercentage) {
        this.cashbackPercentage = cashbackPercentage;
    }

    public Float getCashbackAmount() {
        return cashbackAmount;
    }

    public void setCashbackAmount(Float cashbackAmount) {
        this.cashbackAmount = cashbackAmount;
    }

    public String getCashbackAmountForHuman() {
        return cashbackAmountForHuman;
    }

    public void setCashbackAmountForHuman(String cashbackAmountForHuman) {
        this.cashbackAmountForHuman = cashbackAmountForHuman;
    }
}
