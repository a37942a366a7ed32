/*
 * Keyword suggestion whose id can be set but not read back here; only the name has a getter.
 */
package com.elbelia.bean;

public class AutoSuggestKeywordBean {
    private String KeywordId;
    private String KeywordName;

    public void setKeywordId(String keywordId) {
        this.KeywordId = keywordId;
    }

    public String getKeywordName() {
        return KeywordName;
    }

    public void setKeywordName(String keywordName) {
        this.KeywordName = keywordName;
    }
}
