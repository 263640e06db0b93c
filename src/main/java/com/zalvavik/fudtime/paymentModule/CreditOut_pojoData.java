/*
 * Holds one spending as three strings: transaction id, date and charge. The charge stays text, so
 * any arithmetic on it needs parsing first.
 */
package com.zalvavik.fudtime.paymentModule;

/**
 * One spending of credits.
 */
public class CreditOut_pojoData {
    private String txnId;
    private String date;
    private String charge;

    public String getTxnId() { return txnId; }
    public void setTxnId(String txnId) { this.txnId = txnId; }
    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }
    public String getCharge() { return charge; }
    public void setCharge(String charge) { this.charge = charge; }
}
