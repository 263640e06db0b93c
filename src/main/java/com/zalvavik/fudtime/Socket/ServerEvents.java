package com.zalvavik.fudtime.Socket;

public enum ServerEvents {

    GetHeartbeat("Heartbeat"), GetMessageResponseFromServer("MessageRes"), SendMessageToServer(
            "Message"), ChatHistory("GetMessages"), DoubleTick(
            "MessageStatusUpdate"), MessageAck("MessageAck"), AcknowledgementHistory(
            "GetMessageAcks"), getCurrentTimeStatus(
            "getCurrentTimeStatus"), ChangeOnlineStatus("ChangeOnlineStatus"), changeSt("changeSt"), typing("typing");
    public String value;

    ServerEvents(String value) {
        this.value = value;
    }



}
