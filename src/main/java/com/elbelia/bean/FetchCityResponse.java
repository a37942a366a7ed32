package com.elbelia.bean;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * The FetchCity / FetchCityMultipleState reply: {"status_code":"200","response":[{"CityID","CityName"}]}.
 */
public class FetchCityResponse {
    @SerializedName("status_code")
    private String statusCode;
    @SerializedName("response")
    private ArrayList<CityBean> city;

    /**
     * Returns null when the text is not a JSON object of this shape.
     */
    public static FetchCityResponse getObject(String json) {
        try {
            return new Gson().fromJson(json, FetchCityResponse.class);
        } catch (JsonParseException e) {
            return null;
        }
    }

    public String getStatusCode() {
        return statusCode;
    }

    public ArrayList<CityBean> getCity() {
        return city;
    }
}
