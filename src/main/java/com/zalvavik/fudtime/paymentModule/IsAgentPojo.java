package com.zalvavik.fudtime.paymentModule;

/**
 * The server's answer to isAgent: errNum "0" for an agent, "1" for a customer.
 */
public class IsAgentPojo {
    private String errNum;
    private String message;

    public String getErrNum() { return errNum; }
    public void setErrNum(String errNum) { this.errNum = errNum; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
}
