/*
 * Holds one users-tab row as plain strings with getters and setters and no conversion. Unlike
 * Agents_pojo it has no decoding helper, so the Base64 name comes back as stored.
 */
package com.zalvavik.fudtime.paymentModule;

/**
 * One row of the users tab: a department header (type "0") or a user (type "1"); the name arrives Base64 encoded.
 */
public class Users_pojo {
    private String type;
    private String msisdn;
    /**
     * name and realName are separate fields, and nothing here derives one from the other.
     */
    private String name;
    private String realName;
    private String profilePic;
    private String deptName;
    private String onlineStatus;
    private String status;
    private String id;

    /**
     * type is kept as text and never parsed, so row-kind checks compare strings.
     */
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getMsisdn() { return msisdn; }
    public void setMsisdn(String msisdn) { this.msisdn = msisdn; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getRealName() { return realName; }
    public void setRealName(String realName) { this.realName = realName; }
    public String getProfilePic() { return profilePic; }
    public void setProfilePic(String profilePic) { this.profilePic = profilePic; }
    public String getDeptName() { return deptName; }
    public void setDeptName(String deptName) { this.deptName = deptName; }
    public String getOnlineStatus() { return onlineStatus; }
    public void setOnlineStatus(String onlineStatus) { this.onlineStatus = onlineStatus; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
}
