/*
 * Plain holder for one support ticket, with every value kept as the text received and a getter and
 * setter for each field.
 */
package com.elbelia.bean;

/**
 * One ticket of FetchTicketDetails; the field names are the reply's keys.
 */
public class ComplaintChangeBean {
    private String TicketId;
    /**
     * The status is free text from the reply; nothing here limits it to known values.
     */
    private String TicketStatus;
    private String ComplaintType;
    /**
     * Kept as a string; no date parsing or formatting happens here, so the value is shown or
     * parsed exactly as it was sent.
     */
    private String TicketDateTime;
    private String Description;
    private String EmployeeName;
    /**
     * Text, not a number, so a leading plus sign or leading zeros in the contact number survive.
     */
    private String EmployeeContactNo;
    private String CompanyService;

    public String getTicketId() {
        return TicketId;
    }

    public void setTicketId(String ticketId) {
        this.TicketId = ticketId;
    }

    public String getTicketStatus() {
        return TicketStatus;
    }

    public void setTicketStatus(String ticketStatus) {
        this.TicketStatus = ticketStatus;
    }

    public String getComplaintType() {
        return ComplaintType;
    }

    public void setComplaintType(String complaintType) {
        this.ComplaintType = complaintType;
    }

    public String getTicketDateTime() {
        return TicketDateTime;
    }

    public void setTicketDateTime(String ticketDateTime) {
        this.TicketDateTime = ticketDateTime;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        this.Description = description;
    }

    public String getEmployeeName() {
        return EmployeeName;
    }

    public void setEmployeeName(String employeeName) {
        this.EmployeeName = employeeName;
    }

    public String getEmployeeContactNo() {
        return EmployeeContactNo;
    }

    public void setEmployeeContactNo(String employeeContactNo) {
        this.EmployeeContactNo = employeeContactNo;
    }

    public String getCompanyService() {
        return CompanyService;
    }

    public void setCompanyService(String companyService) {
        this.CompanyService = companyService;
    }
}
