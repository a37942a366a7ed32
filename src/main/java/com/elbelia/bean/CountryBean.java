/*
 * Country record whose toString returns the name, so widgets that label their items by toString
 * show the country name.
 */
package com.elbelia.bean;

public class CountryBean {
    private String CountryID;
    private String CountryName;
    /**
     * The dialling code is kept as text, exactly as received.
     */
    private String IsdCode;
    /**
     * RegionId has a setter but no getter in this class.
     */
    private String RegionId;

    public String getCountryID() {
        return CountryID;
    }

    public void setCountryID(String countryID) {
        this.CountryID = countryID;
    }

    public String getCountryName() {
        return CountryName;
    }

    public void setCountryName(String countryName) {
        this.CountryName = countryName;
    }

    public String getIsdCode() {
        return IsdCode;
    }

    public void setIsdCode(String isdCode) {
        this.IsdCode = isdCode;
    }

    public void setRegionId(String regionId) {
        this.RegionId = regionId;
    }

    @Override
    public String toString() {
        return CountryName;
    }
}
