package com.elbelia.mobileapp;

import com.elbelia.bean.CreateComplaintBean;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Reads the FetchTicketCompalinTypeDetail rows, in the server's order, which the complaint screen's
 * spinner positions follow. Entries that are not objects are skipped.
 */
public class ComplaintTypeParser {

    public ArrayList<CreateComplaintBean> parseComplaintTypes(JSONArray types) {
        ArrayList<CreateComplaintBean> list = new ArrayList<>();
        for (int i = 0; i < types.length(); i++) {
            JSONObject type = types.optJSONObject(i);
            if (type != null) {
                CreateComplaintBean bean = new CreateComplaintBean();
                bean.setComplaintTypeId(type.optString("ComplaintTypeId"));
                bean.setComplaintType(type.optString("ComplaintType"));
                list.add(bean);
            }
        }
        return list;
    }
}
