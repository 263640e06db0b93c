package com.zalvavik.fudtime.supnew;

/**
 * One synced contact: who is a user of the service, as the phone names them.
 */
public class ContactsSocketPojo {
    private String uid;
    private String firstName;
    private String avatarImageUrl;
    private String status;

    public String getUid() { return uid; }
    public void setUid(String uid) { this.uid = uid; }
    public String getFirstName() { return firstName; }
    public void setFirstName(String firstName) { this.firstName = firstName; }
    public String getAvatarImageUrl() { return avatarImageUrl; }
    public void setAvatarImageUrl(String avatarImageUrl) { this.avatarImageUrl = avatarImageUrl; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
}
