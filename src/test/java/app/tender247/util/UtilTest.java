/*
 * Robolectric tests for the util helpers: currency shortening, tender and result parsing,
 * restoring saved queries from the stored profile reply, clearing prefs on logout, and choosing
 * the search scope. Each test seeds the prefs it reads through PrefsHelper on the Robolectric
 * application.
 */
package app.tender247.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;


import com.elbelia.bean.TenderBean;
import com.elbelia.bean.TenderResultBean;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void currencyIsShortenedPerCurrencySystem() {
        CurrencyFormatter f = CurrencyFormatter.getInstance();
        // INR uses crore and lakh: 25,000,000 is 2.5 crore, shown as "2.50 CR.", and 125,000 is
        // 1.25 lakh. 999 is below both and stays as written.
        assertEquals("2.50 CR.", f.formatCurrency("25000000", "INR"));
        assertEquals("1.25 Lacs", f.formatCurrency("125000", "INR"));
        assertEquals("999", f.formatCurrency("999", "INR"));
        // USD uses the million scale instead, so 3,000,000 becomes "3 Million".
        assertEquals("3 Million", f.formatCurrency("3000000", "USD"));
        // A whole number of crore drops the decimals: "2 CR." rather than "2.00 CR.".
        assertEquals("2 CR.", f.formatCurrency("20000000", "INR"));
        // An empty amount gives an empty string rather than an error.
        assertEquals("", f.formatCurrency("", "USD"));
    }

    @Test
    public void tenderRowsAreParsedAndFavouritesForced() throws Exception {
        // The second entry is a bare string, so the parser keeps only one bean.
        JSONArray rows = new JSONArray("[{\"TenderId\":\"7\",\"FavoriteTenderFlag\":\"0\",\"CurrencyName\":\"INR\"},\"x\"]");
        ArrayList<TenderBean> list = new TenderListParser().parseTenders(new ArrayList<>(), rows, false);
        assertEquals(1, list.size());
        assertEquals("7", list.get(0).getTenderId());
        assertEquals("0", list.get(0).getFavoriteTenderFlag());
        // With the last argument true, the flag is forced to "1" even though the row says "0".
        assertEquals("1", new TenderListParser().parseTenders(new ArrayList<>(), rows, true).get(0).getFavoriteTenderFlag());
    }

    @Test
    public void savedQueriesAreRestoredOnlyWhereMissing() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // The gt query is already saved, so the restorer must leave it alone. The dl query is not
        // saved, so it is filled from the detail entry for CompanyServiceID "1": "pipes" with id
        // "4".
        PrefsHelper.savePref(c, "gt_user_query", "kept");
        PrefsHelper.savePref(c, "gt_user_query_id", "9");
        PrefsHelper.savePref(c, AppConstants.fetchProfileResponseKey, "{\"status_code\":\"200\","
                + "\"queryCountMap\":[{\"CompanyServiceID\":\"1\"},{\"CompanyServiceID\":\"2\"}],"
                + "\"queryCountDetailMap\":[{\"CompanyServiceID\":\"2\",\"DisplayQuery\":\"new\",\"UserEmailServiceQueryId\":\"5\"},"
                + "{\"CompanyServiceID\":\"1\",\"DisplayQuery\":\"pipes\",\"UserEmailServiceQueryId\":\"4\"}]}");
        new UserQueryRestorer().restoreUserQueries(c);
        assertEquals("pipes", PrefsHelper.getPref(c, "dl_user_query"));
        assertEquals("4", PrefsHelper.getPref(c, "dl_user_query_id"));
        assertEquals("kept", PrefsHelper.getPref(c, "gt_user_query"));
    }

    @Test
    public void logoutClearsSessionButKeepsMobileNumber() {
        Activity a = Robolectric.buildActivity(Activity.class).get();
        PrefsHelper.savePref(a, "token", "t");
        PrefsHelper.savePref(a, "mobileNoBeforeLogin", "9876543210");
        // The "token" pref is cleared, while "mobileNoBeforeLogin" survives.
        new PrefsCleaner().clearSavedPrefs(a);
        assertNull(PrefsHelper.getPref(a, "token"));
        assertEquals("9876543210", PrefsHelper.getPref(a, "mobileNoBeforeLogin"));
    }

    @Test
    public void resultRowsAreReadByEachParsePathsKeys() throws Exception {
        // The row carries both key spellings. The liked path, parseTenderResults, reads
        // requirementBrief and submissionEndDate. The search path, parseTenderResultsWithSecurity,
        // reads brifDescription, endSubmissionDate and securityCode.
        JSONArray rows = new JSONArray("[{\"tenderId\":\"R1\",\"requirementBrief\":\"liked\",\"brifDescription\":\"searched\","
                + "\"submissionEndDate\":\"01-01-2025\",\"endSubmissionDate\":\"02-01-2025\",\"securityCode\":\"S9\"},\"x\"]");
        TenderResultBean liked = new TenderResultParser().parseTenderResults(new ArrayList<>(), rows, true).get(0);
        assertEquals("liked", liked.getBrifDescription());
        assertEquals("01-01-2025", liked.getEndSubmissionDate());
        ArrayList<TenderResultBean> searched = new TenderResultParser().parseTenderResultsWithSecurity(new ArrayList<>(), rows, false);
        assertEquals(1, searched.size());
        assertEquals("searched", searched.get(0).getBrifDescription());
        assertEquals("02-01-2025", searched.get(0).getEndSubmissionDate());
        assertEquals("S9", searched.get(0).getSecurityCode());
        // A null array gives an empty list instead of throwing.
        assertEquals(0, new TenderResultParser().parseTenderResults(new ArrayList<>(), null, false).size());
    }

    @Test
    public void searchScopeComesFromSavedTypeElseSimCountry() {
        Context c = RuntimeEnvironment.getApplication();
        // With no "searchInType" saved, location "IN" gives "1" and "us" gives "2".
        PrefsHelper.savePref(c, "mobile_location", "IN");
        assertEquals("1", AnalyticsUtils.getSearchInType(c));
        PrefsHelper.savePref(c, "mobile_location", "us");
        assertEquals("2", AnalyticsUtils.getSearchInType(c));
        PrefsHelper.savePref(c, "mobile_location", "in");
        // A saved "searchInType" takes priority over the location.
        PrefsHelper.savePref(c, "searchInType", "2");
        assertEquals("2", AnalyticsUtils.getSearchInType(c));
    }
}
