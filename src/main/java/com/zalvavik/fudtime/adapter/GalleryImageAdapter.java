/*
 * Feeds a list of media history items to an AdapterView; the count and item come straight from the
 * list, and the id is the position.
 */
package com.zalvavik.fudtime.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zalvavik.fudtime.ChatModule_Socket.Media_History_Item;

import java.util.ArrayList;

/**
 * Shows the thumbnails of a chat's media in profileScreen's Gallery.
 */
public class GalleryImageAdapter extends BaseAdapter {
    private final ArrayList<Media_History_Item> items;

    public GalleryImageAdapter(Context context, ArrayList<Media_History_Item> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Returns the view the item already holds as its thumbnail instead of inflating or reusing
        // one, so convertView and parent play no part in the result.
        return items.get(position).thumbnail;
    }
}
