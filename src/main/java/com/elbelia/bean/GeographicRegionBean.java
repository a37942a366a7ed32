/*
 * Region id and name pair, read and written through getters and setters; toString returns the name
 * for widgets that label their items that way.
 */
package com.elbelia.bean;

public class GeographicRegionBean {
    private String RegionID;
    private String RegionName;

    public String getRegionID() {
        return RegionID;
    }

    public void setRegionID(String regionID) {
        this.RegionID = regionID;
    }

    public String getRegionName() {
        return RegionName;
    }

    public void setRegionName(String regionName) {
        this.RegionName = regionName;
    }

    @Override
    public String toString() {
        return RegionName;
    }
}
