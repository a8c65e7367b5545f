/*
 * Holds one receipt as received in the cashback response: identifiers, a status, creation date,
 * amount and deduction. Most values are carried twice, once raw and once as a preformatted
 * "ForHuman" string for display. The only behaviour is the all-field constructor plus one getter
 * and one setter per field, with no validation and no conversion between the two forms.
 */
package it.ralsalor.cesenafc.cashback;

public class Receipts {
    /**
     * The enum limits status to three states, and reordering the constants would change their
     * ordinal values.
     */
    public enum Status{
        Requested,
        Paid,
        Refused
    }

    /**
     * Boxed, so the id can be null, while year and number are primitives and never can be.
     */
    private Integer receiptID;
    private int year;
    private int number;
    /**
     * The raw number and its display form are set independently, and nothing keeps them in step.
     */
    private String numberForHuman;
    private Status status;
    private String createdDate;
    private String createdDateForHuman;
    /**
     * Float amounts may be null, and ReceiptsListViewAdapter checks getAmount for null before
     * formatting it.
     */
    private Float amount;
    private String amountForHuman;
    /**
     * The deduction likewise pairs a nullable Float with its own display string, while
     * CashbackResponse exposes a deduction string of its own for the accreditation screen.
     */
    private Float deductionAmount;
    private String deductionAmountForHuman;


    /**
     * Arguments are stored as given, in the same order as the fields.
     */
    public Receipts(Integer receiptID, int year, int number, String numberForHuman, Status status, String createdDate,
                    String createdDateForHuman, Float amount, String amountForHuman, Float deductionAmount,
                    String deductionAmountForHuman){
        this.receiptID = receiptID;
        this.year = year;
        this.number = number;
        this.numberForHuman = numberForHuman;
        this.status = status;
        this.createdDate = createdDate;
        this.createdDateForHuman = createdDateForHuman;
        this.amount = amount;
        this.amountForHuman = amountForHuman;
        this.deductionAmount = deductionAmount;
        this.deductionAmountForHuman = deductionAmountForHuman;
    }

    public Integer getReceiptID() {
        return receiptID;
    }

    public void setReceiptID(Integer receiptID) {
        this.receiptID = receiptID;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public String getNumberForHuman() {
        return numberForHuman;
    }

    public void setNumberForHuman(String numberForHuman) {
        this.numberForHuman = numberForHuman;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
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

    public String getAmountForHuman() {
        return amountForHuman;
    }

    public void setAmountForHuman(String amountForHuman) {
        this.amountForHuman = amountForHuman;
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
}
