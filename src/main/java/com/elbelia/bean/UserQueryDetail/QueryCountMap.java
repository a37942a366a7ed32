/*
 * Maps one JSON entry that pairs a CompanyServiceID with its QueryCount, both kept as strings,
 * through Jackson; unknown keys are collected into a map and written back out when the object is
 * serialized.
 */
package com.elbelia.bean.UserQueryDetail;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.HashMap;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "CompanyServiceID",
        "QueryCount"
})
public class QueryCountMap {

    @JsonProperty("CompanyServiceID")
    private String companyServiceID;
    // Held as a String, not a number, so with Jackson's default coercion a JSON number such as 3
    // is read as "3", and callers must parse it before doing arithmetic.
    @JsonProperty("QueryCount")
    private String queryCount;
    // Not itself a JSON property; only the any-getter and any-setter reach it.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<>();

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    @JsonProperty("CompanyServiceID")
    public String getCompanyServiceID() {
        return companyServiceID;
    }

    @JsonProperty("QueryCount")
    public String getQueryCount() {
        return queryCount;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    @JsonProperty("CompanyServiceID")
    public void setCompanyServiceID(String companyServiceID) {
        this.companyServiceID = companyServiceID;
    }

    @JsonProperty("QueryCount")
    public void setQueryCount(String queryCount) {
        this.queryCount = queryCount;
    }
}
