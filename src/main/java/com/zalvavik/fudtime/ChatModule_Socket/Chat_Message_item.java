/*
 * A mutable record of one message, read by ChatMessagesScreen and ChatMessageAdapter.
 * ChatMessagesScreen.item fills it from a stored map and puts the content into exactly one of
 * textMessage, imagePath, videoPath, placeInfo, contactInfo or audioPath, chosen by messageType.
 * Delivery and download fields change afterwards as acknowledgements and downloads arrive, and
 * viewHolder ties the record to whichever bubble shows it at the moment. No setter checks its
 * input.
 */
package com.zalvavik.fudtime.ChatModule_Socket;

import android.support.v7.widget.RecyclerView;

/**
 * One message of a conversation as ChatMessageAdapter shows it. Media keep their remote address
 * until downloaded and their local path after.
 */
public class Chat_Message_item {
    /** The bubble that shows this message now, so a download can update it. */
    public RecyclerView.ViewHolder viewHolder;

    /**
     * Values stay in their stored string form. messageType is "0" for text. deliveryStatus is "0"
     * when a message is sent and "3" once the peer's text has been acknowledged as seen. messageId
     * doubles as the send timestamp for own messages.
     */
    private String messageType, senderName, TS, textMessage, imagePath, thumbnailPath, size, receiverUid, messageId,
            videoPath, placeInfo, contactInfo, audioPath, deliveryStatus, msgDoc;
    /**
     * self is true for messages this user sent. The chat screen uses it to decide what to
     * acknowledge and which messages get thumbnails.
     */
    private boolean self, isclick, isDate;
    /**
     * downloadStatus holds one of ChatMessageAdapter's download constants, and item() uses
     * DOWNLOAD_WAIT when the store has none. The two sizes are plain counters that this class
     * neither checks nor relates to each other.
     */
    private int downloadStatus, downloadedSize, downloadedTotalSize;

    public String getMessageType() { return messageType; }
    public void setMessageType(String messageType) { this.messageType = messageType; }
    public boolean isSelf() { return self; }
    public void setIsSelf(boolean self) { this.self = self; }
    public String getSenderName() { return senderName; }
    public void setSenderName(String senderName) { this.senderName = senderName; }
    public String getTS() { return TS; }
    public void setTS(String TS) { this.TS = TS; }
    public String getTextMessage() { return textMessage; }
    public void setTextMessage(String textMessage) { this.textMessage = textMessage; }
    public String getImagePath() { return imagePath; }
    public void setImagePath(String imagePath) { this.imagePath = imagePath; }
    public int getDownloadStatus() { return downloadStatus; }
    public void setDownloadStatus(int downloadStatus) { this.downloadStatus = downloadStatus; }
    public String getThumbnailPath() { return thumbnailPath; }
    public void setThumbnailPath(String thumbnailPath) { this.thumbnailPath = thumbnailPath; }
    public String getSize() { return size; }
    public void setSize(String size) { this.size = size; }
    public String getReceiverUid() { return receiverUid; }
    public void setReceiverUid(String receiverUid) { this.receiverUid = receiverUid; }
    public String getMessageId() { return messageId; }
    public void setMessageId(String messageId) { this.messageId = messageId; }
    public String getVideoPath() { return videoPath; }
    public void setVideoPath(String videoPath) { this.videoPath = videoPath; }
    public int getDownloadedSize() { return downloadedSize; }
    public void setDownloadedSize(int downloadedSize) { this.downloadedSize = downloadedSize; }
    public int getDownloadedTotalSize() { return downloadedTotalSize; }
    public void setDownloadedTotalSize(int downloadedTotalSize) { this.downloadedTotalSize = downloadedTotalSize; }
    public String getPlaceInfo() { return placeInfo; }
    public void setPlaceInfo(String placeInfo) { this.placeInfo = placeInfo; }
    public String getContactInfo() { return contactInfo; }
    public void setContactInfo(String contactInfo) { this.contactInfo = contactInfo; }
    public String getAudioPath() { return audioPath; }
    public void setAudioPath(String audioPath) { this.audioPath = audioPath; }
    public String getDeliveryStatus() { return deliveryStatus; }
    public void setDeliveryStatus(String deliveryStatus) { this.deliveryStatus = deliveryStatus; }
    public String getMsgDoc() { return msgDoc; }
    public void setMsgDoc(String msgDoc) { this.msgDoc = msgDoc; }
    public void setIsclick(boolean isclick) { this.isclick = isclick; }
    public void setIsDate(boolean isDate) { this.isDate = isDate; }
}
