/*
 * Feeds a RecyclerView from one flat list in which each entry is either a department header or an
 * agent row, chosen by its type string. getItemViewType picks the view type, onCreateViewHolder
 * inflates the matching layout, and onBindViewHolder fills it. A header shows a department name.
 * An agent row shows a decoded name, a rating, languages, a round photo, a live marker and two
 * buttons. Both buttons pass the tapped entry back to the owning Agents fragment through
 * OpenNewPage and differ only in the flag they pass.
 */
package com.zalvavik.fudtime.paymentModule;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.zalvavik.fudtime.R;
import com.zalvavik.fudtime.supnew.BroadcastSocket;

import java.util.ArrayList;

public class AgentsAdapter extends RecyclerView.Adapter <RecyclerView.ViewHolder> {

    private ArrayList<Agents_pojo> mListData = new ArrayList<Agents_pojo>();
    private Context mContext;
    private Agents fragment;
    private static final int TYPE_DEPT = 0;
    private static final int TYPE_ITEM = 1;
    String[] langcodes;
    public AgentsAdapter (Context context, ArrayList<Agents_pojo> mListData, Agents fragment) {
        this.mListData = mListData;
        this.mContext = context;
        this.fragment = fragment;
        langcodes = context.getResources().getStringArray(R.array.language_codes);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder vh;

        if (viewType == TYPE_ITEM) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.agents_singlerow, viewGroup, false);

            vh = new ViewHolderAgents (v);
        } else if (viewType == TYPE_DEPT) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.agents_header,viewGroup,false);

            vh = new ViewHolderAgentsHeader(v);
        } else {
            // Only the two values that getItemViewType returns are accepted; any other view type
            // stops with an exception.
            throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        // The holder's class decides how to bind, which mirrors the split made in
        // onCreateViewHolder.
        if (viewHolder instanceof ViewHolderAgents) {
            ViewHolderAgents vh2 = (ViewHolderAgents) viewHolder;
            configureViewHolderAgent(vh2, position);
        } else if (viewHolder instanceof ViewHolderAgentsHeader) {
            ViewHolderAgentsHeader vh2 = (ViewHolderAgentsHeader) viewHolder;
            configureViewHolderAgentHeader(vh2,position);
        }
    }

    private void configureViewHolderAgent (final ViewHolderAgents vh, int position) {
        final Agents_pojo agentsItem = mListData.get(position);
        // Names arrive Base64-encoded; they are decoded and turned into text with the platform
        // default charset.
        vh.TVagentName.setText(new String(Base64.decode(agentsItem.getName().getBytes(), Base64.DEFAULT)));
        vh.rating.setRating(agentsItem.getRate());
        //set language of agent
        if(agentsItem.getLanguages().length() > 0) {
            vh.TV_lang.setText(agentsItem.getLanguages());
        }
        else
            vh.TV_lang.setText("?");//if language not set

        Glide.with(mContext).load(agentsItem.getProfilePic()).asBitmap()
                .fitCenter()
                .placeholder(R.mipmap.chat_attachment_profile_default_image_frame)
                .into(new BitmapImageViewTarget(vh.IVagentImage) {

                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(mContext.getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        vh.IVagentImage.setImageDrawable(circularBitmapDrawable);
                    }
                });

        // The live marker reflects the BroadcastSocket room state at bind time, so it changes only
        // when the row is bound again.
        if(BroadcastSocket.isRoomLive(agentsItem.getMsisdn()))
            vh.IV_broadcastlive.setVisibility(View.VISIBLE);
        else
            vh.IV_broadcastlive.setVisibility(View.GONE);

        vh.TV_onlineStatus.setText(agentsItem.getOnlineStatus());
        // Both indicators are hidden on every bind, so only the status text shows the online
        // state.
        vh.IV_offlineIndicator.setVisibility(View.GONE);
        vh.IV_onlineIndicator.setVisibility(View.GONE);

        // Each button stores its entry, and the click handlers read it back from the view. This
        // keeps the right entry when a holder is reused for another position.
        vh.IVagentImageBTN.setTag(agentsItem);
        vh.textBTN.setTag(agentsItem);

        vh.IVagentImageBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.playSoundEffect(SoundEffectConstants.CLICK);
                Agents_pojo agentPojoData = (Agents_pojo) v.getTag();
                // The photo button passes true and the text button passes false; apart from that
                // the two handlers behave the same.
                fragment.OpenNewPage(agentPojoData, true);
            }
        });

        vh.textBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.playSoundEffect(SoundEffectConstants.CLICK);
                Agents_pojo agentPojoData = (Agents_pojo) v.getTag();
                fragment.OpenNewPage(agentPojoData, false);
            }
        });

    }

    private void configureViewHolderAgentHeader (final ViewHolderAgentsHeader vh, int position) {
        Agents_pojo header = mListData.get(position);
        vh.TV_dept_name.setText(header.getDeptName());
    }

    @Override
    public int getItemCount() {
        return mListData.size();
    }


    @Override
    public int getItemViewType(int position) {
        // A type of "0" marks a department header, and any other value, such as "1", gives an
        // agent row. getType must not be null.
        return mListData.get(position).getType().equals("0") ? TYPE_DEPT : TYPE_ITEM;
    }

}
