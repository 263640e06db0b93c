/*
 * Renders ContactsSocketPojo rows as a name, a status line and a circular avatar, and can filter
 * them by name. Both list fields start as the caller's list, so the caller's changes to that list
 * appear after notifyDataSetChanged. A published filter result replaces only mDisplayedValues with
 * a new list, after which getCount, getItem and getView read the filtered copies while
 * mOriginalValues stays the caller's list.
 */
package com.zalvavik.fudtime.supnew;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.zalvavik.fudtime.R;

import github.ankushsachdeva.emojicon.EmojiconTextView;

import java.util.ArrayList;
import java.util.List;

public class ContactsAdapterSocket extends BaseAdapter implements Filterable {
	private Context context;

	private List<ContactsSocketPojo> mDisplayedValues;
	private List<ContactsSocketPojo> mOriginalValues;


	/**
	 * No copy is made: both fields alias the caller's list.
	 */
	public ContactsAdapterSocket(Context context, List<ContactsSocketPojo> data) {
		this.context = context;
		this.mDisplayedValues = data;
		this.mOriginalValues = data;
		
	}
	
	@Override
	public int getCount() {
		return mDisplayedValues.size();
	}

	@Override
	public ContactsSocketPojo getItem(int position) {
		return mDisplayedValues.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the position itself, so ids shift when the list changes.
		return position;
	}


	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;
		
		
		// Fonts, colors and view lookups happen once per inflated row; recycled rows keep them and
		// reach their views through the holder stored in the tag.
		if (convertView == null) {
	        LayoutInflater inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
	        convertView = inflater.inflate(R.layout.contacts_list_view, null);
	        
	        viewHolder = new ViewHolder();
	      
			viewHolder.tvName = convertView.findViewById(R.id.userName_contacts);
			viewHolder.tvStatus = convertView.findViewById(R.id.status_contacts);
			viewHolder.ivUser = convertView.findViewById(R.id.userPhoto_contacts);
		    
		    Typeface face=Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf"); 
		    viewHolder.tvName.setTypeface(face);
			viewHolder.tvName.setTextColor(Color.parseColor("#252525"));
			
		    face=Typeface.createFromAsset(context.getAssets(),"fonts/robotoregular.ttf");
		    viewHolder.tvStatus.setTypeface(face);
		    viewHolder.tvStatus.setTextColor(Color.parseColor("#676767"));
		    convertView.setTag(viewHolder);    
	
	    } else {
	        viewHolder = (ViewHolder) convertView.getTag();
	    }
		
		
		// True for every non-negative position, so each row is bound.
		if (position == 0 || position >0) {
			
			
			final ContactsSocketPojo contact = mDisplayedValues.get(position);
			
			
			
			viewHolder.tvName.setText(contact.getFirstName());
			try {
				// An empty status shows the default string; a null status throws here and the
				// catch shows the same default.
				if (contact.getStatus().contentEquals("")) {
					viewHolder.tvStatus.setText(context.getResources().getString(R.string.abaiableonsub));
				} else {
					viewHolder.tvStatus.setText(contact.getStatus());
				}
			}catch (Exception e){
				viewHolder.tvStatus.setText(context.getResources().getString(R.string.abaiableonsub));
			}
			try {
				// Both branches issue the same Glide request; the loaded bitmap is wrapped in a
				// circular drawable instead of being set directly.
				if (contact.getAvatarImageUrl() !=null && !contact.getAvatarImageUrl().trim().equals(""))
					Glide.with(context).load(contact.getAvatarImageUrl()).asBitmap().fitCenter().placeholder(R.mipmap.chat_attachment_profile_default_image_frame)
							.into(new BitmapImageViewTarget(viewHolder.ivUser) {
								@Override
								protected void setResource(Bitmap resource) {
									RoundedBitmapDrawable circularBitmapDrawable =
											RoundedBitmapDrawableFactory.create(context.getResources(), resource);
									circularBitmapDrawable.setCircular(true);
									viewHolder.ivUser.setImageDrawable(circularBitmapDrawable);
								}
							});
				else
					Glide.with(context).load(contact.getAvatarImageUrl()).asBitmap().fitCenter().placeholder(R.mipmap.chat_attachment_profile_default_image_frame)
							.into(new BitmapImageViewTarget(viewHolder.ivUser) {
								@Override
								protected void setResource(Bitmap resource) {
									RoundedBitmapDrawable circularBitmapDrawable =
											RoundedBitmapDrawableFactory.create(context.getResources(), resource);
									circularBitmapDrawable.setCircular(true);
									viewHolder.ivUser.setImageDrawable(circularBitmapDrawable);
								}
							});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	
		return convertView;
	}
	
	
	
	@Override
	public Filter getFilter() {
		 // Filter runs performFiltering off the UI thread and publishResults on it, so the
		 // displayed list is swapped only on the UI thread.
		 Filter filter = new Filter() {
	         @SuppressWarnings("unchecked")
	         @Override
	         protected void publishResults(CharSequence contraint,
	        	FilterResults results) {
	             mDisplayedValues = (ArrayList<ContactsSocketPojo>) results.values;
	         
	                // An empty result still replaces the list, leaving no rows, and shows a toast.
	                if(mDisplayedValues.size()==0){
	                	Toast.makeText(context, "No Contacts Matching Your Query...", Toast.LENGTH_SHORT).show();
	                }
	                    
	             
	             notifyDataSetChanged();
	         }

	         @SuppressLint("DefaultLocale")
			@Override
	          protected FilterResults performFiltering(CharSequence constraint) {
	             FilterResults results = new FilterResults();
	             ArrayList<ContactsSocketPojo> FilteredArrList = new ArrayList<>();
	             

	             // Falls back to a copy of the displayed list when no original list is held.
	             if (mOriginalValues == null) {
	                  mOriginalValues = new ArrayList<>(mDisplayedValues); 
	             }
	             
	             // A null or empty constraint returns the original list itself, so the display
	             // goes back to aliasing it.
	             if (constraint == null || constraint.length() == 0) {

	                 results.count = mOriginalValues.size();
	                 results.values = mOriginalValues;
	             } else {
	            	 
	                 // Matching is a case-insensitive substring test on the first name, for
	                 // example "jo" matches "John" and "Marjorie".
	                 constraint = constraint.toString().toLowerCase();
	             
	              for (int i = 0; i < mOriginalValues.size(); i++) {
	                   String name = mOriginalValues.get(i).getFirstName();
	                   
	                   if (name.toLowerCase().contains(constraint.toString())) {
	                        // Matches are new objects carrying only name, status and avatar URL.
	                        ContactsSocketPojo mycontact=new ContactsSocketPojo();
	                   	   mycontact.setFirstName(mOriginalValues.get(i).getFirstName());
	                   	   mycontact.setStatus(mOriginalValues.get(i).getStatus());
	                   	   mycontact.setAvatarImageUrl(mOriginalValues.get(i).getAvatarImageUrl());

	                       FilteredArrList.add(mycontact);
	                   }
	              }
	              
	              results.count = FilteredArrList.size();
	              results.values = FilteredArrList;
	             }
	            return results;
	          }
	         
	         
		 };
		
		return filter;
	}


	/**
	 * Caches a row's three child views so recycled rows skip findViewById.
	 */
	static class ViewHolder {
        protected TextView tvName;
        protected EmojiconTextView tvStatus;
        protected ImageView ivUser;
        
    }
}
