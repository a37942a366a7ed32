/*
 * Converts a JSON array of ticket objects into ComplaintChangeBean objects in array order, copying
 * eight string fields from keys of the same name.
 */
package com.elbelia.mobileapp;

import com.elbelia.bean.ComplaintChangeBean;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Reads the FetchTicketDetails rows. Entries that are not objects are skipped.
 */
public class ComplaintChangeParser {

    /**
     * A null array throws at tickets.length(); an empty array gives an empty list.
     */
    public ArrayList<ComplaintChangeBean> parseComplaintChanges(JSONArray tickets) {
        ArrayList<ComplaintChangeBean> list = new ArrayList<>();
        for (int i = 0; i < tickets.length(); i++) {
            // optJSONObject gives null for a non-object entry such as a string or number, so that
            // entry is dropped instead of failing the loop.
            JSONObject ticket = tickets.optJSONObject(i);
            if (ticket != null) {
                ComplaintChangeBean bean = new ComplaintChangeBean();
                // optString gives "" for a missing key, so a partial row still yields a bean.
                bean.setTicketId(ticket.optString("TicketId"));
                bean.setTicketStatus(ticket.optString("TicketStatus"));
                bean.setComplaintType(ticket.optString("ComplaintType"));
                bean.setTicketDateTime(ticket.optString("TicketDateTime"));
                bean.setDescription(ticket.optString("Description"));
                bean.setEmployeeName(ticket.optString("EmployeeName"));
                bean.setEmployeeContactNo(ticket.optString("EmployeeContactNo"));
                bean.setCompanyService(ticket.optString("CompanyService"));
                list.add(bean);
            }
        }
        return list;
    }
}
