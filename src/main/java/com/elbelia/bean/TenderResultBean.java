/*
 * Carries one tender search result as a Serializable object: id, brief description, site location,
 * estimated cost with currency, end submission date, a security code and a like flag. Only isLike
 * is a primitive, so it alone has a value, false, before any setter runs.
 */
package com.elbelia.bean;

import java.io.Serializable;

public class TenderResultBean implements Serializable {
    private String tenderId;

    private String brifDescription;
    private String siteLocation;
    private String TenderEstimatedCost;

    /**
     * The getter is isLike() and the setter is setLike(boolean), so under the JavaBeans naming
     * pattern the property is called like, not isLike.
     */
    private boolean isLike = false;
    private String endSubmissionDate;
    /**
     * Has a getter and setter but is not printed by toString, so it does not appear in logged
     * text.
     */
    private String securityCode;

    public String getCurrencyName() {
        return CurrencyName;
    }

    public void setCurrencyName(String currencyName) {
        CurrencyName = currencyName;
    }

    /**
     * Declared after its accessors; where a field sits in the source has no effect on them.
     */
    private String CurrencyName;

    public String getSecurityCode() {
        return securityCode;
    }

    public void setSecurityCode(String securityCode) {
        this.securityCode = securityCode;
    }

    public String getTenderId() {
        return tenderId;
    }

    public void setTenderId(String tenderId) {
        this.tenderId = tenderId;
    }

    public String getBrifDescription() {
        return brifDescription;
    }

    public void setBrifDescription(String brifDescription) {
        this.brifDescription = brifDescription;
    }

    public String getSiteLocation() {
        return siteLocation;
    }

    public void setSiteLocation(String siteLocation) {
        this.siteLocation = siteLocation;
    }

    public boolean isLike() {
        return isLike;
    }

    public void setLike(boolean like) {
        isLike = like;
    }

    public String getEndSubmissionDate() {
        return endSubmissionDate;
    }

    public void setEndSubmissionDate(String endSubmissionDate) {
        this.endSubmissionDate = endSubmissionDate;
    }

    public String getTenderEstimatedCost() {
        return TenderEstimatedCost;
    }

    public void setTenderEstimatedCost(String tenderEstimatedCost) {
        TenderEstimatedCost = tenderEstimatedCost;
    }

    /**
     * Wraps each value in single quotes, so a null field prints as the text null inside them, for
     * example tenderId='null'; isLike and securityCode are not printed.
     */
    @Override
    public String toString() {
        return "TenderResultBean{" +
                "tenderId='" + tenderId + '\'' +
                ", brifDescription='" + brifDescription + '\'' +
                ", siteLocation='" + siteLocation + '\'' +
                ", endSubmissionDate='" + endSubmissionDate + '\'' +
                ", TenderEstimatedCost='" + TenderEstimatedCost + '\'' +
                ", CurrencyName='" + CurrencyName + '\'' +
                '}';
    }
}
