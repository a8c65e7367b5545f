/*
 * Plain data holder for a user's cashback summary: profile id and name, current and total credit,
 * a deduction amount, counts of merchants and transactions, an accreditation flag, and the latest
 * transactions and receipts. Each amount is kept twice, as a Float and as a ready-formatted
 * string. The two forms are set independently, so nothing keeps them in step.
 */
package it.ralsalor.cesenafc.cashback;

import java.util.ArrayList;

public class CashbackResponse {

    /**
     * The boxed types can be null when a value is absent, while the int and boolean fields default
     * to 0 and false.
     */
    private Integer profileID;
    private String firstName, lastName;
    private Float currentCreditAmount;
    private String currentCreditAmountForHuman;
    private Float totalCreditAmount;
    private String totalCreditAmountForHuman;
    private Float deductionAmount;
    private String deductionAmountForHuman;
    private int merchantsCount;
    private int transactionsCount;
    private boolean accreditationAvailable;
    /**
     * The getters return these lists themselves, not copies, so changes a caller makes show
     * through this object; either list is null if null was passed in.
     */
    private ArrayList<Transaction> lastTransactions;
    private ArrayList<Receipts> lastReceipts;

    /**
     * Stores every argument as given, with no checks and no copying of the lists. Argument order
     * must match the fields, since adjacent parameters share types (the Float/String pairs and the
     * two int counts) and a swap would compile without error.
     */
    public CashbackResponse(Integer profileID, String firstName, String lastName, Float currentCreditAmount, String currentCreditAmountForHuman, Float totalCreditAmount, String totalCreditAmountForHuman, Float deductionAmount, String deductionAmountForHuman, int merchantsCount, int transactionsCount, boolean accreditationAvailable, ArrayList<Transaction> lastTransactions, ArrayList<Receipts> lastReceipts) {
        this.profileID = profileID;
        this.firstName = firstName;
        this.lastName = lastName;
        this.currentCreditAmount = currentCreditAmount;
        this.currentCreditAmountForHuman = currentCreditAmountForHuman;
        this.totalCreditAmount = totalCreditAmount;
        this.totalCreditAmountForHuman = totalCreditAmountForHuman;
        this.deductionAmount = deductionAmount;
        this.deductionAmountForHuman = deductionAmountForHuman;
        this.merchantsCount = merchantsCount;
        this.transactionsCount = transactionsCount;
        this.accreditationAvailable = accreditationAvailable;
        this.lastTransactions = lastTransactions;
        this.lastReceipts = lastReceipts;
    }

    public Integer getProfileID() {
        return profileID;
    }

    public void setProfileID(Integer profileID) {
        this.profileID = profileID;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * Returns null when the amount was never set, and unboxing that into a float throws
     * NullPointerException.
     */
    public Float getCurrentCreditAmount() {
        return currentCreditAmount;
    }

    public void setCurrentCreditAmount(Float currentCreditAmount) {
        this.currentCreditAmount = currentCreditAmount;
    }

    /**
     * Text supplied from outside; setCurrentCreditAmount does not update it, and neither does any
     * other setter.
     */
    public String getCurrentCreditAmountForHuman() {
        return currentCreditAmountForHuman;
    }

    public void setCurrentCreditAmountForHuman(String currentCreditAmountForHuman) {
        this.currentCreditAmountForHuman = currentCreditAmountForHuman;
    }

    public Float getTotalCreditAmount() {
        return totalCreditAmount;
    }

    public void setTotalCreditAmount(Float totalCreditAmount) {
        this.totalCreditAmount = totalCreditAmount;
    }

    public String getTotalCreditAmountForHuman() {
        return totalCreditAmountForHuman;
    }

    public void setTotalCreditAmountForHuman(String totalCreditAmountForHuman) {
        this.totalCreditAmountForHuman = totalCreditAmountForHuman;
    }

    public Float getDeductionAmount() {
        return deductionAmount;
    }

    public void setDeductionAmount(Float deductionAmount) {
        this.deductionAmount = deductionAmount;
    }

    public String getDeductionAmountForHuman() {
        return deductionAmountForHuman;
    }

    public void setDeductionAmountForHuman(String deductionAmountForHuman) {
        this.deductionAmountForHuman = deductionAmountForHuman;
    }

    public int getMerchantsCount() {
        return merchantsCount;
    }

    public void setMerchantsCount(int merchantsCount) {
        this.merchantsCount = merchantsCount;
    }

    public int getTransactionsCount() {
        return transactionsCount;
    }

    public void setTransactionsCount(int transactionsCount) {
        this.transactionsCount = transactionsCount;
    }

    public boolean isAccreditationAvailable() {
        return accreditationAvailable;
    }

    public void setAccreditationAvailable(boolean accreditationAvailable) {
        this.accreditationAvailable = accreditationAvailable;
    }

    public ArrayList<Transaction> getLastTransactions() {
        return lastTransactions;
    }

    public void setLastTransactions(ArrayList<Transaction> lastTransactions) {
        this.lastTransactions = lastTransactions;
    }

    public ArrayList<Receipts> getLastReceipts() {
        return lastReceipts;
    }

    public void setLastReceipts(ArrayList<Receipts> lastReceipts) {
        this.lastReceipts = lastReceipts;
    }
}
