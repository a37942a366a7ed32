/*
 * Maps a JSON reply holding status_code, status_msg and two lists, queryCountMap and
 * queryCountDetailMap, to and from Java objects through Jackson annotations. Any JSON key that
 * matches no named property goes through setAdditionalProperty into a map, and the any-getter
 * writes those keys back out as top-level fields on serializing, so unknown keys survive a read
 * followed by a write. Null properties are dropped on output, and the named ones are written in
 * the listed order.
 */
package com.elbelia.bean.UserQueryDetail;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "status_code",
        "status_msg",
        "queryCountMap",
        "queryCountDetailMap"
})
public class FetchUserQueryDetailModel {

    @JsonProperty("status_code")
    private String statusCode;
    @JsonProperty("status_msg")
    private String statusMsg;
    // Starts as an empty list, so if the input has no queryCountMap key the getter returns an
    // empty list; an explicit JSON null passes null to the setter instead.
    @JsonProperty("queryCountMap")
    private List<QueryCountMap> queryCountMap = new ArrayList<>();
    @JsonProperty("queryCountDetailMap")
    private List<QueryCountDetailMap> queryCountDetailMap = new ArrayList<>();
    // Not a JSON property itself; its entries are reached only through the any-getter and
    // any-setter below.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<>();

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    @JsonProperty("queryCountDetailMap")
    public List<QueryCountDetailMap> getQueryCountDetailMap() {
        return queryCountDetailMap;
    }

    @JsonProperty("queryCountMap")
    public List<QueryCountMap> getQueryCountMap() {
        return queryCountMap;
    }

    @JsonProperty("status_code")
    public String getStatusCode() {
        return statusCode;
    }

    @JsonProperty("status_msg")
    public String getStatusMsg() {
        return statusMsg;
    }

    // A key seen twice keeps its last value, because put overwrites the earlier entry.
    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    @JsonProperty("queryCountDetailMap")
    public void setQueryCountDetailMap(List<QueryCountDetailMap> queryCountDetailMap) {
        this.queryCountDetailMap = queryCountDetailMap;
    }

    @JsonProperty("queryCountMap")
    public void setQueryCountMap(List<QueryCountMap> queryCountMap) {
        this.queryCountMap = queryCountMap;
    }

    @JsonProperty("status_code")
    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    @JsonProperty("status_msg")
    public void setStatusMsg(String statusMsg) {
        this.statusMsg = statusMsg;
    }

}
