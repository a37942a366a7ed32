/*
 * Holds the offer reply's status and offer list; its status getters override WebResponse's so that
 * they return the fields declared here.
 */
package com.elbelia.bean;

import java.util.List;

/**
 * The FetchPromotionalOfferDetail reply as Gson reads it: status_code, status_msg, offerList.
 */
public class PromotionOfferModel extends WebResponse {
    private String status_code;
    private String status_msg;
    private List<OfferModel> offerList;

    @Override
    public String getStatus_code() {
        return status_code;
    }

    @Override
    public String getStatus_msg() {
        return status_msg;
    }

    /**
     * Stays null unless the field has been filled.
     */
    public List<OfferModel> getOfferList() {
        return offerList;
    }
}
