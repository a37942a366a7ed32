package com.elbelia.bean;

/**
 * Filled by Gson in FetchCityResponse, so the field names are the reply's keys.
 */
public class CityBean {
    private String CityID;
    private String CityName;

    public String getCityID() {
        return CityID;
    }

    public String getCityName() {
        return CityName;
    }

    @Override
    public String toString() {
        return CityName;
    }
}
