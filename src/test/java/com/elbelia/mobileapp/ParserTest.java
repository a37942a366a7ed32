/*
 * Checks that the JSON readers for cities, subscription rows, complaint tickets and complaint
 * types turn literal server replies into beans, under the Robolectric runner. Each test feeds a
 * hand-written string or JSONArray and asserts the fields and order of what comes back. The inputs
 * include bodies that are not JSON, replies without a list, and arrays with stray non-object
 * entries.
 */
package com.elbelia.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.elbelia.bean.ComplaintChangeBean;
import com.elbelia.bean.CreateComplaintBean;
import com.elbelia.bean.FetchCityResponse;
import com.elbelia.bean.SubscriptionDetailBean;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ParserTest {

    /**
     * A valid reply gives the status and the first city, whose toString is its name. A non-JSON
     * body makes getObject itself return null. A JSON reply without a "response" array returns an
     * object whose city list is null, so a caller has two nulls to check.
     */
    @Test
    public void cityReplyIsReadOrRejected() {
        FetchCityResponse r = FetchCityResponse.getObject(
                "{\"status_code\":\"200\",\"response\":[{\"CityID\":\"301\",\"CityName\":\"Ahmedabad\"}]}");
        assertEquals("200", r.getStatusCode());
        assertEquals("301", r.getCity().get(0).getCityID());
        assertEquals("Ahmedabad", r.getCity().get(0).toString());
        assertNull(FetchCityResponse.getObject("<html>Service unavailable</html>"));
        assertNull(FetchCityResponse.getObject("{\"status_code\":\"103\"}").getCity());
    }

    @Test
    public void subscriptionRowsAreReadAndNonObjectsSkipped() throws Exception {
        // The array holds one object and the string "x". The parser skips the non-object, so
        // exactly one row results.
        ArrayList<SubscriptionDetailBean> rows = new SubscriptionDetailParser().parse(new JSONArray(
                "[{\"ServiceName\":\"India\",\"ServiceExpiryDate\":\"31-03-2025\",\"FinalAmount\":\"25000\"},\"x\"]"));
        assertEquals(1, rows.size());
        assertEquals("India", rows.get(0).getServiceName());
        assertEquals("31-03-2025", rows.get(0).getServiceExpiryDate());
    }

    @Test
    public void ticketsAndComplaintTypesKeepServerOrder() throws Exception {
        // The number 1 between the two tickets is dropped. The second ticket has only an id and
        // still yields a bean, so missing fields do not drop a row.
        ArrayList<ComplaintChangeBean> tickets = new ComplaintChangeParser().parseComplaintChanges(new JSONArray(
                "[{\"TicketId\":\"TK1\",\"TicketStatus\":\"Open\",\"EmployeeContactNo\":\"99\"},1,{\"TicketId\":\"TK2\"}]"));
        assertEquals(2, tickets.size());
        assertEquals("Open", tickets.get(0).getTicketStatus());
        assertEquals("99", tickets.get(0).getEmployeeContactNo());
        assertEquals("TK2", tickets.get(1).getTicketId());
        // Types arrive with ids 2 then 1 and come back in that order, so the parser keeps server
        // order and does not sort by id.
        ArrayList<CreateComplaintBean> types = new ComplaintTypeParser().parseComplaintTypes(new JSONArray(
                "[{\"ComplaintTypeId\":\"2\",\"ComplaintType\":\"Late data\"},{\"ComplaintTypeId\":\"1\",\"ComplaintType\":\"Wrong data\"}]"));
        assertEquals("2", types.get(0).getComplaintTypeId());
        assertEquals("Wrong data", types.get(1).getComplaintType());
    }
}
