/*
 * Sub-industry record with an id, a name and a write-only display id; toString returns the name.
 */
package com.elbelia.bean;

/**
 * Used as a HashMap key by identity, so equals and hashCode stay Object's.
 */
public class SubIndustryBean {
    private String SubIndustryId;
    private String SubIndustryName;
    /**
     * It is only set here and is never read back by any method of this class.
     */
    private String DisplayTopSubIndustryID;

    public String getSubIndustryId() {
        return SubIndustryId;
    }

    public void setSubIndustryId(String subIndustryId) {
        this.SubIndustryId = subIndustryId;
    }

    public String getSubIndustryName() {
        return SubIndustryName;
    }

    public void setSubIndustryName(String subIndustryName) {
        this.SubIndustryName = subIndustryName;
    }

    public void setDisplayTopSubIndustryID(String displayTopSubIndustryID) {
        this.DisplayTopSubIndustryID = displayTopSubIndustryID;
    }

    /**
     * CategoryListAdapter reads getSubIndustryName directly, so this toString serves only widgets
     * that label their items by it.
     */
    @Override
    public String toString() {
        return SubIndustryName;
    }
}
