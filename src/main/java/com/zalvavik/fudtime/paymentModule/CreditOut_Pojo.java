/*
 * Wraps the spending-history answer: errNum and message as text, and the spendings as an array of
 * CreditOut_pojoData that is stored and returned as the same array reference.
 */
package com.zalvavik.fudtime.paymentModule;

/**
 * The server's list of the user's spendings.
 */
public class CreditOut_Pojo {
    private String errNum;
    private String message;
    private CreditOut_pojoData[] data;

    public String getErrNum() { return errNum; }
    public void setErrNum(String errNum) { this.errNum = errNum; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public CreditOut_pojoData[] getData() { return data; }
    public void setData(CreditOut_pojoData[] data) { this.data = data; }
}
