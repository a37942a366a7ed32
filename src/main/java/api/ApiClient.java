/*
 * Sends blocking HTTP requests to AppConstants.serviceUrl plus a method name through one
 * OkHttpClient per instance and returns the reply body as a string; post sends JSON, getRequest
 * sends none, and both go through call.
 */
package api;

import app.tender247.util.AppConstants;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ApiClient {

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final OkHttpClient okHttpClient = new OkHttpClient();

    public ApiClient() {
    }

    public String post(String method, String json) {
        return call(method, json);
    }

    public String getRequest(String method) {
        return call(method, null);
    }

    // POSTs the JSON (GET without it) to serviceUrl + method; the reply body, or "" on any failure.
    private String call(String method, String json) {
        try {
            Request request = new Request.Builder().url(AppConstants.serviceUrl + method)
                    .method(json == null ? "GET" : "POST", json == null ? null : RequestBody.create(json, JSON)).build();
            try (Response response = okHttpClient.newCall(request).execute()) {
                // The HTTP status isn't checked, so an error reply's body comes back as text too;
                // execute() blocks, so callers must run this off the main thread.
                return response.body().string();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
