/*
 * Holds a complaint type's id and display text, both as strings, with a getter and a setter for
 * each; toString isn't overridden.
 */
package com.elbelia.bean;

/**
 * One complaint type of FetchTicketCompalinTypeDetail.
 */
public class CreateComplaintBean {
    private String ComplaintTypeId;
    private String ComplaintType;

    public String getComplaintTypeId() {
        return ComplaintTypeId;
    }

    public void setComplaintTypeId(String complaintTypeId) {
        this.ComplaintTypeId = complaintTypeId;
    }

    public String getComplaintType() {
        return ComplaintType;
    }

    public void setComplaintType(String complaintType) {
        this.ComplaintType = complaintType;
    }
}
