/*
 * Holds one row of the chat list as plain get/set properties: the peer's uid, name and picture,
 * the chat document id, and the newest message with its time and unread count, all as strings. A
 * separate boolean marks unread. Nothing here checks or derives a value, so whoever fills the row
 * sets what each field means.
 */
package com.zalvavik.fudtime.ChatModule_Socket;

/**
 * One row of the chats tab: a conversation, its peer and its newest message.
 */
public class ChatList_Chat_Item {
    private String receiverUid;
    private String receiverName;
    private String documentId;
    private String receiverImageUrl;
    private String newMessageTime;
    private String newMessage;
    /**
     * The count is a string, not a number, like the "newMessageCount" field the document store
     * keeps (for example "0" once the chat is viewed).
     */
    private String newMessageCount;

    public String getReceiverUid() { return receiverUid; }
    public void setReceiverUid(String receiverUid) { this.receiverUid = receiverUid; }
    public String getReceiverName() { return receiverName; }
    public void setReceiverName(String receiverName) { this.receiverName = receiverName; }
    public String getDocumentId() { return documentId; }
    public void setDocumentId(String documentId) { this.documentId = documentId; }
    public String getReceiverImageUrl() { return receiverImageUrl; }
    public void setReceiverImageUrl(String receiverImageUrl) { this.receiverImageUrl = receiverImageUrl; }
    public String getNewMessageTime() { return newMessageTime; }
    public void setNewMessageTime(String newMessageTime) { this.newMessageTime = newMessageTime; }
    public String getNewMessage() { return newMessage; }
    public void setNewMessage(String newMessage) { this.newMessage = newMessage; }
    public String getNewMessageCount() { return newMessageCount; }
    public void setNewMessageCount(String newMessageCount) { this.newMessageCount = newMessageCount; }
    /**
     * The trailing underscore keeps this unread flag apart from the newMessage preview text;
     * hasNewMessage and sethasNewMessage reach only this boolean.
     */
    private boolean newMessage_;

    public boolean hasNewMessage() { return newMessage_; }
    public void sethasNewMessage(boolean hasNewMessage) { this.newMessage_ = hasNewMessage; }
}
