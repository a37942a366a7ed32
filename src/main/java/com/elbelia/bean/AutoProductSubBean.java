package com.elbelia.bean;

/**
 * A category suggestion: Type is SubIndustry, Product, Keyword, or WordSearch for free text.
 */
public class AutoProductSubBean {
    private String Id;
    private String Name;
    private String Type;

    public String getId() {
        return Id;
    }

    public void setId(String id) {
        this.Id = id;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        this.Name = name;
    }

    public String getType() {
        return Type;
    }

    public void setType(String type) {
        this.Type = type;
    }
}
