/*
 * Holds one merchant summary: identifier, name, total and current debit amounts, total amount and
 * transaction count, each amount given both as a Float and as a preformatted string. The
 * constructor sets every field, and each field also has a plain getter and setter, so an instance
 * can be changed field by field after construction. No field is derived from another; the number
 * and text forms of an amount agree only if whoever sets them keeps them in step.
 */
package it.ralsalor.cesenafc.merchant;

public class MerchantMeResponse {

    /**
     * Named merchantID itself, unlike Merchant's merchantId, and carries no SerializedName
     * annotation.
     */
    private Integer merchantID;
    private String name;
    private Float totalDebitAmount;
    private String totalDebitAmountForHuman;
    private Float currentDebitAmount;
    private String currentDebitAmountForHuman;
    /**
     * A primitive int, unlike the boxed fields, so it can never hold null; every other field can.
     */
    private int transactionsCount;
    private Float totalAmount;
    private String totalAmountForHuman;

    /**
     * Stores each argument as given, with no checks; nulls are kept for all but transactionsCount.
     */
    public MerchantMeResponse(Integer merchantID, String name, Float totalDebitAmount, String totalDebitAmountForHuman, Float currentDebitAmount, String currentDebitAmountForHuman, int transactionsCount, Float totalAmount, String totalAmountForHuman) {
        this.merchantID = merchantID;
        this.name = name;
        this.totalDebitAmount = totalDebitAmount;
        this.totalDebitAmountForHuman = totalDebitAmountForHuman;
        this.currentDebitAmount = currentDebitAmount;
        this.currentDebitAmountForHuman = currentDebitAmountForHuman;
        this.transactionsCount = transactionsCount;
        this.totalAmount = totalAmount;
        this.totalAmountForHuman = totalAmountForHuman;
    }

    public Integer getMerchantID() {
        return merchantID;
    }

    public void setMerchantID(Integer merchantID) {
        this.merchantID = merchantID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Float getTotalDebitAmount() {
        return totalDebitAmount;
    }

    public void setTotalDebitAmount(Float totalDebitAmount) {
        this.totalDebitAmount = totalDebitAmount;
    }

    public String getTotalDebitAmountForHuman() {
        return totalDebitAmountForHuman;
    }

    public void setTotalDebitAmountForHuman(String totalDebitAmountForHuman) {
        this.totalDebitAmountForHuman = totalDebitAmountForHuman;
    }

    public Float getCurrentDebitAmount() {
        return currentDebitAmount;
    }

    public void setCurrentDebitAmount(Float currentDebitAmount) {
        this.currentDebitAmount = currentDebitAmount;
    }

    public String getCurrentDebitAmountForHuman() {
        return currentDebitAmountForHuman;
    }

    public void setCurrentDebitAmountForHuman(String currentDebitAmountForHuman) {
        this.currentDebitAmountForHuman = currentDebitAmountForHuman;
    }

    public int getTransactionsCount() {
        return transactionsCount;
    }

    /**
     * Takes an int, so it cannot clear the count to null the way the other setters can clear their
     * fields.
     */
    public void setTransactionsCount(int transactionsCount) {
        this.transactionsCount = transactionsCount;
    }

    public Float getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(Float totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getTotalAmountForHuman() {
        return totalAmountForHuman;
    }

    public void setTotalAmountForHuman(String totalAmountForHuman) {
        this.totalAmountForHuman = totalAmountForHuman;
    }
}
