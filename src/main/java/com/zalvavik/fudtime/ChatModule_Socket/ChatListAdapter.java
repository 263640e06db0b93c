/*
 * Binds ChatList_Chat_Item entries to chatlist_row rows. The adapter reads the list it was given
 * at each bind and copies nothing, so the owner changes that list and then notifies the adapter.
 * Each bind sets every view, including hiding the count, because RecyclerView reuses rows and a
 * recycled row would otherwise keep the previous chat's values.
 */
package com.zalvavik.fudtime.ChatModule_Socket;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zalvavik.fudtime.R;

import java.util.ArrayList;

/**
 * The rows of the chats tab: picture, name, newest message, its time and the unread count.
 */
public class ChatListAdapter extends RecyclerView.Adapter<ChatListAdapter.Row> {
    private final Context context;
    private final ArrayList<ChatList_Chat_Item> chats;

    public ChatListAdapter(Context context, ArrayList<ChatList_Chat_Item> chats) {
        this.context = context;
        this.chats = chats;
    }

    /**
     * Looks up the row's views once when it is created, so binding does not search the layout
     * again.
     */
    static class Row extends RecyclerView.ViewHolder {
        final ImageView picture;
        final TextView name, message, time, count;

        Row(View view) {
            super(view);
            picture = view.findViewById(R.id.userImage);
            name = view.findViewById(R.id.userName);
            message = view.findViewById(R.id.lastMessage);
            time = view.findViewById(R.id.lastMessageTime);
            count = view.findViewById(R.id.newMessageCount);
        }
    }

    @Override
    public Row onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Row(LayoutInflater.from(parent.getContext()).inflate(R.layout.chatlist_row, parent, false));
    }

    @Override
    public void onBindViewHolder(Row row, int position) {
        ChatList_Chat_Item chat = chats.get(position);
        row.name.setText(chat.getReceiverName());
        row.message.setText(chat.getNewMessage());
        // A null time gives an empty label instead of passing null to Utilities.formatDateSmall.
        row.time.setText(chat.getNewMessageTime() == null ? "" : Utilities.formatDateSmall(chat.getNewMessageTime()));
        // The count shows only when the chat is flagged as having new messages and the count is
        // present and not "0". For example, a flagged chat with "3" shows 3, while one with "0" or
        // null hides the badge.
        boolean unread = chat.hasNewMessage() && chat.getNewMessageCount() != null && !"0".equals(chat.getNewMessageCount());
        row.count.setText(unread ? chat.getNewMessageCount() : "");
        row.count.setVisibility(unread ? View.VISIBLE : View.GONE);
        // The default frame placeholder shows until the picture has loaded.
        Glide.with(context).load(chat.getReceiverImageUrl()).placeholder(R.mipmap.chat_attachment_profile_default_image_frame).into(row.picture);
    }

    @Override
    public int getItemCount() {
        return chats.size();
    }
}
