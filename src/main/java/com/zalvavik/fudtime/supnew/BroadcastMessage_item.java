/*
 * Plain mutable record pairing a document id and receiver uid with an Uploading instance.
 */
package com.zalvavik.fudtime.supnew;

import com.zalvavik.fudtime.UploadToServer.Uploading;

public class BroadcastMessage_item {
    public String DocumentId;
    public Uploading uploader;
    public String ReceiverUid;
}
