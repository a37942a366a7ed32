/*
 * Tests ApiClient against a local Server by pointing the static AppConstants.serviceUrl at it. The
 * @After method restores the original URL, because the field is shared by every later test.
 */
package api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import app.tender247.util.AppConstants;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.Server;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    private final String serviceUrl = AppConstants.serviceUrl;

    @After
    public void restoreServiceUrl() {
        AppConstants.serviceUrl = serviceUrl;
    }

    @Test
    public void repliesReachTheCallerAndFailuresGiveEmpty() throws Exception {
        Server server = Server.start(0);
        AppConstants.serviceUrl = server.url();
        // Both a post and a get reach the server, and the JSON replies come back as strings.
        JSONObject login = new JSONObject(new ApiClient().post("UserLogin", "{\"EmailID\":\"asha@example.com\",\"Password\":\"secret1\"}"));
        JSONObject types = new JSONObject(new ApiClient().getRequest("FetchTicketCompalinTypeDetail"));
        server.stop();
        assertEquals("1001", login.getString("UserId"));
        assertFalse(login.getString("token").isEmpty());
        assertEquals("200", types.getString("status_code"));
        // Once the server is stopped, the post fails and ApiClient returns "" instead of throwing.
        assertEquals("", new ApiClient().post("UserLogin", "{}"));
        // A URL with an invalid host also ends in "" instead of an exception.
        AppConstants.serviceUrl = "no host/";
        assertEquals("", new ApiClient().getRequest("FetchCountry"));
    }
}
