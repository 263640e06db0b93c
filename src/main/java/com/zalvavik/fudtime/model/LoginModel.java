/*
 * Carries the login answer's fields as plain strings with getters and setters. Name and Status are
 * returned as stored, so callers decode them themselves.
 */
package com.zalvavik.fudtime.model;

/**
 * The server's answer to Login; Name and Status arrive Base64 encoded.
 */
public class LoginModel {
    private String errNum;
    private String message;
    private String fakeId;
    /**
     * Name, Status and ProfilePic keep capitalised field names, so a mapper that matches on field
     * names reads keys spelt the same way.
     */
    private String Name;
    private String Status;
    private String ProfilePic;

    public String getErrNum() { return errNum; }
    public void setErrNum(String errNum) { this.errNum = errNum; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public String getFakeId() { return fakeId; }
    public void setFakeId(String fakeId) { this.fakeId = fakeId; }
    public String getName() { return Name; }
    public void setName(String Name) { this.Name = Name; }
    public String getStatus() { return Status; }
    public void setStatus(String Status) { this.Status = Status; }
    public String getProfilePic() { return ProfilePic; }
    public void setProfilePic(String ProfilePic) { this.ProfilePic = ProfilePic; }
}
