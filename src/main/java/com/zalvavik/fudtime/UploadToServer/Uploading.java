/*
 * Uploads one chat media file, then sends its chat message over the app's emitter. doInBackground
 * resolves the file, names it by message type and enqueues a multipart upload. ProgressRequestBody
 * reports percentages back through onProgressUpdate into the matching on-screen message item. On
 * HTTP 200 the callback fills the message JSON with the encoded file URL, size, sender details and
 * agent flags, then emits sendMessageToServer. Any other status and any JSON error go to
 * onFailure, which shows a network-error toast, and the message is not sent.
 */
package com.zalvavik.fudtime.UploadToServer;

import com.zalvavik.fudtime.utils.Common;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.zalvavik.fudtime.ChatModule_Socket.AppController;
import com.zalvavik.fudtime.ChatModule_Socket.ChatMessagesScreen;
import com.zalvavik.fudtime.ChatModule_Socket.Chat_Message_item;
import com.zalvavik.fudtime.ChatModule_Socket.ServerEvents;
import com.zalvavik.fudtime.R;
import com.zalvavik.fudtime.utils.SessionMgr;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements UploadCallbacks so that ProgressRequestBody, given this task, can report progress and
 * errors.
 */
public class Uploading extends AsyncTask<Void, Void, Void> implements
        ProgressRequestBody.UploadCallbacks {

    /**
     * The percentage runs from 0 to 100. The item is looked up again by msgid on the current
     * ChatMessagesScreen, replacing msg, so progress lands on whatever item that screen now holds.
     * Nothing happens when no screen is open.
     */
    @Override
    public void onProgressUpdate(int percentage) {


        this.progress = percentage;
        if (ChatMessagesScreen.instance != null) {
            msg = ChatMessagesScreen.instance.getMessageItem(msgid);
            if(msg!=null)	msg.setDownloadedSize(percentage);
        }

    }

    /**
     * Progress runs from 0 to 100, and onResponse sets it to 100 for any response, including a
     * failing status.
     */
    public int progress;
    String name;
    Uri fileUri;
    int messageType;
    /**
     * Stays 0 until a 200 response, then holds the local file length.
     */
    public long uploadedsize;
    JSONObject obj;
    Chat_Message_item msg;
    String msgid;

    public Uploading(Uri fileUri, String name, int messageType, JSONObject obj, Chat_Message_item msg) {
        this.fileUri = fileUri;
        this.name = name;
        this.messageType = messageType;
        this.obj = obj;
        this.msg = msg;
        try {
            // If obj has no "id", msgid stays null.
            this.msgid = obj.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(msg!=null){
            // A total of 100 makes the downloaded size read directly as a percentage.
            this.msg.setDownloadedSize(0);
            this.msg.setDownloadedTotalSize(100);
        }
    }

    @Override
    protected Void doInBackground(Void... params) {

        final AppController ac = AppController.getInstance();

        Call<ResponseBody> call = null;
        FileUploadService service = ServiceGenerator.createService(FileUploadService.class);

        File file = FileUtils.getFile(ac, fileUri);

        // The length is captured before upload. It is reported as dataSize, and java.io.File gives
        // 0 when the file is absent.
        final long actualFileSize = file.length();

        String imagename = null;
        // Type 1, or types 100 through 199, give ".jpg"; type 2 gives ".mp4"; type 5 gives ".mp3".
        // Any other type leaves the name null. For example, type 150 with the name "abc" gives
        // "abc.jpg", while type 3 gives null.
        if (messageType != 1 && (messageType < 100 || messageType >= 200)) {
            // Video
            if (messageType == 2) {
                imagename = this.name + ".mp4";
            }
            // Audio
            else if (messageType == 5) {
                imagename = this.name + ".mp3";
            }
        } else {
            // Image
            imagename = this.name + ".jpg";
        }
        ProgressRequestBody requestFile = new ProgressRequestBody(file, this);
        // The form field is "photo" for every media type.
        MultipartBody.Part body = MultipartBody.Part.createFormData("photo",
                imagename, requestFile);

        String descriptionString = ac.getString(R.string.FC_File_Uploading);

        RequestBody description = RequestBody.create(
                MediaType.parse("multipart/form-data"), descriptionString);
        call = service.upload(description, body);
        // doInBackground returns right after enqueueing, so the task finishes before the upload
        // does. Everything that follows happens in this callback.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call,
                                   Response<ResponseBody> response) {
                progress = 100;

                try {
                    if (response == null) {
                        Log.d("response", "response==null!");
                    } else if (response.message() == null) {
                        Log.d("response", "response.message()==null!");
                    } else if (response.body() == null) {
                        Log.d("response", "response.body()==null!");
                    } else {
                        // Reading body().string() consumes the response body, so it can only be
                        // read once.
                        Log.d("response", response.message() + " "
                                + response.body().string());


                    }
                    if (response.code() == 200) {
                        String imgname = null;
                        // This must produce the same file name as the upload step above, because
                        // the payload URL is built from it.
                        if (messageType != 1 && (messageType < 100 || messageType >= 200)) {
                            // Video
                            if (messageType == 2) {
                                imgname = Uploading.this.name + ".mp4";
                            }
                            // Audio
                            else if (messageType == 5) {
                                imgname = Uploading.this.name + ".mp3";
                            }
                        } else {
                            // Image
                            imgname = Uploading.this.name + ".jpg";
                        }
                        // The payload is the Base64 of SERVER + "/imageUpload/uploads/" + file
                        // name. For type 1 with the name "abc", that URL ends in
                        // "uploads/abc.jpg". Base64.DEFAULT adds line breaks to the output.
                        obj.put(
                                "payload",
                                Base64.encodeToString((Common.SERVER + "/imageUpload/uploads/" + imgname).getBytes("UTF-8"),
                                        Base64.DEFAULT));
                        obj.put("dataSize", "" + actualFileSize);
                        uploadedsize = actualFileSize;
                        obj.put(
                                "Name",
                                SessionMgr.getInstance(ac)
                                        .getnameOfCurrentUser());
                        obj.put(
                                "fromImage",
                                SessionMgr.getInstance(ac).getUserProfilePic());

                        if (SessionMgr.getInstance(ac).getIsAgent()) {

                            obj.put("isAgent", "1");
                        } else {
                            obj.put("isAgent", "0");
                        }

                        // Delete the local file unless it is audio
                        if (messageType != 5) {
                            File fdelete = new File(fileUri.getPath());
                            if (fdelete.exists()) {
                                fdelete.delete();
                            }
                        }

                    } else {
                        // A status other than 200 takes the failure path: a toast is shown and
                        // nothing is emitted.
                        onFailure(call, new IOException("upload answered " + response.code()));
                        return;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    onFailure(call, e);
                    return;

                }catch (IOException e) {
                    e.printStackTrace();
                }

                // Only agents get countFlag. It is "0" when the open screen's lastmessage is true,
                // and "1" otherwise, including when no chat screen is open.
                if (SessionMgr.getInstance(ac).getIsAgent()) {
                    if (ChatMessagesScreen.instance != null) {
                        if (ChatMessagesScreen.instance.lastmessage) {
                            try {
                                obj.put("countFlag", "0");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                obj.put("countFlag", "1");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        try {
                            obj.put("countFlag", "1");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The event name sent here is "Message".
                ac.emit(ServerEvents.sendMessageToServer.value, obj);
                // After sending, an agent with the chat screen open requests credits again.
                if (SessionMgr.getInstance(ac) != null && ChatMessagesScreen.instance != null && SessionMgr.getInstance(ChatMessagesScreen.instance).getIsAgent()) {
                    ChatMessagesScreen.instance.requestCredits();
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                t.printStackTrace();
                onError();
            }
        });
        return null;
    }

    /** The file did not reach the server: its message is not sent, and the user is told. */
    @Override
    public void onError() {
        // Posting to the main looper lets onError be called from any thread, since a Toast must be
        // shown on a Looper thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Toast.makeText(AppController.getInstance(), R.string.networkerror, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onFinish() {
    }
}
