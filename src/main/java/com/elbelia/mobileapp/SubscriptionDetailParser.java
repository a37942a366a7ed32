/*
 * Converts a JSON array of subscription objects into SubscriptionDetailBean objects in array
 * order, copying six string fields each.
 */
package com.elbelia.mobileapp;

import com.elbelia.bean.SubscriptionDetailBean;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Reads the FetchUserSubscriptionDetails rows. Entries that are not objects are skipped.
 */
public class SubscriptionDetailParser {

    public ArrayList<SubscriptionDetailBean> parse(JSONArray subscriptions) {
        ArrayList<SubscriptionDetailBean> list = new ArrayList<>();
        for (int i = 0; i < subscriptions.length(); i++) {
            // Non-object entries come back null and are skipped. Missing keys become "" through
            // optString, so [{"ServiceName":"x"}, 5] yields one bean with ServiceName "x" and the
            // other five fields empty.
            JSONObject detail = subscriptions.optJSONObject(i);
            if (detail != null) {
                SubscriptionDetailBean bean = new SubscriptionDetailBean();
                bean.setCompanyServiceID(detail.optString("CompanyServiceID"));
                bean.setServiceName(detail.optString("ServiceName"));
                bean.setServiceStartDate(detail.optString("ServiceStartDate"));
                bean.setServiceExpiryDate(detail.optString("ServiceExpiryDate"));
                bean.setFinalAmount(detail.optString("FinalAmount"));
                bean.setDisplayQuery(detail.optString("DisplayQuery"));
                list.add(bean);
            }
        }
        return list;
    }
}
