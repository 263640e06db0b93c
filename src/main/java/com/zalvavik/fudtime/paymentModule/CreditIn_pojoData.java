/*
 * Holds one credit purchase as strings: id, date, plan name, credits and plan cost, with credits
 * and cost left as text for callers to parse.
 */
package com.zalvavik.fudtime.paymentModule;

import com.google.gson.annotations.SerializedName;

/**
 * One purchase of credits.
 */
public class CreditIn_pojoData {
    /**
     * Gson fills id from the JSON key _id, and id has a getter but no setter, so only
     * deserialization sets it.
     */
    @SerializedName("_id")
    private String id;
    private String date;
    private String planName;
    private String credits;
    private String planCost;

    public String getId() { return id; }
    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }
    public String getPlanName() { return planName; }
    public void setPlanName(String planName) { this.planName = planName; }
    public String getCredits() { return credits; }
    public void setCredits(String credits) { this.credits = credits; }
    public String getPlanCost() { return planCost; }
    public void setPlanCost(String planCost) { this.planCost = planCost; }
}
