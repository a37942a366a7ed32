/*
 * Removes the stored session, user, sort, filter and saved-query preferences, including the cached
 * profile response, from the "Tender247" preferences through PrefsHelper. Each removal commits on
 * its own, so one call makes 23 synchronous writes.
 */
package app.tender247.util;

import android.app.Activity;

public class PrefsCleaner {

    public void clearSavedPrefs(Activity mContext) {
        // Keys not listed here, such as "mobile_location", survive, so getSearchInType falls back
        // to its location-based default after this runs.
        PrefsHelper.removePref(mContext, "token");
        PrefsHelper.removePref(mContext, "userStatus");
        PrefsHelper.removePref(mContext, "personaName");
        PrefsHelper.removePref(mContext, "userID");
        PrefsHelper.removePref(mContext, "companyServiceIds");
        PrefsHelper.removePref(mContext, "emailId");
        PrefsHelper.removePref(mContext, "sort_type");
        PrefsHelper.removePref(mContext, "sort_order");
        PrefsHelper.removePref(mContext, "loginid");
        PrefsHelper.removePref(mContext, "filter_query");
        PrefsHelper.removePref(mContext, "searchInType");
        PrefsHelper.removePref(mContext, "user_query_id");
        PrefsHelper.removePref(mContext, "user_query");
        PrefsHelper.removePref(mContext, "WordHighlight");
        // Once the cached profile is gone, UserQueryRestorer finds nothing to restore until the
        // profile response is saved again.
        PrefsHelper.removePref(mContext, AppConstants.fetchProfileResponseKey);
        PrefsHelper.removePref(mContext, "dl_user_query_id");
        PrefsHelper.removePref(mContext, "dl_user_query");
        PrefsHelper.removePref(mContext, "gt_user_query_id");
        PrefsHelper.removePref(mContext, "gt_user_query");
        PrefsHelper.removePref(mContext, "dr_user_query_id");
        PrefsHelper.removePref(mContext, "dr_user_query");
        PrefsHelper.removePref(mContext, "gr_user_query_id");
        PrefsHelper.removePref(mContext, "gr_user_query");
    }
}
