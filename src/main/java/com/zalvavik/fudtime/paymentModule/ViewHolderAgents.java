/*
 * Holds the views of one agent row in a RecyclerView list: rating, name, language, image, online
 * and offline indicators, a live-broadcast image and two extra views. Each view is looked up once
 * when the holder is built, so binding code can set them without repeated searches.
 */
package com.zalvavik.fudtime.paymentModule;

import android.support.v7.widget.AppCompatRatingBar;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvavik.fudtime.R;

public class ViewHolderAgents extends RecyclerView.ViewHolder {
    public AppCompatRatingBar rating;
    public TextView TVagentName, TV_lang, TV_onlineStatus;
    public ImageView IVagentImage, IV_onlineIndicator, IV_offlineIndicator, IV_broadcastlive;
    public View textBTN, IVagentImageBTN;

    public ViewHolderAgents(View itemView) {
        super(itemView);

        // Each lookup searches only inside itemView; an id that is missing from the row layout
        // leaves that field null rather than failing here.
        this.rating = itemView.findViewById(R.id.rating);
        this.TVagentName = itemView.findViewById(R.id.TVagentName);
        this.TV_lang = itemView.findViewById(R.id.txt_langid);
        this.IVagentImage = itemView.findViewById(R.id.IVagentImage);
        this.IVagentImageBTN= itemView.findViewById(R.id.IVagentImageBTN);
        this.textBTN=itemView.findViewById(R.id.textBTN);
        this.TV_onlineStatus = itemView.findViewById(R.id.TV_onlineStatus);
        this.IV_onlineIndicator = itemView.findViewById(R.id.IV_onlineIndicator);
        this.IV_offlineIndicator = itemView.findViewById(R.id.IV_offlineIndicator);
        this.IV_broadcastlive=itemView.findViewById(R.id.img_broadcast_live);
    }
}
