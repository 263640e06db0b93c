/*
 * Wraps the purchase-history answer: errNum and message as text, and the purchases as an array of
 * CreditIn_pojoData that is stored and returned as the same array reference.
 */
package com.zalvavik.fudtime.paymentModule;

/**
 * The server's list of the user's credit purchases.
 */
public class CreditIn_pojo {
    private String errNum;
    private String message;
    private CreditIn_pojoData[] data;

    public String getErrNum() { return errNum; }
    public void setErrNum(String errNum) { this.errNum = errNum; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public CreditIn_pojoData[] getData() { return data; }
    public void setData(CreditIn_pojoData[] data) { this.data = data; }
}
