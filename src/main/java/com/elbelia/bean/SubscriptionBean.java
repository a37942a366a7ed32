/*
 * Plan record that can travel in an Intent or a Bundle as a Serializable; the plan values are kept
 * as the strings received, next to one local selection flag.
 */
package com.elbelia.bean;

import java.io.Serializable;

/**
 * A subscription plan. Adapters key HashMaps on it while isSelected changes, so equals and
 * hashCode stay Object's.
 */
public class SubscriptionBean implements Serializable {
    private String SubscriptionPlanID;
    private String PlanName;
    /**
     * Amount is text, so parse it before any arithmetic or size comparison, because string order
     * differs from numeric order ("100" sorts before "20").
     */
    private String Amount;
    private String Brief;
    /**
     * Write-only in this class: it has no getter.
     */
    private String ValidityInMonths;
    private boolean isSelected;

    public String getSubscriptionPlanID() {
        return SubscriptionPlanID;
    }

    public void setSubscriptionPlanID(String subscriptionPlanID) {
        this.SubscriptionPlanID = subscriptionPlanID;
    }

    public String getPlanName() {
        return PlanName;
    }

    public void setPlanName(String planName) {
        this.PlanName = planName;
    }

    public String getAmount() {
        return Amount;
    }

    public void setAmount(String amount) {
        this.Amount = amount;
    }

    public String getBrief() {
        return Brief;
    }

    public void setBrief(String brief) {
        this.Brief = brief;
    }

    public void setValidityInMonths(String validityInMonths) {
        this.ValidityInMonths = validityInMonths;
    }

    public boolean isSelected() {
        return isSelected;
    }

    /**
     * Pairs with isSelected(); it changes only the flag and leaves the bean's identity-based map
     * placement alone.
     */
    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }
}
