/*
 * Holds one row of the credits list, either the balance header or a plan, with every field stored
 * as the string read from JSON. itemType picks the kind of row: "0" uses only balance, while "1"
 * uses the plan fields. Being Serializable lets it travel in a Bundle or Intent extra. toString
 * leaves out planDetail, balance and itemType.
 */
package com.zalvavik.fudtime.paymentModule;

import java.io.Serializable;

public class Plans implements Serializable {
    private String balance;
    private String planCost;

    private String planName;

    private String _id;

    private String credits;

    private String planDetail;

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    /**
     * Must be set before the row reaches CreditsAdapter, whose getItemViewType calls equals on it.
     */
    private String itemType;


    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }


    public String getPlanCost ()
    {
        return planCost;
    }

    public void setPlanCost (String planCost)
    {
        this.planCost = planCost;
    }

    public String getPlanName ()
    {
        return planName;
    }

    public void setPlanName (String planName)
    {
        this.planName = planName;
    }

    public String get_id () {

        return _id;
    }

    public void set_id (String _id) {
        this._id = _id;
    }

    public String getCredits ()
    {
        return credits;
    }

    public void setCredits (String credits)
    {
        this.credits = credits;
    }

    public String getPlanDetail() {
        return planDetail;
    }

    public void setPlanDetail(String planDetail) {
        this.planDetail = planDetail;
    }

    @Override
    public String toString()
    {
        return "ClassPojo [planCost = "+planCost+", planName = "+planName+", _id = "+_id+", credits = "+credits+"]";
    }
}
