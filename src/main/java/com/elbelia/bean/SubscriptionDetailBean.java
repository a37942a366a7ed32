/*
 * Carries one subscription's service data as strings and is Serializable, so instances can be
 * written with Java serialization; each setter stores its value exactly as given.
 */
package com.elbelia.bean;

import java.io.Serializable;

public class SubscriptionDetailBean implements Serializable {

    private String CompanyServiceID;
    private String DisplayQuery;
    private String FinalAmount;
    private String ServiceExpiryDate;
    private String ServiceName;
    private String ServiceStartDate;

    public String getCompanyServiceID() {
        return CompanyServiceID;
    }

    public String getDisplayQuery() {
        return DisplayQuery;
    }

    public String getFinalAmount() {
        return FinalAmount;
    }

    public String getServiceExpiryDate() {
        return ServiceExpiryDate;
    }

    public String getServiceName() {
        return ServiceName;
    }

    public String getServiceStartDate() {
        return ServiceStartDate;
    }

    /**
     * The setter parameters share the field names, so the this prefix is what makes each
     * assignment reach the field rather than the parameter.
     */
    public void setCompanyServiceID(String CompanyServiceID) {
        this.CompanyServiceID = CompanyServiceID;
    }

    public void setDisplayQuery(String DisplayQuery) {
        this.DisplayQuery = DisplayQuery;
    }

    public void setFinalAmount(String FinalAmount) {
        this.FinalAmount = FinalAmount;
    }

    public void setServiceExpiryDate(String ServiceExpiryDate) {
        this.ServiceExpiryDate = ServiceExpiryDate;
    }

    public void setServiceName(String ServiceName) {
        this.ServiceName = ServiceName;
    }

    public void setServiceStartDate(String ServiceStartDate) {
        this.ServiceStartDate = ServiceStartDate;
    }

    /**
     * Builds one line of text from five of the six fields; DisplayQuery is left out, so two
     * objects that differ only there print the same.
     */
    @Override
    public String toString() {
        return "ClassPojo [CompanyServiceID = " + CompanyServiceID + ", ServiceName = " + ServiceName + ", ServiceStartDate = " + ServiceStartDate + ", ServiceExpiryDate = " + ServiceExpiryDate + ", FinalAmount = " + FinalAmount + "]";
    }
}
