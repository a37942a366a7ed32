/*
 * Holds one pair of strings, tenderDetLabel and tenderDetRec, each set and read independently, for
 * one line of tender detail.
 */
package com.elbelia.bean;

public class TenderDetailBean {
    private String tenderDetLabel;
    private String tenderDetRec;

    public String getTenderDetLabel() {
        return tenderDetLabel;
    }

    public void setTenderDetLabel(String tenderDetLabel) {
        this.tenderDetLabel = tenderDetLabel;
    }

    public String getTenderDetRec() {
        return tenderDetRec;
    }

    public void setTenderDetRec(String tenderDetRec) {
        this.tenderDetRec = tenderDetRec;
    }
}
