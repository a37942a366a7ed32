/*
 * Carries one tender listing as strings and is Serializable: identifier, issuing organization,
 * brief, estimated cost with its currency, site location, submission end date and two flag fields.
 * Setters store values unchecked, so cost and date stay text and the flags keep whatever string
 * form the caller supplies; nothing here reads them as true or false.
 */
package com.elbelia.bean;

import java.io.Serializable;

public class TenderBean implements Serializable {

    private String CurrencyName;
    /**
     * Stored and returned as a String, not a boolean, so any comparison against a flag value
     * happens in the caller.
     */
    private String FavoriteTenderFlag;
    private String OrganizationName;
    private String RequirementWorkBrief;
    private String TenderEstimatedCost;
    private String TenderId;
    private String ViewedTenderFlag;
    /**
     * siteLocation and submissionEndDate start lower-case while the other fields do not, yet their
     * accessors still follow the usual bean names getSiteLocation and getSubmissionEndDate.
     */
    private String siteLocation;
    private String submissionEndDate;

    public String getCurrencyName() {
        return CurrencyName;
    }

    public String getFavoriteTenderFlag() {
        return FavoriteTenderFlag;
    }

    public String getOrganizationName() {
        return OrganizationName;
    }

    public String getRequirementWorkBrief() {
        return RequirementWorkBrief;
    }

    public String getSiteLocation() {
        return siteLocation;
    }

    public String getSubmissionEndDate() {
        return submissionEndDate;
    }

    public String getTenderEstimatedCost() {
        return TenderEstimatedCost;
    }

    public String getTenderId() {
        return TenderId;
    }

    public String getViewedTenderFlag() {
        return ViewedTenderFlag;
    }

    public void setCurrencyName(String CurrencyName) {
        this.CurrencyName = CurrencyName;
    }

    public void setFavoriteTenderFlag(String FavoriteTenderFlag) {
        this.FavoriteTenderFlag = FavoriteTenderFlag;
    }

    public void setOrganizationName(String OrganizationName) {
        this.OrganizationName = OrganizationName;
    }

    public void setRequirementWorkBrief(String RequirementWorkBrief) {
        this.RequirementWorkBrief = RequirementWorkBrief;
    }

    public void setSiteLocation(String siteLocation) {
        this.siteLocation = siteLocation;
    }

    public void setSubmissionEndDate(String submissionEndDate) {
        this.submissionEndDate = submissionEndDate;
    }

    public void setTenderEstimatedCost(String TenderEstimatedCost) {
        this.TenderEstimatedCost = TenderEstimatedCost;
    }

    public void setTenderId(String TenderId) {
        this.TenderId = TenderId;
    }

    public void setViewedTenderFlag(String ViewedTenderFlag) {
        this.ViewedTenderFlag = ViewedTenderFlag;
    }

    /**
     * Prints six fields; OrganizationName and both flag fields are left out of the text.
     */
    @Override
    public String toString() {
        return "ClassPojo [CurrencyName = " + CurrencyName + ", RequirementWorkBrief = " + RequirementWorkBrief + ", submissionEndDate = " + submissionEndDate + ", TenderEstimatedCost = " + TenderEstimatedCost + ", TenderId = " + TenderId + ", siteLocation = " + siteLocation + "]";
    }
}
