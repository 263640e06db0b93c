package com.zalvavik.fudtime.paymentModule;

import android.support.v7.widget.AppCompatRatingBar;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvavik.fudtime.R;

/**
 * Holds the views of one agent row, so the adapter binds them without looking them up again. Each
 * id is looked up once; an id missing from the row layout leaves its field null.
 */
public class ViewHolderAgents extends RecyclerView.ViewHolder {
    public AppCompatRatingBar rating;
    public TextView TVagentName, TV_lang, TV_onlineStatus;
    public ImageView IVagentImage, IV_onlineIndicator, IV_offlineIndicator, IV_broadcastlive;
    public View textBTN, IVagentImageBTN;

    public ViewHolderAgents(View itemView) {
        super(itemView);

        this.rating = (AppCompatRatingBar) itemView.findViewById(R.id.rating);
        this.TVagentName = (TextView) itemView.findViewById(R.id.TVagentName);
        this.TV_lang = (TextView) itemView.findViewById(R.id.txt_langid);
        this.IVagentImage = (ImageView) itemView.findViewById(R.id.IVagentImage);
        // These two are kept as plain Views, so the layout may use any view type for them.
        this.IVagentImageBTN= itemView.findViewById(R.id.IVagentImageBTN);
        this.textBTN=itemView.findViewById(R.id.textBTN);
        this.TV_onlineStatus = (TextView) itemView.findViewById(R.id.TV_onlineStatus);
        this.IV_onlineIndicator = (ImageView) itemView.findViewById(R.id.IV_onlineIndicator);
        this.IV_offlineIndicator = (ImageView) itemView.findViewById(R.id.IV_offlineIndicator);
        this.IV_broadcastlive=(ImageView) itemView.findViewById(R.id.img_broadcast_live);
    }
}
