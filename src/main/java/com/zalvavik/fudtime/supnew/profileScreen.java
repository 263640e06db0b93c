/*
 * Shows a chat contact's profile: name, uid, status line, profile picture, a horizontal gallery of
 * media from the conversation, and a rating bar. onCreate reads the contact's details from the
 * launching intent's extras and wires the views. It then fills the status through UserDetail and
 * the gallery through addImageMedia, both reading from the database controller held by
 * AppController. The gallery adapter is built over mMessageData, which addImageMedia fills before
 * notifying the adapter. Ratings live in the app's private SharedPreferences under keys prefixed
 * with the receiver uid. They can be changed by the user at most once per calendar day and are
 * passed on to AppController.rateAgent.
 */
package com.zalvavik.fudtime.supnew;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatRatingBar;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.zalvavik.fudtime.ChatModule_Socket.AppController;
import com.zalvavik.fudtime.ChatModule_Socket.ChatMessageAdapter;
import com.zalvavik.fudtime.ChatModule_Socket.ChatMessagesScreen;
import com.zalvavik.fudtime.ChatModule_Socket.CouchDbController;
import com.zalvavik.fudtime.ChatModule_Socket.MediaHistory;
import com.zalvavik.fudtime.ChatModule_Socket.Media_History_Item;
import com.zalvavik.fudtime.R;
import com.zalvavik.fudtime.adapter.GalleryImageAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class profileScreen extends AppCompatActivity implements RatingBar.OnRatingBarChangeListener {
	String Image;
	Gallery myGallery;
	private GalleryImageAdapter galleryImageAdapter;
	private Bitmap imagebtm;
	/**
	 * Backing list handed to GalleryImageAdapter in onCreate, so items added here appear only
	 * after the adapter is notified.
	 */
	ArrayList<Media_History_Item> mMessageData = new ArrayList<Media_History_Item>();
	Map<String, String> miscallItem = new HashMap<String, String>();
	TextView tvName, tvPhoneNumber, tvStatus, textviewCount;
	ImageView callSender, profilepic;
	ImageView messageSender;
	String receiverName, receiverUid;
	RelativeLayout mediadownline;
	String documentId;
	/**
	 * Static, so the last value read from the "docId" extra is shared by every instance;
	 * addImageMedia reads messages through it rather than through documentId.
	 */
	public static String docId;
	String username;
	LinearLayout mediaBack;
	private CouchDbController db;
	/**
	 * Only carried through from the intent extras to the chat screen; the shown rating comes from
	 * SharedPreferences instead.
	 */
	public float ratings;
	public AppCompatRatingBar rating;
	String currentDateTimeString;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_sender);
		SharedPreferences sharedPref = getSharedPreferences(getPackageName() + "_prefs", Context.MODE_PRIVATE);
		rating = findViewById(R.id.ratingBar);
		// The listener is attached before the stored rating is applied below. That programmatic
		// setRating reaches onRatingChanged with fromUser false, so it is ignored there.
		rating.setOnRatingBarChangeListener(this);

		Toolbar toolbar = findViewById(R.id.toolbar_send);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		db = AppController.getInstance().getDbController();
		CollapsingToolbarLayout collapsingToolbar = findViewById(R.id.collapsing_toolbar);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			ratings=bundle.getFloat("ratings");
			receiverUid = bundle.getString("receiverUidchat");
			receiverName = bundle.getString("receiverNamechat");
			documentId = bundle.getString("documentIdchat");
			Image = bundle.getString("Imagechat");
			username = bundle.getString("Usernamechat");
			docId = bundle.getString("docId");
			Log.d("Tester check", receiverUid + " " + receiverName);
		}
		// Stored ratings are whole numbers under "<receiverUid>_rating"; with nothing stored the
		// bar shows 0.
		rating.setRating(sharedPref.getInt(receiverUid+"_rating",0));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(getResources().getColor(R.color.Statusbar));
		}

		collapsingToolbar.setTitle(username);
		profilepic = findViewById(R.id.backdrop);
		myGallery = findViewById(R.id.gallery);
		myGallery.setSpacing(1);
		mediadownline = findViewById(R.id.mediadownline);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) myGallery.getLayoutParams();
		// Pulls the gallery left by half the screen width minus 30 px. For example, a 1080 px wide
		// screen gives a left margin of -(540 - 30) = -510.
		mlp.setMargins(-(metrics.widthPixels / 2 - 30), mlp.topMargin, mlp.rightMargin,
				mlp.bottomMargin);

		myGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

			}
		});
		galleryImageAdapter = new GalleryImageAdapter(this, mMessageData);
		myGallery.setAdapter(galleryImageAdapter);
		myGallery.setSelection(1);
		tvName = findViewById(R.id.tvName);
		textviewCount = findViewById(R.id.textviewCount);
		tvName.setText(username);
		tvPhoneNumber = findViewById(R.id.tvPhoneNumber);
		tvPhoneNumber.setText(receiverUid);
		callSender = findViewById(R.id.callSender);
		messageSender = findViewById(R.id.messageSender);
		tvStatus = findViewById(R.id.tvStatus);
		mediaBack = findViewById(R.id.mediaBack);
		mediaBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(profileScreen.this, MediaHistory.class);
				intent.putExtra("docId", documentId);
				startActivity(intent);
				// The profile screen is closed, so backing out of the media history skips it.
				finish();
			}
		});

		messageSender.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(profileScreen.this, ChatMessagesScreen.class);
				intent.putExtra("receiverUid", receiverUid);
				intent.putExtra("receiverName", receiverName);
				intent.putExtra("documentId", documentId);
				intent.putExtra("Username", username);
				intent.putExtra("Image", Image);
				intent.putExtra("ratings",ratings);
				startActivity(intent);
			}
		});
		// Both loaders run only after every view and the gallery adapter exist, since they write
		// into tvStatus and galleryImageAdapter.
		UserDetail(receiverUid);
		addImageMedia();
		// An empty or null image URL falls through to the local default frame instead of a Glide
		// request.
		if (Image != null && !Image.isEmpty()) {
			Glide.with(this).load(Image).crossFade().fitCenter().placeholder(R.mipmap.chat_attachment_profile_default_image_frame).into(profilepic);
		} else {
			// Set default profile pic
			profilepic.setImageResource(R.mipmap.chat_attachment_profile_default_image_frame);
		}
	}

	public String getDocId() {
		return docId;
	}

	/**
	 * Scans the contacts list held by the database controller for the first entry whose
	 * "contactUid" equals receiverUid and shows its "contactStatus". Every entry must hold a
	 * "contactUid" value for the comparison. With no match a fixed string resource is shown, and
	 * with a null list the status text is left unchanged.
	 */
	public void UserDetail(String receiverUid) {

		String contactsDocId = AppController.getInstance().getContactsDocId();
		if (contactsDocId == null) {
			Toast.makeText(profileScreen.this, "problem while loading...", Toast.LENGTH_SHORT).show();
		}

		List<Map<String, String>> contacts_list = AppController.getInstance().getDbController().getContactsInfo(contactsDocId);

		if (contacts_list != null) {

			boolean found = false;

			for (int i = 0; i < contacts_list.size(); i++) {

				Map<String, String> contact_iThPosition = contacts_list.get(i);

				if (contact_iThPosition.get("contactUid").equals(receiverUid)) {

					tvStatus.setText(contact_iThPosition.get("contactStatus"));

					found = true;

					break;
				}

			}
			if (!found) {

				tvStatus.setText(getResources().getString(R.string.abaiableonsub));
			}
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The toolbar's up arrow closes the screen with a slide animation; every other item
			// goes to the superclass.
			case android.R.id.home:

				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				//to make slide animation after back pressed
				overridePendingTransition(R.anim.left_in, R.anim.right_out);
				finish();

				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}


	/**
	 * Builds one 200x200 padded ImageView per stored message, walking the list from its last entry
	 * to its first, so the gallery shows them in reverse retrieval order. Each "messageType" must
	 * parse as an int. Only types 1, 2 and 100..199 are added to mMessageData. A view made for any
	 * other type is dropped.
	 */
	public void addImageMedia() {
		String docId = getDocId();
		ArrayList<Map<String, Object>> arrMessage = AppController.getInstance().getDbController().retrieveAllMessages(docId);

		for (int i = arrMessage.size() - 1; i >= 0; i--) {
			Map<String, Object> mapMessage = arrMessage.get(i);

			final ImageView mediaimage = new ImageView(this);

			mediaimage.setLayoutParams(new Gallery.LayoutParams(200, 200));
			mediaimage.setBackgroundColor(Color.parseColor("#FFe7e7e7"));
			mediaimage.setPadding(10, 10, 10, 10);

			mediaimage.setScaleType(ImageView.ScaleType.FIT_XY);


			int msgType = Integer.parseInt(mapMessage.get("messageType").toString());
			// type 1 and types 100..199 are loaded as images; type "2" is video
			if (msgType == 1 || (msgType >= 100 && msgType < 200)) {
				Glide.with(this)
						.load(mapMessage.get("message")).asBitmap()
						.fitCenter().placeholder(R.mipmap.profile_image)
						.into(new BitmapImageViewTarget(mediaimage) {
							@Override
							protected void setResource(Bitmap resource) {
								RoundedBitmapDrawable circularBitmapDrawable =
										RoundedBitmapDrawableFactory.create(getResources(), resource);
								// Kept as a plain, non-circular rounded drawable; only the
								// waiting-download branch below makes it circular.
								circularBitmapDrawable.setCircular(false);
								mediaimage.setImageDrawable(circularBitmapDrawable);
							}
						});


			} else if (mapMessage.get("messageType").equals("2")) {
				// "isSelf" must be a non-null Boolean, or the unboxing throws.
				if ((Boolean) mapMessage.get("isSelf")) {
					// The message is used as a local video file path.
					mediaimage.setImageBitmap(ThumbnailUtils.createVideoThumbnail((String) mapMessage.get("message"), MediaStore.Video.Thumbnails.MINI_KIND));
				} else {
					// downloadStatus must be a non-null Integer; waiting loads the message through Glide
					// as a circular bitmap, any other value makes a video thumbnail.
					if ((Integer) mapMessage.get("downloadStatus") == ChatMessageAdapter.DOWNLOAD_WAIT) {
						Glide.with(this)
								.load(mapMessage.get("message")).asBitmap()
								.fitCenter().placeholder(R.mipmap.profile_image)
								.into(new BitmapImageViewTarget(mediaimage) {
									@Override
									protected void setResource(Bitmap resource) {
										RoundedBitmapDrawable circularBitmapDrawable =
												RoundedBitmapDrawableFactory.create(getResources(), resource);
										circularBitmapDrawable.setCircular(true);
										mediaimage.setImageDrawable(circularBitmapDrawable);
									}
								});

					} else {
						mediaimage.setImageBitmap(ThumbnailUtils.createVideoThumbnail((String) mapMessage.get("message"), MediaStore.Video.Thumbnails.MINI_KIND));
					}
				}
			}
			// Example: type 150 is loaded as an image and stored as "150", while type 300 gets a
			// view but is never stored.
			if (msgType == 1 || msgType == 2 || (msgType >= 100 && msgType < 200)) {
				mMessageData.add(new Media_History_Item("" + msgType, (String) mapMessage.get("message"), mediaimage));
			}
		}
		// Notifies once after the whole loop instead of once per added item.
		galleryImageAdapter.notifyDataSetChanged();
	}

	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {

		// Only user touches are handled. Programmatic setRating calls, including the two below,
		// arrive with fromUser false and so cannot trigger this block again.
		if(fromUser){
			SharedPreferences sharedPref = getSharedPreferences(getPackageName() + "_prefs", Context.MODE_PRIVATE);
			Calendar cal = Calendar.getInstance();
			// With no stored rating the default is the new value, so reverting in that case keeps
			// what the user chose.
			int oldrating=sharedPref.getInt(receiverUid+"_rating",(int)rating);
			// Day key for the once-a-day rule: DAY_OF_YEAR + YEAR * 1000, e.g. day 40 of year 2000
			// gives 40 + 2000000 = 2000040. It is only compared for equality with the stored
			// "_rateday" value.
			long today = cal.get(Calendar.DAY_OF_YEAR) + cal.get(Calendar.YEAR) * 1000;
			long ratedDay = sharedPref.getLong(receiverUid + "_rateday", 0);
			if(ratedDay==today){
				Toast.makeText(this, R.string.already_rated, Toast.LENGTH_SHORT).show();
				// A second change on the same day puts the bar back to the stored whole-number
				// rating.
				ratingBar.setRating(oldrating);

			}else {
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putLong(receiverUid + "_rateday", today);
				// The rating is truncated for storage, but rateAgent gets the full float as text.
				// For example, 3.5 is stored as 3 and sent as "3.5".
				editor.putInt(receiverUid + "_rating", (int) rating);
				// commit writes synchronously, so the day and rating are saved before the rating
				// is sent.
				editor.commit();
				AppController.getInstance().rateAgent(AppController.getInstance().getCurrentUserId(), receiverUid, rating + "");
				ratingBar.setRating(rating);
			}
		}

	}
}
