/*
 * Holds a province's id, code and name, filled from JSON by Gson and read through getters only.
 */
package it.ralsalor.cesenafc.merchant;

import com.google.gson.annotations.SerializedName;

public class Province {

    /**
     * JSON key "provinceID" maps to provinceId; code and name use their field names as keys.
     */
    @SerializedName("provinceID")
    private Integer provinceId;
    private String code;
    private String name;

    public Province(Integer provinceId, String code, String name) {
        this.provinceId   = provinceId;
        this.code     = code;
        this.name     = name;
    }

    public Integer getProvinceId() {
        return provinceId;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
