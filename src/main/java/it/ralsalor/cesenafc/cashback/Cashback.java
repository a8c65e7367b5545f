/*
 * A mutable holder for cashback state: whether customer features are on, the customer's credit
 * both as a number and as display text, whether merchant features are on, and a merchant ID. All
 * fields are boxed types set by the one constructor and exposed through getter and setter pairs.
 * Nothing is validated, so any field may be null.
 */
package it.ralsalor.cesenafc.cashback;

public class Cashback {

    private Boolean customerFeaturesEnabled;
    /**
     * The numeric credit and its display string (the field below) are stored independently; no
     * method keeps them in step, so a setter call on one leaves the other unchanged.
     */
    private Float customerCreditAmount;
    private String customerCreditAmountForHuman;
    private Boolean merchantFeaturesEnabled;
    private Integer merchantID;

    public Cashback(Boolean customerFeaturesEnabled, Float customerCreditAmount, String customerCreditAmountForHuman, Boolean merchantFeaturesEnabled, Integer merchantID) {
        this.customerFeaturesEnabled = customerFeaturesEnabled;
        this.customerCreditAmount = customerCreditAmount;
        this.customerCreditAmountForHuman = customerCreditAmountForHuman;
        this.merchantFeaturesEnabled = merchantFeaturesEnabled;
        this.merchantID = merchantID;
    }

    public Boolean getCustomerFeaturesEnabled() {
        return customerFeaturesEnabled;
    }

    public void setCustomerFeaturesEnabled(Boolean customerFeaturesEnabled) {
        this.customerFeaturesEnabled = customerFeaturesEnabled;
    }

    public Float getCustomerCreditAmount() {
        return customerCreditAmount;
    }

    public void setCustomerCreditAmount(Float customerCreditAmount) {
        this.customerCreditAmount = customerCreditAmount;
    }

    public String getCustomerCreditAmountForHuman() {
        return customerCreditAmountForHuman;
    }

    public void setCustomerCreditAmountForHuman(String customerCreditAmountForHuman) {
        this.customerCreditAmountForHuman = customerCreditAmountForHuman;
    }

    public Boolean getMerchantFeaturesEnabled() {
        return merchantFeaturesEnabled;
    }

    public void setMerchantFeaturesEnabled(Boolean merchantFeaturesEnabled) {
        this.merchantFeaturesEnabled = merchantFeaturesEnabled;
    }

    public Integer getMerchantID() {
        return merchantID;
    }

    public void setMerchantID(Integer merchantID) {
        this.merchantID = merchantID;
    }
}
