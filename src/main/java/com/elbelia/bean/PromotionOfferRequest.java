package com.elbelia.bean;

/**
 * Body of FetchPromotionalOfferDetail when the offer, not the slider, is wanted. Gson writes the
 * fields under these names.
 */
public class PromotionOfferRequest {
    private String GETSLIDER = "FALSE";
    private String DeviceType = "Android";
}
