/*
 * Maps one JSON entry holding CompanyServiceID, UserEmailServiceQueryId and DisplayQuery to fields
 * with lower-case Java names through Jackson, and keeps any other keys in a map that is written
 * back out as top-level keys. It implements Serializable, so Java serialization succeeds only if
 * every value stored in that map is serializable too.
 */
package com.elbelia.bean.UserQueryDetail;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The output order puts UserEmailServiceQueryId before DisplayQuery, unlike the order of the
 * fields, and any null property is left out.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "CompanyServiceID",
        "UserEmailServiceQueryId",
        "DisplayQuery"
})
public class QueryCountDetailMap implements Serializable {

    @JsonProperty("CompanyServiceID")
    private String companyServiceID;
    @JsonProperty("DisplayQuery")
    private String displayQuery;
    @JsonProperty("UserEmailServiceQueryId")
    private String userEmailServiceQueryId;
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

    @JsonProperty("DisplayQuery")
    public String getDisplayQuery() {
        return displayQuery;
    }

    @JsonProperty("UserEmailServiceQueryId")
    public String getUserEmailServiceQueryId() {
        return userEmailServiceQueryId;
    }

    // Jackson calls this for each key with no matching property; a repeated key keeps its last
    // value.
    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    @JsonProperty("CompanyServiceID")
    public void setCompanyServiceID(String companyServiceID) {
        this.companyServiceID = companyServiceID;
    }

    @JsonProperty("DisplayQuery")
    public void setDisplayQuery(String displayQuery) {
        this.displayQuery = displayQuery;
    }

    @JsonProperty("UserEmailServiceQueryId")
    public void setUserEmailServiceQueryId(String userEmailServiceQueryId) {
        this.userEmailServiceQueryId = userEmailServiceQueryId;
    }

}
