/*
 * Holds an organization id and name that are set only in the constructor, since there are no
 * setters; toString returns just the name, so anything that displays the object through toString
 * shows the name alone.
 */
package com.elbelia.bean;

public class TenderingBean {
    private String organizationId;
    private String OrganizationName;

    public TenderingBean(String organizationId, String organizationName) {
        this.organizationId = organizationId;
        this.OrganizationName = organizationName;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public String getOrganizationName() {
        return OrganizationName;
    }

    @Override
    public String toString() {
        return OrganizationName;
    }
}
