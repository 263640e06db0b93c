/*
 * Each constant carries the event name string that is actually sent, kept in its value field. For
 * example, Uploading emits sendMessageToServer.value, which is "Message", once an upload succeeds.
 */
package com.zalvavik.fudtime.ChatModule_Socket;

public enum ServerEvents {

    GetHeartbeat("Heartbeat"), getMessageResponseFromServer("MessageRes"), sendMessageToServer(
            "Message"), chatHistory("GetMessages"), DoubleTick(
            "MessageStatusUpdate"), messageAck("MessageAck"), AcknowledgementHistory(
            "GetMessageAcks"), getCurrentTimeStatus(
            "getCurrentTimeStatus"), ChangeOnlineStatus("ChangeOnlineStatus"), changeSt("changeSt"), typing("typing"),
            makeAgent("makeAgent"), broadcastRequest("broadcastRequest");
    /**
     * The event name passed to emit. It often differs from the constant's name: DoubleTick carries
     * "MessageStatusUpdate".
     */
    public String value;

    ServerEvents(String value) {
        this.value = value;
    }



}
