/*
 * Copies tender fields from a JSON array into new TenderBean objects, appends them to the caller's
 * list and returns that same list.
 */
package app.tender247.util;

import com.elbelia.bean.TenderBean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TenderListParser {

    public ArrayList<TenderBean> parseTenders(ArrayList<TenderBean> tenderArray, JSONArray tendersArray, boolean isFavTender) {
        // A null or empty array leaves the list untouched; the list itself must be non-null
        // whenever the array has entries.
        if (tendersArray != null && tendersArray.length() > 0) {
            for (int i = 0; i < tendersArray.length(); i++) {
                // Entries that are not JSON objects are skipped.
                JSONObject tenderItem = tendersArray.optJSONObject(i);
                if (tenderItem != null) {
                    TenderBean tenderObj = new TenderBean();
                    // Keys match case-sensitively and differ in casing, for example "TenderId"
                    // next to "submissionEndDate". A missing key yields an empty string from
                    // optString.
                    tenderObj.setTenderId(tenderItem.optString("TenderId"));
                    tenderObj.setRequirementWorkBrief(tenderItem.optString("RequirementWorkBrief"));
                    tenderObj.setTenderEstimatedCost(tenderItem.optString("TenderEstimatedCost"));
                    tenderObj.setSubmissionEndDate(tenderItem.optString("submissionEndDate"));
                    tenderObj.setCurrencyName(tenderItem.optString("CurrencyName"));
                    tenderObj.setSiteLocation(tenderItem.optString("siteLocation"));
                    // Favorite listings are marked "1" whatever the server flag says.
                    tenderObj.setFavoriteTenderFlag(isFavTender ? "1" : tenderItem.optString("FavoriteTenderFlag"));
                    tenderObj.setViewedTenderFlag(tenderItem.optString("ViewedTenderFlag"));
                    tenderObj.setOrganizationName(tenderItem.optString("OrganizationName"));
                    tenderArray.add(tenderObj);
                }
            }
        }
        return tenderArray;
    }
}
