/*
 * Holds one subscription record as plain strings, set and read through getter and setter pairs
 * with no validation or conversion, so dates and amounts stay in whatever text form a caller
 * stores. It also carries a label and data pair, subsDetailLabel and subsDetailData, that can hold
 * one labelled line of detail alongside the record fields.
 */
package com.elbelia.bean;

public class SubscriptionDetBean {

    private String ActivationDate;
    private String Amount;
    private String DisplayQuery;
    private String ExpiresOn;
    private String OrderNo;
    private String PlanName;
    private String ServiceName;
    /**
     * Paired with subsDetailLabel further down; the two are set and read independently, so either
     * may be null while the other is filled.
     */
    private String subsDetailData;

    public String getSubsDetailLabel() {
        return subsDetailLabel;
    }

    public void setSubsDetailLabel(String subsDetailLabel) {
        this.subsDetailLabel = subsDetailLabel;
    }

    private String subsDetailLabel;

    public String getActivationDate() {
        return ActivationDate;
    }

    public String getAmount() {
        return Amount;
    }

    public String getDisplayQuery() {
        return DisplayQuery;
    }

    public String getExpiresOn() {
        return ExpiresOn;
    }

    public String getOrderNo() {
        return OrderNo;
    }

    public String getPlanName() {
        return PlanName;
    }

    public String getServiceName() {
        return ServiceName;
    }

    public String getSubsDetailData() {
        return subsDetailData;
    }

    /**
     * The setters assign the upper-case fields directly because the parameter names differ in
     * case, so no this prefix is needed.
     */
    public void setActivationDate(String activationDate) {
        ActivationDate = activationDate;
    }

    public void setAmount(String amount) {
        Amount = amount;
    }

    public void setDisplayQuery(String displayQuery) {
        DisplayQuery = displayQuery;
    }

    public void setExpiresOn(String expiresOn) {
        ExpiresOn = expiresOn;
    }

    public void setOrderNo(String orderNo) {
        OrderNo = orderNo;
    }

    public void setPlanName(String planName) {
        PlanName = planName;
    }

    public void setServiceName(String serviceName) {
        ServiceName = serviceName;
    }

    public void setSubsDetailData(String subsDetailData) {
        this.subsDetailData = subsDetailData;
    }
}
