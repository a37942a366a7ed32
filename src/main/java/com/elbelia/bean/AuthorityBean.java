/*
 * Immutable id and name pair; toString gives the name, so list widgets that label their items by
 * toString show it.
 */
package com.elbelia.bean;

/**
 * An authority ownership type (OrganizationTypeId, OrganizationTypeName).
 */
public class AuthorityBean {
    private String id;
    private String name;

    public AuthorityBean(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
