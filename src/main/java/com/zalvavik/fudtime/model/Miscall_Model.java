/*
 * Holds one call-log entry as plain strings, each with a getter and a setter that do no checks or
 * conversion.
 */
package com.zalvavik.fudtime.model;

/**
 * One entry of the call log.
 */
public class Miscall_Model {
    private String number;
    private String to_from;
    /**
     * time and call_Type stay as text, so any parsing or comparison of them as numbers or kinds is
     * left to callers.
     */
    private String time;
    private String pictureUrl;
    private String receive_called;
    private String call_Type;
    private String id;

    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getTo_from() { return to_from; }
    public void setTo_from(String to_from) { this.to_from = to_from; }
    public String getTime() { return time; }
    public void setTime(String time) { this.time = time; }
    public String getPictureUrl() { return pictureUrl; }
    public void setPictureUrl(String pictureUrl) { this.pictureUrl = pictureUrl; }
    public String getReceive_called() { return receive_called; }
    public void setReceive_called(String receive_called) { this.receive_called = receive_called; }
    public String getCall_Type() { return call_Type; }
    public void setCall_Type(String call_Type) { this.call_Type = call_Type; }
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
}
