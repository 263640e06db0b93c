/*
 * Renders a list of Users_pojo as department header rows and user rows, choosing the row kind from
 * each entry's type string ("0" gives a header). Header rows show the department name. User rows
 * show a name decoded from Base64 and a profile picture loaded through Glide and cropped into a
 * circle, with every online-status widget hidden. The list is the caller's own and is read
 * directly at bind time.
 */
package com.zalvavik.fudtime.paymentModule;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.zalvavik.fudtime.ChatModule_Socket.UsersList;
import com.zalvavik.fudtime.R;

import java.util.ArrayList;

public class UsersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    /**
     * The constructor replaces this initial list with the caller's list.
     */
    private ArrayList<Users_pojo> mListData = new ArrayList<Users_pojo>();
    private  UsersList fragment;
    //----------------------------------------------------------------------------------------------------------------------------------------------------------------

    private static final int TYPE_DEPT = 0;
    /**
     * TYPE_DEPT pairs with type "0" and TYPE_ITEM with every other type.
     */
    private static final int TYPE_ITEM = 1;
    //----------------------------------------------------------------------------------------------------------------------------------------------------------------

    public UsersAdapter(Context mContext, ArrayList<Users_pojo> mListData, UsersList fragment) {

        this.mListData=mListData;
        this.mContext=mContext;
        this.fragment=fragment;


    }
    //----------------------------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        RecyclerView.ViewHolder viewHolder = null;

        if (viewType == TYPE_ITEM) {

            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.users_singlerow,viewGroup,false);
            viewHolder = new ViewHolderAgents(v);

        } else if (viewType == TYPE_DEPT) {

            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.agents_header,viewGroup,false);
            viewHolder = new ViewHolderAgentsHeader(v);
        } else {
            // getItemViewType returns only the two known types, so this throws only if a new type
            // is added there.
            throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
        }


        return viewHolder;
    }



    //----------------------------------------------------------------------------------------------------------------------------------------------------------------


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)  {

        if (viewHolder instanceof ViewHolderAgents) {

            final ViewHolderAgents vh2 = (ViewHolderAgents) viewHolder;
            configureViewHolderAgent(vh2, position);

        } else if(viewHolder instanceof ViewHolderAgentsHeader) {

            final ViewHolderAgentsHeader vh2 = (ViewHolderAgentsHeader) viewHolder;
            configureViewHolderAgentHeader(vh2, position);

        }

    }

    private void configureViewHolderAgent(final ViewHolderAgents vh, int position) {

        // The name is decoded with Base64.DEFAULT and turned into text with the platform charset.
        // Input that is not valid Base64 makes Base64.decode throw IllegalArgumentException.
        Users_pojo user = mListData.get(position);

        // names arrive Base64-encoded
        vh.TVagentName.setText(new String(Base64.decode(user.getName().getBytes(), Base64.DEFAULT)));


        // Loads the picture as a bitmap, fits it to the view and shows the default frame until it
        // arrives. The custom target wraps the result in a circular drawable before setting it.
        Glide.with(mContext).load(user.getProfilePic()).asBitmap().
                fitCenter().placeholder(R.mipmap.chat_attachment_profile_default_image_frame)

                .into(new BitmapImageViewTarget(vh.IVagentImage) {

                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(mContext.getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        vh.IVagentImage.setImageDrawable(circularBitmapDrawable);
                    }
                });
        // These are hidden on every bind, so recycled rows never show an online state.
        vh.TV_onlineStatus.setVisibility(View.GONE);
        vh.IV_offlineIndicator.setVisibility(View.GONE);
        vh.IV_onlineIndicator.setVisibility(View.GONE);

    }

    private void configureViewHolderAgentHeader(ViewHolderAgentsHeader vh, int position) {
        // Header rows read only deptName.
        Users_pojo header = mListData.get(position);
        vh.TV_dept_name.setText(header.getDeptName());
    }
    //----------------------------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public int getItemCount() {
        return mListData.size();
    }

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public int getItemViewType(int position) {

        // type must be non-null for every entry. "0" gives a department header, and any other
        // value gives a user row.
        return mListData.get(position).getType().equals("0")?TYPE_DEPT : TYPE_ITEM;

    }

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------

}
