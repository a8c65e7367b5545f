/*
 * Holds one merchant record, mapping the merchantID JSON key to merchantId through Gson's
 * SerializedName, with every other field under its own name. All values are set by the constructor
 * and only read afterwards, and the boxed number types let any of them be null. getCompleteAddress
 * joins street and house number into one display string.
 */
package it.ralsalor.cesenafc.merchant;

import com.google.gson.annotations.SerializedName;

public class Merchant {

    @SerializedName("merchantID")
    private Integer merchantId;
    private String name;
    private String description;
    /**
     * Numeric distance kept beside distanceForHuman, a ready-made text form; this class does not
     * derive one from the other.
     */
    private Double distance;
    private String distanceForHuman;
    private String address;
    private String addressNumber;
    private String city;
    private String zipCode;
    private String email;
    private String telephone;
    private String website;
    /**
     * Boxed Doubles, so a record without coordinates holds null rather than 0.
     */
    private Double latitude;
    private Double longitude;
    private Integer transactionsCount;
    private Category category;
    private Province province;

    public Merchant(Integer merchantId, String name, String description, Double distance, String distanceForHuman, String address, String addressNumber, String city, String zipCode, String email, String telephone, String website, Double latitude, Double longitude, Integer transactionsCount, Category category, Province province) {
        this.merchantId = merchantId;
        this.name = name;
        this.description = description;
        this.distance = distance;
        this.distanceForHuman = distanceForHuman;
        this.address = address;
        this.addressNumber = addressNumber;
        this.city = city;
        this.zipCode = zipCode;
        this.email = email;
        this.telephone = telephone;
        this.website = website;
        this.latitude = latitude;
        this.longitude = longitude;
        this.transactionsCount = transactionsCount;
        this.category = category;
        this.province = province;
    }

    public Integer getMerchantId() {
        return merchantId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Double getDistance() {
        return distance;
    }

    public String getDistanceForHuman() {
        return distanceForHuman;
    }

    public String getAddress() {
        return address;
    }

    public String getAddressNumber() {
        return addressNumber;
    }

    public String getCity() {
        return city;
    }

    public String getZipCode() {
        return zipCode;
    }

    public String getEmail() {
        return email;
    }

    public String getTelephone() {
        return telephone;
    }

    public String getWebsite() {
        return website;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public Integer getTransactionsCount() {
        return transactionsCount;
    }

    public Category getCategory() {
        return category;
    }

    public Province getProvince() {
        return province;
    }

    /**
     * Street first, then number: address "Via Roma" and addressNumber "12" give "Via Roma, 12"; a
     * null part is printed as the text null by String.format.
     */
    public String getCompleteAddress() {
        return String.format("%1$s, %2$s", address, addressNumber);
    }
}
