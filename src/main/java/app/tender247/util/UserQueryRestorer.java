/*
 * Fills in missing per-service saved searches from a cached profile response. The JSON string
 * saved under AppConstants.fetchProfileResponseKey is parsed with Jackson. Each query-count entry
 * whose service ID maps to a known preference prefix is checked against the stored query and query
 * id, and where either is empty both are taken from the matching query-count-detail entry.
 * PrefsCleaner removes the cached response and all these keys together, so after clearing there is
 * nothing to restore until the response is saved again.
 */
package app.tender247.util;

import android.content.Context;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.elbelia.bean.UserQueryDetail.FetchUserQueryDetailModel;
import com.elbelia.bean.UserQueryDetail.QueryCountDetailMap;
import com.elbelia.bean.UserQueryDetail.QueryCountMap;

import java.io.IOException;
import java.util.List;

/**
 * Restores saved user query ids and display queries from the cached profile response into SharedPreferences.
 */
public final class UserQueryRestorer {

    /**
     * Reads saved PrefsHelper key {@link AppConstants#fetchProfileResponseKey}, parses it as
     * {@link FetchUserQueryDetailModel}, and for each {@link QueryCountMap} entry of a known company service ID
     * whose saved query or query id is empty, saves both from the first {@link QueryCountDetailMap} entry
     * whose company service ID matches.
     *
     * @param context Context used for {@link PrefsHelper}
     */
    public final void restoreUserQueries(Context context) throws IOException {

        // Nothing happens when no profile response is cached.
        String fetchProfileResponse = PrefsHelper.getPref(context, AppConstants.fetchProfileResponseKey);

        if (!TextUtils.isEmpty(fetchProfileResponse)) {

            ObjectMapper objectMapper = new ObjectMapper();
            // Malformed JSON makes readValue throw, and the IOException reaches the caller before
            // any preference is written.
            FetchUserQueryDetailModel fetchUserQueryDetailModel = objectMapper.readValue(
                    fetchProfileResponse,
                    FetchUserQueryDetailModel.class
            );

            if (fetchUserQueryDetailModel.getQueryCountMap() != null && fetchUserQueryDetailModel.getQueryCountMap().size() > 0) {

                for (QueryCountMap queryCountMap : fetchUserQueryDetailModel.getQueryCountMap()) {

                    String queryPrefKey = "";
                    String savedQuery = "";

                    String companyServiceId = queryCountMap.getCompanyServiceID();

                    // Entries without a service ID are skipped.
                    if (companyServiceId != null) {

                        // Service IDs map to key prefixes: "1" to dl, "2" to gt, "3" to dr and
                        // "17" to gr. Any other ID is skipped by the default branch.
                        switch (companyServiceId) {

                            case "1":
                                queryPrefKey = "dl_user_query";
                                savedQuery = PrefsHelper.getPref(context, "dl_user_query");
                                String queryId_1 = PrefsHelper.getPref(context, "dl_user_query_id");

                                if (!TextUtils.isEmpty(savedQuery) && !TextUtils.isEmpty(queryId_1))
                                    continue;
                                break;

                            case "2":
                                queryPrefKey = "gt_user_query";
                                savedQuery = PrefsHelper.getPref(context, "gt_user_query");
                                String queryId_2 = PrefsHelper.getPref(context, "gt_user_query_id");

                                if (!TextUtils.isEmpty(savedQuery) && !TextUtils.isEmpty(queryId_2))
                                    continue;
                                break;

                            case "3":
                                queryPrefKey = "dr_user_query";
                                savedQuery = PrefsHelper.getPref(context, "dr_user_query");
                                String queryId_3 = PrefsHelper.getPref(context, "dr_user_query_id");

                                if (!TextUtils.isEmpty(savedQuery) && !TextUtils.isEmpty(queryId_3))
                                    continue;
                                break;

                            case "17":
                                queryPrefKey = "gr_user_query";
                                savedQuery = PrefsHelper.getPref(context, "gr_user_query");
                                String queryId_4 = PrefsHelper.getPref(context, "gr_user_query_id");

                                if (!TextUtils.isEmpty(savedQuery) && !TextUtils.isEmpty(queryId_4))
                                    continue;
                                break;

                            default:
                                continue;
                        }

                        // Reached only when at least one of the two stored values is empty, and
                        // both are then overwritten. For example, a stored gt query with an empty
                        // gt id gets a new query and a new id.
                        List<QueryCountDetailMap> queryCountDetailList = fetchUserQueryDetailModel.getQueryCountDetailMap();

                        if (queryCountDetailList != null && !queryCountDetailList.isEmpty()) {
                            for (QueryCountDetailMap queryCountDetailMap : queryCountDetailList) {
                                // Only the first matching detail entry is used; if none matches,
                                // nothing is written for that service.
                                if (companyServiceId.equals(queryCountDetailMap.getCompanyServiceID())) {
                                    // The id key is the query key plus "_id", for example
                                    // "dr_user_query_id".
                                    PrefsHelper.savePref(context, queryPrefKey + "_id", queryCountDetailMap.getUserEmailServiceQueryId());
                                    PrefsHelper.savePref(context, queryPrefKey, queryCountDetailMap.getDisplayQuery());
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
