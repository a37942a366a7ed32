/*
 * Turns a JSON array of tender results into TenderResultBean objects, appends them to the caller's
 * list and returns that same list. The two methods read different JSON keys. parseTenderResults
 * expects "requirementBrief" and "submissionEndDate". parseTenderResultsWithSecurity expects
 * "brifDescription" and "endSubmissionDate" and also copies "securityCode", which ShareHelper puts
 * in its result URL.
 */
package app.tender247.util;

import com.elbelia.bean.TenderResultBean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TenderResultParser {

    public ArrayList<TenderResultBean> parseTenderResults(ArrayList<TenderResultBean> arrayList, JSONArray tendersArray, boolean isLiked) {
        // Null or empty input adds nothing; non-object entries are skipped, and a missing key
        // becomes an empty string.
        if (tendersArray != null && tendersArray.length() > 0) {
            for (int i = 0; i < tendersArray.length(); i++) {
                JSONObject tenderItem = tendersArray.optJSONObject(i);
                if (tenderItem != null) {
                    TenderResultBean tenderObj = new TenderResultBean();
                    tenderObj.setTenderId(tenderItem.optString("tenderId"));
                    tenderObj.setBrifDescription(tenderItem.optString("requirementBrief"));
                    tenderObj.setSiteLocation(tenderItem.optString("siteLocation"));
                    tenderObj.setTenderEstimatedCost(tenderItem.optString("TenderEstimatedCost"));
                    // Stored as the end submission date, which ShareHelper compares against
                    // "01-01-1753".
                    tenderObj.setEndSubmissionDate(tenderItem.optString("submissionEndDate"));
                    tenderObj.setCurrencyName(tenderItem.optString("CurrencyName"));
                    arrayList.add(tenderObj);
                }
            }
        }
        return arrayList;
    }

    /**
     * Only this variant fills the security code that ShareHelper appends to the result URL.
     */
    public ArrayList<TenderResultBean> parseTenderResultsWithSecurity(ArrayList<TenderResultBean> arrayList, JSONArray tendersArray, boolean isLiked) {
        if (tendersArray != null && tendersArray.length() > 0) {
            for (int i = 0; i < tendersArray.length(); i++) {
                JSONObject tenderItem = tendersArray.optJSONObject(i);
                if (tenderItem != null) {
                    TenderResultBean tenderObj = new TenderResultBean();
                    tenderObj.setTenderId(tenderItem.optString("tenderId"));
                    tenderObj.setBrifDescription(tenderItem.optString("brifDescription"));
                    tenderObj.setSiteLocation(tenderItem.optString("siteLocation"));
                    tenderObj.setTenderEstimatedCost(tenderItem.optString("TenderEstimatedCost"));
                    tenderObj.setEndSubmissionDate(tenderItem.optString("endSubmissionDate"));
                    tenderObj.setCurrencyName(tenderItem.optString("CurrencyName"));
                    tenderObj.setSecurityCode(tenderItem.optString("securityCode"));
                    arrayList.add(tenderObj);
                }
            }
        }
        return arrayList;
    }
}
