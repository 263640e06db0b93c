/*
 * Loads every stored message of the chat named by the "docId" extra and keeps those of type 1, 2
 * or 100 to 199 in a three-column grid. Type "2" gets a video holder and opens FullScreenVideo on
 * tap; every other kept type opens MediaHistory_FullScreenImage. Each cell's thumbnail is loaded
 * by Glide, treating the message text as the media path.
 */
package com.zalvavik.fudtime.ChatModule_Socket;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.zalvavik.fudtime.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * The images and videos of one chat (extra "docId"); an image opens full screen, a video plays.
 */
public class MediaHistory extends Activity {
    /**
     * Filled once in onCreate; the adapter reads this list directly.
     */
    final ArrayList<Media_History_Item> media = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.media_history);
        setTitle("Media");
        for (Map<String, Object> m : AppController.getInstance().getDbController().retrieveAllMessages(getIntent().getStringExtra("docId"))) {
            // String.valueOf then parseInt accepts a type stored as a number or a string; a
            // missing or non-numeric value throws NumberFormatException.
            int type = Integer.parseInt(String.valueOf(m.get("messageType")));
            // For example, type 150 is kept while types 3 and 200 are dropped.
            if (type == 1 || type == 2 || (type >= 100 && type < 200)) {
                // No thumbnail view is made here; the grid cell's ImageView is filled by Glide
                // instead.
                media.add(new Media_History_Item(String.valueOf(type), String.valueOf(m.get("message")), null));
            }
        }
        RecyclerView rv = findViewById(R.id.rv);
        rv.setLayoutManager(new GridLayoutManager(this, 3));
        rv.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public int getItemViewType(int position) {
                // Only "2" maps to view type 2; types 1 and 100 to 199 all share view type 1.
                return "2".equals(media.get(position).messageType) ? 2 : 1;
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View cell = LayoutInflater.from(parent.getContext()).inflate(R.layout.media_cell, parent, false);
                // Both view types inflate the same media_cell layout and differ only in holder
                // class; the anonymous subclass is needed because ViewHolder is abstract.
                return viewType == 2 ? new ViewHolderVideoMedia(cell) : new RecyclerView.ViewHolder(cell) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                final Media_History_Item item = media.get(position);
                ImageView cell = holder.itemView.findViewById(R.id.vidshow);
                Glide.with(MediaHistory.this).load(item.path).placeholder(R.drawable.orca_attach_photo_pressed).into(cell);
                cell.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Same test as getItemViewType, so a cell's tap matches the kind of holder
                        // it was given.
                        if ("2".equals(item.messageType)) {
                            startActivity(new Intent(MediaHistory.this, FullScreenVideo.class).putExtra("videoPath", item.path));
                        } else {
                            startActivity(new Intent(MediaHistory.this, MediaHistory_FullScreenImage.class).putExtra("imagePath", item.path));
                        }
                    }
                });
            }

            @Override
            public int getItemCount() {
                return media.size();
            }
        });
    }
}
