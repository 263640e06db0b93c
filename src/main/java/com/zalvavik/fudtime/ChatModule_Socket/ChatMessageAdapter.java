/*
 * Renders a chat conversation in a RecyclerView, turning each Chat_Message_item into one of
 * fourteen layouts chosen from its numeric message type and whether the local user sent it.
 * getItemViewType picks a code, onCreateViewHolder inflates the matching holder, and
 * onBindViewHolder routes to a configure method that fills in the sender, time, delivery
 * indicators and media preview. Tapping a received image, audio or video that is still in WAIT
 * shows a priced confirmation dialog. Images and audio then download through the download method
 * over Retrofit, and videos through the Downloading AsyncTask, which registers itself in the
 * static downloading_recdocids list. A successful download updates the database and the item,
 * acknowledges the message over the socket with status "4", and emits reduceCredit for non-agents,
 * unless an ispaid record already exists for that message id.
 */
package com.zalvavik.fudtime.ChatModule_Socket;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.MediaStore.Video.Thumbnails;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.google.android.gms.maps.model.LatLng;
import com.zalvavik.fudtime.R;
import com.zalvavik.fudtime.UploadToServer.FileDownloadService;
import com.zalvavik.fudtime.UploadToServer.ServiceGenerator;
import com.zalvavik.fudtime.deeplink.CustomLinkMovementMethod;
import com.zalvavik.fudtime.utils.Common;
import com.zalvavik.fudtime.utils.SessionMgr;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * My Chat Adapter to render each message according to the type
 */
public class ChatMessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Download states are kept on each Chat_Message_item and mirrored to the database through
	 * updateDownloadStatusAndPath. WAIT shows the download overlay, DOWNLOADING shows the spinner
	 * and percent, and DOWNLOADED shows the local file. Every binder below chooses what to draw by
	 * comparing against these three values.
	 */
	public static final int DOWNLOAD_WAIT = 0;
	public static final int DOWNLOAD_DOWNLOADING = 1;
	public static final int DOWNLOAD_DOWNLOADED = 2;
	/**
	 * This is captured once in the constructor. Every Glide override multiplies its 150-unit sizes
	 * by it, so a 150-unit side becomes 450 pixels at density 3.0.
	 */
	private float density;
	/**
	 * The list is static, so in-flight video downloads are visible to any adapter instance.
	 * UpdateVideoUI treats a DOWNLOADING item with no matching entry here as stale and resets it
	 * to WAIT. Entries are added in the Downloading constructor and removed at the end of its
	 * doInBackground or on its IOException path.
	 */
	static ArrayList<Downloading> downloading_recdocids = new ArrayList<Downloading>();

	// Arraylist to hold Chat Items
	private ArrayList<Chat_Message_item> mListData = new ArrayList<>();

	// Mediaplayer for audio playing
	private MediaPlayer mediaPlayer;

	// Context and docid of current chat screen
	private Context mContext;
	String documentId;

	// Constants
	private final int MESSAGERECEIVED = 0;
	/**
	 * These are the view type codes returned by getItemViewType and switched on by
	 * onCreateViewHolder and onBindViewHolder. Even codes are received messages and odd codes are
	 * sent ones, paired by media kind, from text (0/1) through sticker (12/13).
	 */
	private final int MESSAGESENT = 1;
	private final int IMAGERECEIVED = 2;
	private final int IMAGESENT = 3;
	private final int VIDEORECEIVED = 4;
	private final int VIDEOSENT = 5;
	private final int LOCATIONRECEIVED = 6;
	private final int LOCATIONSENT = 7;
	private final int CONTACTRECEIVED = 8;
	private final int CONTACTSENT = 9;
	private final int AUDIORECEIVED = 10;
	private final int AUDIOSENT = 11;
	private final int STICKERRECEIVED = 12;
	private final int STICKERSENT = 13;

	/*
	 * Constructor to initialize the data
	 */
	public ChatMessageAdapter(Context context, ArrayList<Chat_Message_item> listData, String documentId) {
		// The list is held by reference, so the screen that owns it can append or change items and
		// call the notify methods without handing the adapter a new list.
		mListData = listData;
		mContext = context;
		density = context.getResources().getDisplayMetrics().density;
		this.documentId = documentId;
	}

	/**
	 * Returns total messages
	 */
	@Override
	public int getItemCount() {
		return mListData.size();
	}

	/**
	 * Returns Message's type
	 */
	@Override
	public int getItemViewType(int position) {
		// The message type is a numeric string, and parseInt throws NumberFormatException on
		// anything else, so every item must carry a parsable type. Images cover 1 and the range
		// 100–199, and stickers cover 200–299. For example, a self item of type 150 gives
		// IMAGESENT (3), and a received item of type 250 gives STICKERRECEIVED (12).
		String type = mListData.get(position).getMessageType();
		int msgType = Integer.parseInt(type);
		if (mListData.get(position).isSelf()) {
			if (msgType == 0) {
				return MESSAGESENT;
			} else if (msgType == 1 || (msgType >= 100 && msgType < 200)) {
				return IMAGESENT;
			} else if (msgType == 2) {
				return VIDEOSENT;
			} else if (msgType == 3) {
				return LOCATIONSENT;
			} else if (msgType == 4) {
				return CONTACTSENT;
			} else if (msgType == 5) {
				return AUDIOSENT;
			} else if (msgType >= 200 && msgType < 300) {
				return STICKERSENT;
			}
		} else {
			if (msgType == 0) {
				return MESSAGERECEIVED;
			} else if (msgType == 1 || (msgType >= 100 && msgType < 200)) {
				return IMAGERECEIVED;
			} else if (msgType == 2) {
				return VIDEORECEIVED;
			} else if (msgType == 3) {
				return LOCATIONRECEIVED;
			} else if (msgType == 4) {
				return CONTACTRECEIVED;
			} else if (msgType == 5) {
				return AUDIORECEIVED;
			} else if (msgType >= 200 && msgType < 300) {
				return STICKERRECEIVED;
			}
		}
		// Any other code, such as 6 or 300, returns -1. onCreateViewHolder's default case inflates
		// a sent-audio holder for it, and onBindViewHolder's default case binds it as sent audio,
		// so the two stay consistent.
		return -1;
	}

	/**
	 * onCreateViewHolder method to arrange the view. Accordingly viewholder
	 * with type and design is inflated.
	 */
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view;
		// The inflater is taken from the parent's context so the inflated rows pick up the
		// RecyclerView's theme.
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		// Each case inflates with attachToRoot false, because RecyclerView attaches item views
		// itself. The holder class in each case must match the one onBindViewHolder casts to for
		// the same code.
		switch (viewType) {
		case MESSAGERECEIVED:
			view = inflater.inflate(R.layout.message_received, parent, false);
			return new ViewHolderMessageReceived(view);
		case MESSAGESENT:
			view = inflater.inflate(R.layout.message_sent, parent, false);
			return new ViewHolderMessageSent(view);
		case IMAGERECEIVED:
			view = inflater.inflate(R.layout.image_received, parent, false);
			return new ViewHolderImageReceived(view);
		case IMAGESENT:
			view = inflater.inflate(R.layout.image_sent, parent, false);
			return new ViewHolderImageSent(view);
		case VIDEORECEIVED:
			view = inflater.inflate(R.layout.video_received, parent, false);
			return new ViewHolderVideoReceived(view);
		case VIDEOSENT:
			view = inflater.inflate(R.layout.video_sent, parent, false);
			return new ViewHolderVideoSent(view);
		case LOCATIONRECEIVED:
			view = inflater.inflate(R.layout.location_received, parent, false);
			return new ViewHolderLocationReceived(view);
		case LOCATIONSENT:
			view = inflater.inflate(R.layout.location_sent, parent, false);
			return new ViewHolderLocationSent(view);
		case CONTACTRECEIVED:
			view = inflater.inflate(R.layout.contact_received, parent, false);
			return new ViewHolderContactReceived(view);
		case CONTACTSENT:
			view = inflater.inflate(R.layout.contact_sent, parent, false);
			return new ViewHolderContactSent(view);
		case AUDIORECEIVED:
			view = inflater.inflate(R.layout.audio_received, parent, false);
			return new ViewHolderAudioReceived(view);
		case AUDIOSENT:
			view = inflater.inflate(R.layout.audio_sent, parent, false);
			return new ViewHolderAudioSent(view);
		case STICKERRECEIVED:
			view = inflater.inflate(R.layout.sticker_received, parent, false);
			return new ViewHolderStickerReceived(view);
		case STICKERSENT:
			view = inflater.inflate(R.layout.sticker_sent, parent, false);
			return new ViewHolderStickerSent(view);
		default:
			// A code of -1 from an unknown message type lands here and gets the sent-audio layout,
			// which the default branch of onBindViewHolder expects.
			view = inflater.inflate(R.layout.audio_sent, parent, false);
			return new ViewHolderAudioSent(view);
		}
	}

	/**
	 * This dispatches on the holder's own view type rather than recomputing it from the item. That
	 * way each cast matches the class onCreateViewHolder built for that code.
	 */
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// Configure the data for viewholders
		switch (holder.getItemViewType()) {
		case MESSAGERECEIVED:
			ViewHolderMessageReceived vhMR = (ViewHolderMessageReceived) holder;
			configureViewHolderMessageReceived(vhMR, position);
			break;
		case MESSAGESENT:
			ViewHolderMessageSent vhMS = (ViewHolderMessageSent) holder;
			configureViewHolderMessageSent(vhMS, position);
			break;
		case IMAGERECEIVED:
			ViewHolderImageReceived vhIR = (ViewHolderImageReceived) holder;
			configureViewHolderImageReceived(vhIR, position);
			break;
		case IMAGESENT:
			ViewHolderImageSent vhIS = (ViewHolderImageSent) holder;
			configureViewHolderImageSent(vhIS, position);
			break;
		case VIDEORECEIVED:
			ViewHolderVideoReceived vhVR = (ViewHolderVideoReceived) holder;
			configureViewHolderVideoReceived(vhVR, position);
			break;
		case VIDEOSENT:
			ViewHolderVideoSent vhVS = (ViewHolderVideoSent) holder;
			configureViewHolderVideoSent(vhVS, position);
			break;
		case LOCATIONRECEIVED:
			ViewHolderLocationReceived vhLR = (ViewHolderLocationReceived) holder;
			configureViewHolderLocationReceived(vhLR, position);
			break;
		case LOCATIONSENT:
			ViewHolderLocationSent vhLS = (ViewHolderLocationSent) holder;
			configureViewHolderLocationSent(vhLS, position);
			break;
		case CONTACTRECEIVED:
			ViewHolderContactReceived vhCR = (ViewHolderContactReceived) holder;
			configureViewHolderContactReceived(vhCR, position);
			break;
		case CONTACTSENT:
			ViewHolderContactSent vhCS = (ViewHolderContactSent) holder;
			configureViewHolderContactSent(vhCS, position);
			break;
		case AUDIORECEIVED:
			ViewHolderAudioReceived vhAR = (ViewHolderAudioReceived) holder;
			configureViewHolderAudioReceived(vhAR, position);
			break;
		case AUDIOSENT:
		// AUDIOSENT shares its body with default, so an unknown code of -1 also binds as sent
		// audio, matching the holder inflated for it. The sticker labels that follow are still
		// reached directly by their own codes.
		default:
			ViewHolderAudioSent vhAS = (ViewHolderAudioSent) holder;
			configureViewHolderAudioSent(vhAS, position);
			break;
		case STICKERRECEIVED:
			ViewHolderStickerReceived vhSR = (ViewHolderStickerReceived) holder;
			configureViewHolderStickerReceived(vhSR, position);
			break;
		case STICKERSENT:
			ViewHolderStickerSent vhSS = (ViewHolderStickerSent) holder;
			configureViewHolderStickerSent(vhSS, position);
			break;
		}
	}

	/**
	 * Configure Message (Received) from server using textMessage and sender
	 * name
	 */
	private void configureViewHolderMessageReceived(ViewHolderMessageReceived vhMR, int position) {
		// Sticker-received rows are passed here too before their own binding, so
		// ViewHolderStickerReceived must share these senderName, time and message fields.
		final Chat_Message_item tempItem = mListData.get(position);
		if (tempItem != null) {
			vhMR.senderName.setText(tempItem.getSenderName());
			String mydate = Utilities.formatDateSmall(tempItem.getTS());
			vhMR.time.setText(mydate);
			try {
				vhMR.message.setText(tempItem.getTextMessage());
				// The custom movement method makes links inside the message tappable. An
				// OutOfMemoryError while setting the text is swallowed, so binding carries on for
				// the other rows.
				vhMR.message.setMovementMethod(CustomLinkMovementMethod.getInstance(mContext));
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * This first binds the shared name, time and text fields through the received-message binder.
	 * It then replaces the text with "*" and loads the sticker from the source string stored in
	 * the text field, as a square of 150 density-scaled units.
	 */
	private void configureViewHolderStickerReceived(ViewHolderStickerReceived vhSR, int position) {
		configureViewHolderMessageReceived(vhSR, position);
		final Chat_Message_item tempItem = mListData.get(position);
		if (tempItem != null) {
			try {
				vhSR.message.setText("*");

				Integer.parseInt(tempItem.getMessageType());

				Glide.with(mContext).load(tempItem.getTextMessage()).override((int) (150 * density), (int) (150 * density)).crossFade().fitCenter().placeholder(R.drawable.orca_attach_photo_pressed).into(vhSR.sticker);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Configure Image (Received) from server using sender name and image path
	 */
	private void configureViewHolderImageReceived(final ViewHolderImageReceived vhIR, int position) {
		// Nothing is bound while no chat screen is active, because the click handlers and the
		// download path below cast the context to that activity.
		if (ChatMessagesScreen.instance == null) {
			return;
		}
		final Chat_Message_item tempItem = mListData.get(position);
		if (tempItem != null) {
			// The holder is stored on the item so later work that starts from the item can reach
			// the row currently showing it.
			tempItem.viewHolder = vhIR;

			// mContext is replaced with the live screen, so the Activity cast and dialogs below,
			// as well as the download method's runOnUiThread calls, use the activity that was
			// current at the last image or video bind.
			mContext = ChatMessagesScreen.instance;
			if (mContext == null)
				return;

			// A received image whose path is still an http: URL is not local yet, so it is set
			// back to WAIT on every bind. After a download, the path is replaced with the local
			// file and this no longer fires.
			if (tempItem.getImagePath().contains("http:")) {
				tempItem.setDownloadStatus(DOWNLOAD_WAIT);
			}

			vhIR.senderName.setText(tempItem.getSenderName());
			String mydate = Utilities.formatDateSmall(tempItem.getTS());
			vhIR.time.setText(mydate);
			try {
				int reqHeight = 0;
				if (tempItem.isSelf()) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// With inJustDecodeBounds, only the header is read, so no bitmap memory is
					// allocated. The height is scaled to a 150-unit width: a 1200x900 image gives
					// 900*150/1200 = 112.
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(tempItem.getImagePath(), options);
					int ih = options.outHeight;
					int iw = options.outWidth;

					// A missing or unreadable file leaves outWidth at 0, so the division is
					// skipped to avoid an ArithmeticException from dividing an int by zero.
					if (iw == 0)
						reqHeight = 0;
					else
						reqHeight = ih * 150 / iw;

					Log.w("FACECALL_MEMDEBUG", "read thumb: " + iw + " x " + ih + " -> h: " + reqHeight + "    path: " + tempItem.getImagePath());

					try {
						Glide.with(mContext).load(tempItem.getImagePath()).override((int) (150 * density), (int) (reqHeight * density)).crossFade().fitCenter().placeholder(R.drawable.orca_attach_photo_pressed).into(vhIR.imageView);
					} catch (Exception e) {

					}
				} else {
					// A received image is shown in full only once it has been downloaded. Until
					// then, the row shows the server thumbnail with the download overlay on top.
					if (tempItem.getDownloadStatus() == DOWNLOAD_DOWNLOADED) {
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(tempItem.getImagePath(), options);
						int ih = options.outHeight;
						int iw = options.outWidth;

						if (iw == 0)
							reqHeight = 0;
						else
							reqHeight = ih * 150 / iw;

						Log.w("FACECALL_MEMDEBUG", "read thumb: " + iw + " x " + ih + " -> h: " + reqHeight + "    path: " + tempItem.getImagePath());

						vhIR.download.setVisibility(View.GONE);
						try {
							Glide.with(mContext).load(tempItem.getImagePath()).override((int) (150 * density), (int) (reqHeight * density)).crossFade().fitCenter().placeholder(R.drawable.orca_attach_photo_pressed).into(vhIR.imageView);
						} catch (Exception e) {
						}
					} else {
						vhIR.download.setVisibility(View.VISIBLE);
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = true;
						// With no thumbnail path there is nothing to preview, so binding stops
						// here and the click listener below is not attached for this row.
						if (tempItem.getThumbnailPath() == null) {
							return;
						}
						Log.d("log58", tempItem.getThumbnailPath());
						BitmapFactory.decodeFile(tempItem.getThumbnailPath(), options);
						int ih = options.outHeight;
						int iw = options.outWidth;

						// Unlike the branches above, an unreadable thumbnail falls back to a
						// height of 150 units, so the download overlay sized below still has a
						// visible square area.
						if (iw == 0)
							reqHeight = 150;
						else
							reqHeight = ih * 150 / iw;

						Log.w("FACECALL_MEMDEBUG", "read thumb: " + iw + " x " + ih + " -> h: " + reqHeight + "    path: " + tempItem.getThumbnailPath());

						// Glide is called only when both bounds are positive, meaning the
						// thumbnail file was found and decoded.
						if (iw > 0 && ih > 0) {
							try {
								Glide.with(mContext).load(tempItem.getThumbnailPath()).override((int) (150 * density), (int) (reqHeight * density)).crossFade().fitCenter().placeholder(R.drawable.orca_attach_photo_pressed).into(vhIR.imageView);
							} catch (Exception e) {

							}
						}

						// Size the download overlay to match the thumbnail
						RelativeLayout.LayoutParams iparams = (RelativeLayout.LayoutParams) vhIR.imageView.getLayoutParams();
						// The cast selects the plain ViewGroup.LayoutParams constructor, which
						// copies only width and height. That is why the margins are copied
						// explicitly below. Width and height are then forced to the thumbnail's
						// size: 150x112 units becomes 450x336 pixels at density 3.
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((ViewGroup.LayoutParams) iparams);
						params.width = (int) (150 * density);
						params.height = (int) (reqHeight * density);
						params.setMargins(iparams.leftMargin, iparams.topMargin, iparams.rightMargin, iparams.bottomMargin);
						vhIR.download.setLayoutParams(params);
						vhIR.download.invalidate();

					}
				}

				vhIR.imageView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Own images and downloaded ones open full screen with a shared-element
						// transition named "image". The Activity cast relies on mContext having
						// been set to ChatMessagesScreen.instance when this row was bound.
						if (tempItem.isSelf()) {
							Intent i = new Intent(mContext, MediaHistory_FullScreenImage.class);
							i.putExtra("imagePath", tempItem.getImagePath());
							ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) mContext, vhIR.imageView, "image");
							mContext.startActivity(i, options.toBundle());
						} else {
							if (tempItem.getDownloadStatus() == DOWNLOAD_DOWNLOADED) {
								Intent i = new Intent(mContext, MediaHistory_FullScreenImage.class);
								i.putExtra("imagePath", tempItem.getImagePath());
								ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) mContext, vhIR.imageView, "image");
								mContext.startActivity(i, options.toBundle());
							} else {
								// Without a loaded price table the dialog could not show a cost,
								// so the tap is ignored until creditsInformation has entries.
								if ((ChatMessagesScreen.creditsInformation.size()) == 0)
									return;
								AlertDialog.Builder builder = new AlertDialog.Builder(mContext, 0);
								builder.setTitle(mContext.getString(R.string.download_confirmation));
								int msgType = Integer.parseInt(tempItem.getMessageType());
								// Types 100–199 are priced under their own numeric key and shown
								// in hearts. Plain type 1 shows the file size, and for non-agents
								// it also shows the price stored under key "1".
								if (msgType >= 100 && msgType < 200) {
									builder.setMessage(mContext.getString(R.string.Accept) + " " + ChatMessagesScreen.creditsInformation.get("" + msgType) + " " + mContext.getString(R.string.hearts));
								} else {
									if (SessionMgr.getInstance(mContext).getIsAgent()) {
										builder.setMessage(tempItem.getSize() + " " + mContext.getString(R.string.download_lineend));
									} else {
										builder.setMessage(Integer.valueOf(ChatMessagesScreen.creditsInformation.get(msgType + "")) + " credits & " + tempItem.getSize() + " " + mContext.getString(R.string.download_lineend));
									}
								}
								builder.setPositiveButton(mContext.getString(R.string.continu2), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										String contactNumber = tempItem.getReceiverUid();
										String messageId = tempItem.getMessageId();
										// Non-agents need the remaining balance to cover the
										// key-"1" price. For example, balance 10, spent 8 and
										// price 3 leaves 2, which is less than 3, so the
										// low-balance dialog offers MainActivity instead of a
										// download. Agents skip the check.
										if (((ChatMessagesScreen.balance - (ChatMessagesScreen.spent)) < Integer.valueOf((ChatMessagesScreen.creditsInformation.get("1")))) && !SessionMgr.getInstance(mContext).getIsAgent()) {
											AlertDialog.Builder builder = new AlertDialog.Builder(mContext, 0);
											builder.setMessage(mContext.getString(R.string.Your_balance_is_too_low));
											builder.setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int id) {
													Common.MainScreenCalled = false;
													Intent intent = new Intent(mContext, MainActivity.class);
													mContext.startActivity(intent);
												}
											});
											builder.setNegativeButton(mContext.getString(R.string.cancle), new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													dialog.cancel();
												}
											});

											builder.show();
										} else {
											// The screen's local balance is updated before the
											// request is queued. The file is then saved in the
											// public Movies directory under a package-named
											// folder, which is created if it does not exist.
											ChatMessagesScreen.instance.PayLocalBalance(tempItem);
											File dbDir = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_MOVIES);
											File filelocfolder = new File(dbDir + "/com.zalvavik.fudtime/");
											if (!filelocfolder.exists())
												filelocfolder.mkdirs();
											// The target name joins the receiver uid and the
											// message id, so uid 555 and id 42 give 55542.jpg.
											// download switches the status to DOWNLOADING and
											// shows this row's spinner before the request goes
											// out.
											download(contactNumber, tempItem.getImagePath(), tempItem.getThumbnailPath(), filelocfolder + "/" + contactNumber + messageId + ".jpg", AppController.getInstance().findDocumentIdOfReceiver(contactNumber), tempItem, vhIR);
										}
										dialog.dismiss();
									}
								});
								builder.setNegativeButton(mContext.getString(R.string.cancle), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});
								builder.show();
							}
						}
					}
				});
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * This position overload is used by the binder. The item overload below is also called from
	 * Downloading with an item looked up by id, so progress reaches the row without needing a
	 * position.
	 */
	void UpdateVideoUI(final ViewHolderVideoReceived vhVR, int position) {
		final Chat_Message_item tempItem = mListData.get(position);
		UpdateVideoUI(vhVR, tempItem);
	}

	/**
	 * This is a linear scan of the static task list by message id. TextUtils.equals treats two
	 * nulls as equal, so a task built from an item with no id matches a null query.
	 */
	boolean hasDownloader(String msgid) {
		for (int i = 0; i < ChatMessageAdapter.downloading_recdocids.size(); i++) {
			if (TextUtils.equals(ChatMessageAdapter.downloading_recdocids.get(i).messageid, msgid))
				return true;
		}
		return false;
	}

	/**
	 * The row is painted purely from the item's status, sizes and paths, so this can run on every
	 * bind and on each progress callback from Downloading. The only extra effects are the
	 * stale-state reset and Glide loads.
	 */
	void UpdateVideoUI(final ViewHolderVideoReceived vhVR, final Chat_Message_item tempItem) {
		if (vhVR == null)
			return;
		if (tempItem == null)
			return;
		mContext = ChatMessagesScreen.instance;
		String path = tempItem.getVideoPath();
		boolean hasDownloader = this.hasDownloader(tempItem.getMessageId());
		// Two stale states are reset to WAIT in memory and in the database. The first is
		// DOWNLOADING with no live Downloading task, for example after the process restarted and
		// the static list was emptied. The second is DOWNLOADED whose path is still an http: URL.
		if ((!hasDownloader && tempItem.getDownloadStatus() == DOWNLOAD_DOWNLOADING) || (tempItem.getDownloadStatus() == DOWNLOAD_DOWNLOADED && path.contains("http:"))) {
			tempItem.setDownloadStatus(DOWNLOAD_WAIT);
			AppController.getInstance().getDbController().updateDownloadStatusAndPath(AppController.getInstance().findDocumentIdOfReceiver(tempItem.getReceiverUid()), null, tempItem.getMessageId(), DOWNLOAD_WAIT);
		}
		vhVR.senderName.setText(tempItem.getSenderName());
		String mydate = Utilities.formatDateSmall(tempItem.getTS());
		vhVR.time.setText(mydate);
		// This cancels any pending Glide load into this view, so a late load started for an
		// earlier item cannot overwrite the bitmap set below.
		Glide.clear(vhVR.thumbnail);
		try {
			if (tempItem.isSelf()) {
				// Own videos get a frame taken from the local file. createVideoThumbnail returns
				// null when it cannot read the file, which leaves the view empty.
				vhVR.thumbnail.setImageBitmap(ThumbnailUtils.createVideoThumbnail(tempItem.getVideoPath(), Thumbnails.MINI_KIND));
			} else {
				if (tempItem.getDownloadStatus() == DOWNLOAD_DOWNLOADING) {
					Glide.with(mContext).load(tempItem.getThumbnailPath()).crossFade().fitCenter().placeholder(R.drawable.orca_attach_photo_pressed).into(vhVR.thumbnail);

					// The white filter is applied only at the moment the bar turns visible, so
					// repeated progress callbacks do not reapply it.
					if (vhVR.progressBar.getVisibility() == View.GONE) {
						vhVR.progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, Mode.MULTIPLY);
						vhVR.progressBar.setVisibility(View.VISIBLE);
					}
					vhVR.download.setVisibility(View.GONE);
					vhVR.play.setVisibility(View.GONE);
					vhVR.percent.setVisibility(View.VISIBLE);
					// The percent is computed with the multiplication first, in integer math:
					// 3,000,000 of 12,000,000 bytes gives 300,000,000 / 12,000,000 = 25%. A total
					// of 0 shows "..." and avoids dividing by zero. The total of 100 set by
					// onPreExecute shows 0%.
					if (tempItem.getDownloadedTotalSize() == 0)
						vhVR.percent.setText("...");
					else
						vhVR.percent.setText(((tempItem.getDownloadedSize() * 100) / tempItem.getDownloadedTotalSize()) + "%");
				} else if (tempItem.getDownloadStatus() == DOWNLOAD_DOWNLOADED) {
					vhVR.progressBar.setVisibility(View.GONE);
					vhVR.download.setVisibility(View.GONE);
					vhVR.play.setVisibility(View.VISIBLE);
					vhVR.percent.setVisibility(View.GONE);
					// The frame is taken from the downloaded file. A second decode checks whether
					// that failed, and if so falls back to the server thumbnail through Glide.
					vhVR.thumbnail.setImageBitmap(ThumbnailUtils.createVideoThumbnail(tempItem.getVideoPath(), Thumbnails.MINI_KIND));
					if (ThumbnailUtils.createVideoThumbnail(tempItem.getVideoPath(), Thumbnails.MINI_KIND) == null) {
						Glide.with(mContext).load(tempItem.getThumbnailPath()).crossFade().fitCenter().placeholder(R.drawable.orca_attach_photo_pressed).into(vhVR.thumbnail);
					}
				} else {
					Glide.with(mContext).load(tempItem.getThumbnailPath()).crossFade().fitCenter().placeholder(R.drawable.orca_attach_photo_pressed).into(vhVR.thumbnail);

					vhVR.progressBar.setVisibility(View.GONE);
					vhVR.download.setVisibility(View.VISIBLE);
					vhVR.play.setVisibility(View.GONE);
					vhVR.percent.setVisibility(View.GONE);
				}
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}

	private void configureViewHolderVideoReceived(final ViewHolderVideoReceived vhVR, int position) {
		final Chat_Message_item tempItem = mListData.get(position);
		if (tempItem == null) {
			return;
		}
		tempItem.viewHolder = vhVR;
		UpdateVideoUI(vhVR, position);

		vhVR.thumbnail.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (tempItem.isSelf()) {
					File file = new File(tempItem.getVideoPath());
					try {
						Intent intent = new Intent();
						intent.setAction(android.content.Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(file), "video/*");
						mContext.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Intent i = new Intent(mContext, FullScreenVideo.class);
						i.putExtra("videoPath", tempItem.getVideoPath());
						mContext.startActivity(i);
					}
				} else {
					if (tempItem.getDownloadStatus() == DOWNLOAD_DOWNLOADED) {
						File file = new File(tempItem.getVideoPath());
						try {
							Intent intent = new Intent();
							intent.setAction(android.content.Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(file), "video/*");
							mContext.startActivity(intent);
						} catch (ActivityNotFoundException e) {
							Intent i = new Intent(mContext, FullScreenVideo.class);
							i.putExtra("videoPath", tempItem.getVideoPath());
							mContext.startActivity(i);
						}
					} else if (tempItem.getDownloadStatus() == DOWNLOAD_WAIT) {
						if ((ChatMessagesScreen.creditsInformation.size()) == 0)
							return;
						AlertDialog.Builder builder = new AlertDialog.Builder(mContext, 0);
						builder.setTitle(mContext.getString(R.string.download_confirmation));
						if (SessionMgr.getInstance(mContext).getIsAgent()) {
							builder.setMessage(tempItem.getSize() + " " + mContext.getString(R.string.download_lineend_vid));
						} else {
							builder.setMessage(Integer.valueOf(ChatMessagesScreen.creditsInformation.get("2")) + " credits & " + tempItem.getSize() + " " + mContext.getString(R.string.download_lineend_vid));
						}

						builder.setPositiveButton(mContext.getString(R.string.continu2), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								String messageId = tempItem.getMessageId();
								String contactNumber = tempItem.getReceiverUid();
								Log.d("dsdsfs", ChatMessagesScreen.spent + "   " + (ChatMessagesScreen.creditsInformation.get("2")) + " " + ChatMessagesScreen.balance);
								// Video is priced under key "2". For example, balance 20, spent 5
								// and price 10 leaves 15, which is enough, so the download starts.
								// The log line above prints the same three values.
								if (((ChatMessagesScreen.balance - (ChatMessagesScreen.spent)) < Integer.valueOf((ChatMessagesScreen.creditsInformation.get("2")))) && !SessionMgr.getInstance(mContext).getIsAgent()) {
									AlertDialog.Builder builder = new AlertDialog.Builder(mContext, 0);
									builder.setMessage(mContext.getString(R.string.Your_balance_is_too_video));
									builder.setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int id) {
											Common.MainScreenCalled = false;
											Intent intent = new Intent(mContext, MainActivity.class);
											mContext.startActivity(intent);
										}
									});
									builder.setNegativeButton(mContext.getString(R.string.cancle), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.cancel();
										}
									});

									builder.show();
								} else {
									ChatMessagesScreen.instance.PayLocalBalance(tempItem);
									new ContextWrapper(mContext.getApplicationContext()).getDir("facecall_Thumnail", Context.MODE_PRIVATE);
									File dbDir = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_MOVIES);

									File filelocfolder = new File(dbDir + "/com.zalvavik.fudtime/");
									if (!filelocfolder.exists())
										filelocfolder.mkdirs();

									// Video does not use the download method; it uses the
									// Downloading task. The task copies the ids it needs from the
									// item and adds itself to the static list in its constructor,
									// so hasDownloader finds it right away.
									Downloading downloading = new Downloading(contactNumber, tempItem.getVideoPath(), tempItem.getThumbnailPath(), filelocfolder + "/" + contactNumber + messageId + ".mp4", AppController.getInstance().findDocumentIdOfReceiver(contactNumber), tempItem);
									downloading.execute();
									// execute has already run onPreExecute on this thread, setting
									// DOWNLOADING with a total of 100. So this repaint finds a
									// live downloader and shows the spinner with 0%.
									UpdateVideoUI(vhVR, tempItem);
								}

							}
						});
						builder.setNegativeButton(mContext.getString(R.string.cancle), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
						builder.show();
					} else {
						// This is reached while the status is DOWNLOADING, so a second tap cannot
						// start a duplicate task.
						Toast.makeText(mContext, R.string.Your_video_is_downloading, Toast.LENGTH_LONG).show();
					}
				}
			}
		});
	}

	/**
	 * Configure location (Received) from server using sender name and place
	 * info
	 */
	private void configureViewHolderLocationReceived(ViewHolderLocationReceived vhLR, int position) {
		final Chat_Message_item tempItem = mListData.get(position);
		if (tempItem != null) {
			Log.d("chat adap", tempItem.getPlaceInfo());
			vhLR.senderName.setText(tempItem.getSenderName());
			String mydate = Utilities.formatDateSmall(tempItem.getTS());
			vhLR.time.setText(mydate);
			String placeInfo = tempItem.getPlaceInfo();
			// placeInfo must start with a bracketed "lat,lng" pair before the first "@@". For
			// example, "(12.5, 77.6)@@Park" yields "12.5" after trimming and dropping the bracket,
			// and " 77.6" after dropping the last character. parseDouble accepts that leading
			// space. Malformed input throws here, because nothing in this method catches it.
			String[] parts = placeInfo.split("@@");
			String[] latlngPart = parts[0].split(",");
			String latitude = latlngPart[0].trim().substring(1);
			String longitude = latlngPart[1].substring(0, latlngPart[1].length() - 1);
			vhLR.positionSelected = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
		}
	}

	/**
	 * Configure contact (Received) from server using sender name and contact
	 * info
	 */
	private void configureViewHolderContactReceived(ViewHolderContactReceived vhCR, int position) {
		final Chat_Message_item tempItem = mListData.get(position);
		if (tempItem != null) {
			vhCR.senderName.setText(tempItem.getSenderName());
			String mydate = Utilities.formatDateSmall(tempItem.getTS());
			vhCR.time.setText(mydate);
			String contactInfo = tempItem.getContactInfo();
			String contactName = null;
			String contactNumber = null;
			try {
				// The expected form is "name@@number/...". For example, "Alice" with no "@@" keeps
				// the name, but parts[1] throws. The general catch handles that, and the checks
				// further down then show No_number for the missing number.
				String[] parts = contactInfo.split("@@");
				contactName = parts[0];
				String[] numPart = parts[1].split("/");
				contactNumber = numPart[0];
			} catch (StringIndexOutOfBoundsException e) {
				vhCR.contactNumber.setText(R.string.No_number);
			} catch (Exception e) {
				vhCR.contactNumber.setText(R.string.No_number);
			}
			try {
				vhCR.contactName.setText(contactName);
				vhCR.contactNumber.setText(contactNumber);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
			// The fallback labels are applied after the raw values, so they replace the empty text
			// that setText(null) leaves after a failed parse.
			if (contactName == null || (contactName.isEmpty())) {
				vhCR.contactName.setText(R.string.Unknown);
			} else {
				if (contactNumber == null || (contactNumber.isEmpty())) {
					vhCR.contactNumber.setText(R.string.No_number);
				}
			}
		}
	}

	/**
	 * Configure audio (Received) from server using sender name and audio path
	 */
	private void configureViewHolderAudioReceived(final ViewHolderAudioReceived vhAR, int position) {
		final Chat_Message_item tempItem = mListData.get(position);
		if (tempItem != null) {
			// The holder is stored on the item like the other media holders, and the download
			// overlay is visible only while the status is WAIT.
			tempItem.viewHolder = vhAR;
			vhAR.senderName.setText(tempItem.getSenderName());
			String mydate = Utilities.formatDateSmall(tempItem.getTS());
			vhAR.time.setText(mydate);

			if (tempItem.isSelf()) {
				if (tempItem.getDownloadStatus() == DOWNLOAD_WAIT) {
					vhAR.download.setVisibility(View.VISIBLE);
				} else {
					vhAR.download.setVisibility(View.GONE);
				}
			} else {
				if (tempItem.getDownloadStatus() == DOWNLOAD_WAIT) {
					vhAR.download.setVisibility(View.VISIBLE);
				} else {
					vhAR.download.setVisibility(View.GONE);
				}
			}

			vhAR.playButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Own audio first goes to an external player limited to one fixed package. If
					// that package is missing, ActivityNotFoundException leads to a dialog that
					// offers in-app playback through the adapter's MediaPlayer.
					if (tempItem.isSelf()) {
						if (tempItem.getDownloadStatus() == DOWNLOAD_WAIT) {
							vhAR.download.setVisibility(View.VISIBLE);
						} else {
							vhAR.download.setVisibility(View.GONE);
						}
						final File file = new File(tempItem.getAudioPath());
						try {
							Intent intent = new Intent();
							intent.setAction(android.content.Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(file), "audio/*");
							intent.setPackage("com.google.android.music");
							mContext.startActivity(intent);
						} catch (ActivityNotFoundException e) {
							AlertDialog.Builder builder = new AlertDialog.Builder(mContext, 0);
							builder.setTitle(mContext.getString(R.string.Play_Confirmation));
							builder.setMessage(mContext.getString(R.string.No_App_inst_audio));
							builder.setPositiveButton(mContext.getString(R.string.Play_Here), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									// The player lives in the adapter field so its completion
									// listener can release it and set the field back to null once
									// playback ends.
									mediaPlayer = new MediaPlayer();
									mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
									try {
										mediaPlayer.setDataSource(mContext, Uri.fromFile(file));
										mediaPlayer.prepare();
										// only a prepared player plays
										mediaPlayer.start();
									} catch (IOException e1) {
										e1.printStackTrace();
									}
									mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

										@Override
										public void onCompletion(MediaPlayer mp) {
											mediaPlayer.release();
											mediaPlayer = null;
										}
									});
									dialog.dismiss();
								}
							});
							builder.setNegativeButton(mContext.getString(R.string.cancle), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
							builder.show();
						}
					} else {
						// A received audio still in WAIT behaves like a video: a priced dialog
						// using key "5" for non-agents, then the balance check, then a download.
						if (tempItem.getDownloadStatus() == DOWNLOAD_WAIT) {
							if ((ChatMessagesScreen.creditsInformation.size()) == 0)
								return;
							AlertDialog.Builder builder = new AlertDialog.Builder(mContext, 0);
							builder.setTitle(mContext.getString(R.string.download_confirmation));
							if (SessionMgr.getInstance(mContext).getIsAgent()) {
								builder.setMessage(tempItem.getSize() + " " + mContext.getString(R.string.download_end_audio));
							} else {
								builder.setMessage(Integer.valueOf(ChatMessagesScreen.creditsInformation.get("5")) + " credits & " + tempItem.getSize() + " " + mContext.getString(R.string.download_end_audio));
							}
							builder.setPositiveButton(mContext.getString(R.string.continu2), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									final String contactNumber = tempItem.getReceiverUid();
									final String messageId = tempItem.getMessageId();
									// For example, balance 4, spent 0 and price 5 gives 4, which
									// is less than 5, so the audio-specific low-balance dialog
									// appears. Agents skip straight to the download.
									if (((ChatMessagesScreen.balance - (ChatMessagesScreen.spent)) < Integer.valueOf((ChatMessagesScreen.creditsInformation.get("5")))) && !SessionMgr.getInstance(mContext).getIsAgent()) {
										AlertDialog.Builder builder = new AlertDialog.Builder(mContext, 0);
										builder.setMessage(mContext.getString(R.string.Your_balance_is_too_low_audio));
										builder.setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int id) {
												Common.MainScreenCalled = false;
												Intent intent = new Intent(mContext, MainActivity.class);
												mContext.startActivity(intent);
											}
										});
										builder.setNegativeButton(mContext.getString(R.string.cancle), new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												dialog.cancel();
											}
										});

										builder.show();
									} else {

										// local balance variable update
										ChatMessagesScreen.instance.PayLocalBalance(tempItem);

										// Audio is saved in the same Movies folder as images and
										// videos, named uid plus id plus ".mp3". No thumbnail path
										// is passed for audio.
										File dbDir = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_MOVIES);
										File filelocfolder = new File(dbDir + "/com.zalvavik.fudtime/");
										if (!filelocfolder.exists())
											filelocfolder.mkdirs();
										download(contactNumber, tempItem.getAudioPath(), null, filelocfolder + "/" + contactNumber + messageId + ".mp3", AppController.getInstance().findDocumentIdOfReceiver(contactNumber), tempItem, vhAR);
									}

								}
							});
							builder.setNegativeButton(mContext.getString(R.string.cancle), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
							builder.show();
						} else {
							// Any status other than WAIT hides the overlay and plays the stored
							// path through the same external-player-then-dialog flow used for own
							// audio.
							vhAR.download.setVisibility(View.GONE);
							final File file = new File(tempItem.getAudioPath());
							try {
								Intent intent = new Intent();
								intent.setAction(android.content.Intent.ACTION_VIEW);
								intent.setDataAndType(Uri.fromFile(file), "audio/*");
								intent.setPackage("com.google.android.music");
								mContext.startActivity(intent);
							} catch (ActivityNotFoundException e) {
								AlertDialog.Builder builder = new AlertDialog.Builder(mContext, 0);
								builder.setTitle(mContext.getString(R.string.Play_Confirmation));
								builder.setMessage(mContext.getString(R.string.No_App_inst_audio));
								builder.setPositiveButton(mContext.getString(R.string.Play_Here), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										mediaPlayer = new MediaPlayer();
										mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
										try {
											mediaPlayer.setDataSource(mContext, Uri.fromFile(file));
											mediaPlayer.prepare();
										} catch (IOException e1) {
											e1.printStackTrace();
										}
										mediaPlayer.start();
										mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

											@Override
											public void onCompletion(MediaPlayer mp) {
												mediaPlayer.release();
												mediaPlayer = null;
											}
										});
										dialog.dismiss();
									}
								});
								builder.setNegativeButton(mContext.getString(R.string.cancle), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});
								builder.show();
							}
						}
					}
				}
			});
		}
	}

	/**
	 * This mirrors the received sticker: the sent-message binder fills the name, time, text and
	 * delivery ticks, and then the text is replaced with "*" and the sticker is loaded from the
	 * text field.
	 */
	private void configureViewHolderStickerSent(ViewHolderStickerSent vhSS, int position) {
		configureViewHolderMessageSent(vhSS, position);
		final Chat_Message_item tempItem = mListData.get(position);
		if (tempItem != null) {
			try {
				vhSS.message.setText("*");

				Integer.parseInt(tempItem.getMessageType());

				Glide.with(mContext).load(tempItem.getTextMessage()).override((int) (150 * density), (int) (150 * density)).crossFade().fitCenter().placeholder(R.drawable.orca_attach_photo_pressed).into(vhSS.sticker);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Configure Message (Sent) from server using sender name and textMessage
	 */
	private void configureViewHolderMessageSent(ViewHolderMessageSent vhMS, int position) {
		final Chat_Message_item tempItem = mListData.get(position);
		if (tempItem != null) {
			vhMS.senderName.setText(tempItem.getSenderName());
			String mydate = Utilities.formatDateSmall(tempItem.getTS());
			vhMS.time.setText(mydate);
			try {
				vhMS.message.setText(tempItem.getTextMessage());
				vhMS.message.setMovementMethod(CustomLinkMovementMethod.getInstance(mContext));
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
			// Each delivery status string shows exactly one indicator: "3" shows doubleTickBlue,
			// "2" shows doubleTickGreen, "1" shows singleTick, and anything else, including "4",
			// shows the clock.
			String deliveryStatus = tempItem.getDeliveryStatus();
			if (deliveryStatus.equals("3")) {
				vhMS.clock.setVisibility(View.GONE);
				vhMS.singleTick.setVisibility(View.GONE);
				vhMS.doubleTickGreen.setVisibility(View.GONE);
				vhMS.doubleTickBlue.setVisibility(View.VISIBLE);
			} else if (deliveryStatus.equals("2")) {
				vhMS.clock.setVisibility(View.GONE);
				vhMS.singleTick.setVisibility(View.GONE);
				vhMS.doubleTickGreen.setVisibility(View.VISIBLE);
				vhMS.doubleTickBlue.setVisibility(View.GONE);
			} else if (deliveryStatus.equals("1")) {
				vhMS.clock.setVisibility(View.GONE);
				vhMS.singleTick.setVisibility(View.VISIBLE);
				vhMS.doubleTickGreen.setVisibility(View.GONE);
				vhMS.doubleTickBlue.setVisibility(View.GONE);
			} else {
				vhMS.clock.setVisibility(View.VISIBLE);
				vhMS.singleTick.setVisibility(View.GONE);
				vhMS.doubleTickGreen.setVisibility(View.GONE);
				vhMS.doubleTickBlue.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Configure image (Sent) from server using sender name and image path
	 */
	private void configureViewHolderImageSent(final ViewHolderImageSent vhIS, int position) {
		final Chat_Message_item tempItem = mListData.get(position);
		if (tempItem != null) {
			tempItem.viewHolder = vhIS;
			vhIS.senderName.setText(tempItem.getSenderName());
			String mydate = Utilities.formatDateSmall(tempItem.getTS());
			vhIS.time.setText(mydate);
			if (tempItem.getImagePath() != null) {
				Uri uri = null;
				try {
					boolean isdonation = false;

					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					// A path containing donate.jpg is drawn from the bundled raw resource instead
					// of a file. Its bounds come from decodeResource so the same height formula
					// applies.
					if (tempItem.getImagePath().contains("donate.jpg")) {
						isdonation = true;
						BitmapFactory.decodeResource(this.mContext.getResources(), R.raw.donate_photo, options);

					} else {
						BitmapFactory.decodeFile(tempItem.getImagePath(), options);

						// Remote paths go to Glide as parsed URIs and local ones as file URIs.
						// decodeFile finds no file for an http path and leaves the bounds at 0, so
						// reqHeight is 0 for remote images.
						if (tempItem.getImagePath().contains("http")) {
							uri = Uri.parse(tempItem.getImagePath());

						} else {
							File f = new File(tempItem.getImagePath());
							uri = Uri.fromFile(f);

						}
					}

					int ih = options.outHeight;
					int iw = options.outWidth;
					int reqHeight;

					if (iw == 0) {
						reqHeight = 0;
					} else {
						reqHeight = ih * 150 / iw;
					}
					if (isdonation) {

						Glide.with(mContext).load(R.raw.donate_photo).override((int) (150 * density), (int) (reqHeight * density)).crossFade().fitCenter().placeholder(R.drawable.orca_attach_photo_pressed).into(vhIS.imageView);

					} else {
						Glide.with(mContext).load(uri).override((int) (150 * density), (int) (reqHeight * density)).crossFade().fitCenter().placeholder(R.drawable.orca_attach_photo_pressed).into(vhIS.imageView);

					}
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				} catch (Exception e) {
					// If Glide throws, the URI is set on the view directly. uri is still null for
					// the donation image and for any failure before it was assigned.
					vhIS.imageView.setImageURI(uri);
				}

			} else {
				vhIS.imageView.setImageURI(null);
			}
			vhIS.imageView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent(mContext, MediaHistory_FullScreenImage.class);
					i.putExtra("imagePath", tempItem.getImagePath());
					ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) mContext, vhIS.imageView, "image");
					mContext.startActivity(i, options.toBundle());
				}
			});
			String deliveryStatus = tempItem.getDeliveryStatus();

			// Sent media adds status "4", shown with the eye view, on top of the four tick states
			// used by text messages.
			if (deliveryStatus.equals("4")) {
				vhIS.eye.setVisibility(View.VISIBLE);
				vhIS.clock.setVisibility(View.GONE);
				vhIS.singleTick.setVisibility(View.GONE);
				vhIS.doubleTickGreen.setVisibility(View.GONE);
				vhIS.doubleTickBlue.setVisibility(View.GONE);
			} else if (deliveryStatus.equals("3")) {
				vhIS.eye.setVisibility(View.GONE);
				vhIS.clock.setVisibility(View.GONE);
				vhIS.singleTick.setVisibility(View.GONE);
				vhIS.doubleTickGreen.setVisibility(View.GONE);
				vhIS.doubleTickBlue.setVisibility(View.VISIBLE);
			} else if (deliveryStatus.equals("2")) {
				vhIS.eye.setVisibility(View.GONE);
				vhIS.clock.setVisibility(View.GONE);
				vhIS.singleTick.setVisibility(View.GONE);
				vhIS.doubleTickGreen.setVisibility(View.VISIBLE);
				vhIS.doubleTickBlue.setVisibility(View.GONE);
			} else if (deliveryStatus.equals("1")) {
				vhIS.eye.setVisibility(View.GONE);
				vhIS.clock.setVisibility(View.GONE);
				vhIS.singleTick.setVisibility(View.VISIBLE);
				vhIS.doubleTickGreen.setVisibility(View.GONE);
				vhIS.doubleTickBlue.setVisibility(View.GONE);
			} else {
				vhIS.eye.setVisibility(View.GONE);
				vhIS.clock.setVisibility(View.VISIBLE);
				vhIS.singleTick.setVisibility(View.GONE);
				vhIS.doubleTickGreen.setVisibility(View.GONE);
				vhIS.doubleTickBlue.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Configure Video (Sent) from server using sender name and thumbnail path
	 */
	private void configureViewHolderVideoSent(final ViewHolderVideoSent vhVS, final int position) {
		// This check matters for the delayed self-rebind further down, which can run after the
		// list has shrunk and would otherwise index past its end.
		if (position >= mListData.size())
			return;
		final Chat_Message_item tempItem = mListData.get(position);
		if (vhVS == null)
			return;
		if (tempItem == null)
			return;

		tempItem.viewHolder = vhVS;

		// The spinner is tinted white on every bind, so it is ready whenever the upload branch
		// below shows it.
		vhVS.progressbar.getIndeterminateDrawable().setColorFilter(Color.WHITE, Mode.MULTIPLY);

		vhVS.senderName.setText(tempItem.getSenderName());
		String mydate = Utilities.formatDateSmall(tempItem.getTS());
		vhVS.time.setText(mydate);

		Glide.clear(vhVS.thumbnail);
		try {
			// The thumbnail is taken from the local video file on every bind, including each
			// two-second refresh while the upload is pending.
			vhVS.thumbnail.setImageBitmap(ThumbnailUtils.createVideoThumbnail(tempItem.getVideoPath(), Thumbnails.MINI_KIND));
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}

		vhVS.thumbnail.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("Roshani", "Playing Video");
				// A tap does nothing for an item not flagged as self, even though this layout is
				// used for sent videos.
				if (tempItem.isSelf()) {
					File file = new File(tempItem.getVideoPath());
					try {
						Intent intent = new Intent();
						intent.setAction(android.content.Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(file), "video/*");
						mContext.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Intent i = new Intent(mContext, FullScreenVideo.class);
						i.putExtra("videoPath", tempItem.getVideoPath());
						mContext.startActivity(i);
					}
				}
			}
		});

		String deliveryStatus = tempItem.getDeliveryStatus();

		// Any status other than "1" to "4" is treated as still uploading: the clock, spinner and
		// percent are shown, and the play button is hidden.
		if (deliveryStatus.equals("4")) {
			vhVS.eye.setVisibility(View.VISIBLE);
			vhVS.clock.setVisibility(View.GONE);
			vhVS.singleTick.setVisibility(View.GONE);
			vhVS.progressbar.setVisibility(View.GONE);
			vhVS.percent.setVisibility(View.GONE);
			vhVS.playbtn.setVisibility(View.VISIBLE);
			vhVS.doubleTickGreen.setVisibility(View.GONE);
			vhVS.doubleTickBlue.setVisibility(View.GONE);
		} else if (deliveryStatus.equals("3")) {
			vhVS.clock.setVisibility(View.GONE);
			vhVS.singleTick.setVisibility(View.GONE);
			vhVS.progressbar.setVisibility(View.GONE);
			vhVS.percent.setVisibility(View.GONE);
			vhVS.playbtn.setVisibility(View.VISIBLE);
			vhVS.doubleTickGreen.setVisibility(View.GONE);
			vhVS.doubleTickBlue.setVisibility(View.VISIBLE);
			vhVS.eye.setVisibility(View.GONE);
		} else if (deliveryStatus.equals("2")) {
			vhVS.clock.setVisibility(View.GONE);
			vhVS.singleTick.setVisibility(View.GONE);
			vhVS.progressbar.setVisibility(View.GONE);
			vhVS.percent.setVisibility(View.GONE);
			vhVS.playbtn.setVisibility(View.VISIBLE);
			vhVS.doubleTickGreen.setVisibility(View.VISIBLE);
			vhVS.doubleTickBlue.setVisibility(View.GONE);
			vhVS.eye.setVisibility(View.GONE);
		} else if (deliveryStatus.equals("1")) {
			vhVS.clock.setVisibility(View.GONE);
			vhVS.singleTick.setVisibility(View.VISIBLE);
			vhVS.progressbar.setVisibility(View.GONE);
			vhVS.percent.setVisibility(View.GONE);
			vhVS.playbtn.setVisibility(View.VISIBLE);
			vhVS.doubleTickGreen.setVisibility(View.GONE);
			vhVS.doubleTickBlue.setVisibility(View.GONE);
			vhVS.eye.setVisibility(View.GONE);
		} else {
			vhVS.clock.setVisibility(View.VISIBLE);
			vhVS.singleTick.setVisibility(View.GONE);
			vhVS.progressbar.setVisibility(View.VISIBLE);
			vhVS.percent.setVisibility(View.VISIBLE);
			vhVS.playbtn.setVisibility(View.GONE);
			vhVS.doubleTickGreen.setVisibility(View.GONE);
			vhVS.doubleTickBlue.setVisibility(View.GONE);
			vhVS.eye.setVisibility(View.GONE);
			// The value from getDownloadedSize is printed as a percentage without being divided by
			// any total.
			vhVS.percent.setText(tempItem.getDownloadedSize() + "%");

			// Refresh the upload state again while the item is still shown
			Handler handler = new Handler();
			// A no-argument Handler posts to the looper of the thread that creates it, which here
			// is the binding thread. Every 2000 ms the row rebinds itself while it is still shown,
			// and the chain stops once a real status arrives or the row leaves the screen.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (vhVS != null && vhVS.itemView.isShown())
						configureViewHolderVideoSent(vhVS, position);
				}
			}, 2000);

		}
	}

	/**
	 * Configure Location (Sent) from server using sender name and place info
	 */
	private void configureViewHolderLocationSent(ViewHolderLocationSent vhLS, int position) {
		final Chat_Message_item tempItem = mListData.get(position);
		if (tempItem != null) {
			vhLS.senderName.setText(tempItem.getSenderName());
			String mydate = Utilities.formatDateSmall(tempItem.getTS());
			vhLS.time.setText(mydate);
			String placeInfo = tempItem.getPlaceInfo();
			String[] parts = placeInfo.split("@@");
			String[] latlngPart = parts[0].split(",");
			// This is the same bracketed "lat,lng" format as the received case, but without
			// trimming. For example, "(12.5,77.6)@@x" yields 12.5 and 77.6.
			String latitude = latlngPart[0].substring(1);
			String longitude = latlngPart[1].substring(0, latlngPart[1].length() - 1);
			vhLS.positionSelected = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));

			String deliveryStatus = tempItem.getDeliveryStatus();
			if (deliveryStatus.equals("3")) {
				vhLS.clock.setVisibility(View.GONE);
				vhLS.singleTick.setVisibility(View.GONE);
				vhLS.doubleTickGreen.setVisibility(View.GONE);
				vhLS.doubleTickBlue.setVisibility(View.VISIBLE);
			} else if (deliveryStatus.equals("2")) {
				vhLS.clock.setVisibility(View.GONE);
				vhLS.singleTick.setVisibility(View.GONE);
				vhLS.doubleTickGreen.setVisibility(View.VISIBLE);
				vhLS.doubleTickBlue.setVisibility(View.GONE);
			} else if (deliveryStatus.equals("1")) {
				vhLS.clock.setVisibility(View.GONE);
				vhLS.singleTick.setVisibility(View.VISIBLE);
				vhLS.doubleTickGreen.setVisibility(View.GONE);
				vhLS.doubleTickBlue.setVisibility(View.GONE);
			} else {
				vhLS.clock.setVisibility(View.VISIBLE);
				vhLS.singleTick.setVisibility(View.GONE);
				vhLS.doubleTickGreen.setVisibility(View.GONE);
				vhLS.doubleTickBlue.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Configure Contact (Sent) from server using sender name and contact info
	 */
	private void configureViewHolderContactSent(ViewHolderContactSent vhCS, int position) {
		final Chat_Message_item tempItem = mListData.get(position);
		if (tempItem != null) {
			vhCS.senderName.setText(tempItem.getSenderName());
			String mydate = Utilities.formatDateSmall(tempItem.getTS());
			vhCS.time.setText(mydate);
			String contactInfo = tempItem.getContactInfo();

			// Here the fallback labels are inside the try block, so on a failed parse only the
			// number view is updated to No_number.
			try {
				String[] parts = contactInfo.split("@@");
				String contactName = parts[0];
				String[] numPart = parts[1].split("/");
				String contactNumber = numPart[0];
				vhCS.contactName.setText(contactName);
				vhCS.contactNumber.setText(contactNumber);
				if (contactName == null || (contactName.isEmpty())) {
					vhCS.contactName.setText(R.string.Unknown);
				} else {
					if (contactNumber == null || (contactNumber.isEmpty())) {
						vhCS.contactNumber.setText(R.string.No_number);
					}
				}
			} catch (StringIndexOutOfBoundsException e) {
				vhCS.contactNumber.setText(R.string.No_number);
			} catch (Exception e) {
				vhCS.contactNumber.setText(R.string.No_number);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}

			String deliveryStatus = tempItem.getDeliveryStatus();
			if (deliveryStatus.equals("3")) {
				vhCS.clock.setVisibility(View.GONE);
				vhCS.singleTick.setVisibility(View.GONE);
				vhCS.doubleTickGreen.setVisibility(View.GONE);
				vhCS.doubleTickBlue.setVisibility(View.VISIBLE);
			} else if (deliveryStatus.equals("2")) {
				vhCS.clock.setVisibility(View.GONE);
				vhCS.singleTick.setVisibility(View.GONE);
				vhCS.doubleTickGreen.setVisibility(View.VISIBLE);
				vhCS.doubleTickBlue.setVisibility(View.GONE);
			} else if (deliveryStatus.equals("1")) {
				vhCS.clock.setVisibility(View.GONE);
				vhCS.singleTick.setVisibility(View.VISIBLE);
				vhCS.doubleTickGreen.setVisibility(View.GONE);
				vhCS.doubleTickBlue.setVisibility(View.GONE);
			} else {
				vhCS.clock.setVisibility(View.VISIBLE);
				vhCS.singleTick.setVisibility(View.GONE);
				vhCS.doubleTickGreen.setVisibility(View.GONE);
				vhCS.doubleTickBlue.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Configure audio (Sent) from server using sender name and audio path
	 */
	private void configureViewHolderAudioSent(final ViewHolderAudioSent vhAS, int position) {
		final Chat_Message_item tempItem = mListData.get(position);
		if (tempItem != null) {
			// Own audio always plays in-app after the confirmation. The player is given a
			// FileInputStream descriptor rather than a URI.
			tempItem.viewHolder = vhAS;
			vhAS.senderName.setText(tempItem.getSenderName());
			String mydate = Utilities.formatDateSmall(tempItem.getTS());
			vhAS.time.setText(mydate);

			vhAS.playButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					final File file = new File(tempItem.getAudioPath());
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext, 0);
					builder.setTitle(mContext.getString(R.string.Play_Confirmation));
					builder.setPositiveButton(mContext.getString(R.string.Play_Here), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							mediaPlayer = new MediaPlayer();
							mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
							try {
								FileInputStream myFile = new FileInputStream(file);
								mediaPlayer.setDataSource(myFile.getFD());
								mediaPlayer.prepare();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
							mediaPlayer.start();
							mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

								@Override
								public void onCompletion(MediaPlayer mp) {
									mediaPlayer.release();
									mediaPlayer = null;
								}
							});
							dialog.dismiss();
						}
					});
					builder.setNegativeButton(mContext.getString(R.string.cancle), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					builder.show();
				}
			});
			String deliveryStatus = tempItem.getDeliveryStatus();

			// This uses the same five-way mapping as sent images, with "4" showing the eye view
			// and unknown statuses showing the clock.
			if (deliveryStatus.equals("4")) {
				vhAS.eye.setVisibility(View.VISIBLE);
				vhAS.clock.setVisibility(View.GONE);
				vhAS.singleTick.setVisibility(View.GONE);
				vhAS.doubleTickGreen.setVisibility(View.GONE);
				vhAS.doubleTickBlue.setVisibility(View.GONE);
			} else if (deliveryStatus.equals("3")) {
				vhAS.eye.setVisibility(View.GONE);
				vhAS.clock.setVisibility(View.GONE);
				vhAS.singleTick.setVisibility(View.GONE);
				vhAS.doubleTickGreen.setVisibility(View.GONE);
				vhAS.doubleTickBlue.setVisibility(View.VISIBLE);
			} else if (deliveryStatus.equals("2")) {
				vhAS.eye.setVisibility(View.GONE);
				vhAS.clock.setVisibility(View.GONE);
				vhAS.singleTick.setVisibility(View.GONE);
				vhAS.doubleTickGreen.setVisibility(View.VISIBLE);
				vhAS.doubleTickBlue.setVisibility(View.GONE);
			} else if (deliveryStatus.equals("1")) {
				vhAS.eye.setVisibility(View.GONE);
				vhAS.clock.setVisibility(View.GONE);
				vhAS.singleTick.setVisibility(View.VISIBLE);
				vhAS.doubleTickGreen.setVisibility(View.GONE);
				vhAS.doubleTickBlue.setVisibility(View.GONE);
			} else {
				vhAS.eye.setVisibility(View.GONE);
				vhAS.clock.setVisibility(View.VISIBLE);
				vhAS.singleTick.setVisibility(View.GONE);
				vhAS.doubleTickGreen.setVisibility(View.GONE);
				vhAS.doubleTickBlue.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Scales the bitmap's dimensions to fit within 360x480
	 */
	private int[] cropImage(Bitmap bm) {
		// This fits the bitmap's density-scaled size inside 360x480 and keeps its aspect ratio.
		// For example, 720x480 has a ratio of 1.5, which is above 0.75, so the width becomes 360
		// and the height 480*360/720 = 240. A bitmap already inside the box is returned unchanged.
		double actualHeight = bm.getScaledHeight(mContext.getResources().getDisplayMetrics());
		double actualWidth = bm.getScaledWidth(mContext.getResources().getDisplayMetrics());

		double maxHeight = 480f;
		double maxWidth = 360f;
		double imgRatio = actualWidth / actualHeight;
		double maxRatio = maxWidth / maxHeight;
		if (actualHeight > maxHeight || actualWidth > maxWidth) {
			if (imgRatio < maxRatio) {
				imgRatio = maxHeight / actualHeight;
				actualWidth = imgRatio * actualWidth;
				actualHeight = maxHeight;
			} else if (imgRatio > maxRatio) {
				imgRatio = maxWidth / actualWidth;
				actualHeight = imgRatio * actualHeight;
				actualWidth = maxWidth;
			} else {
				actualHeight = maxHeight;
				actualWidth = maxWidth;

			}
		}
		int dimens[] = new int[2];
		dimens[0] = (int) actualWidth;
		dimens[1] = (int) actualHeight;
		return dimens;
	}

	/**
	 * Calculates sample Size for @param bitMapOptions using @param reqWidth and
	 * @param reqHeight
	 */
	private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		// The sample size doubles while both halved sides still exceed the request. For 4000x3000
		// against 150x150, the halves are 2000x1500 and the loop steps through 1, 2, 4 and 8 up to
		// 16. At 16, 1500/16 = 93 is not above 150, so it returns 16, giving a 250x187 decode that
		// still covers both requested sides.
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	/**
	 * Downloads Files with given details and put them in local database
	 */
	private void download(final String contactNumber, String url, String thumbnailPath, final String filePath, final String receiverDocid, final Chat_Message_item message, final RecyclerView.ViewHolder viewHolder) {

		Log.d("imagelink 2", url);
		// The status is set to DOWNLOADING in memory and in the database before any network call,
		// so a rebind during the request keeps the spinner. onFailure reverts both to WAIT.
		message.setDownloadStatus(DOWNLOAD_DOWNLOADING);
		AppController.getInstance().getDbController().updateDownloadStatusAndPath(receiverDocid, url, message.getMessageId(), DOWNLOAD_DOWNLOADING);

		int msgType = Integer.parseInt(message.getMessageType());
		// The holder is cast by message type, so callers must pass the matching holder class:
		// image holders for 1 and 100–199, video for 2, and audio for every other type.
		if (msgType == 1 || (msgType >= 100 && msgType < 200)) {
			((ChatMessagesScreen) mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((ViewHolderImageReceived) viewHolder).progressBar.getIndeterminateDrawable().setColorFilter(Color.BLACK, Mode.MULTIPLY);
					((ViewHolderImageReceived) viewHolder).progressBar.setVisibility(View.VISIBLE);
				}
			});
		} else if (msgType == 2) {
			((ChatMessagesScreen) mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((ViewHolderVideoReceived) viewHolder).progressBar.getIndeterminateDrawable().setColorFilter(Color.BLACK, Mode.MULTIPLY);
					((ViewHolderVideoReceived) viewHolder).progressBar.setVisibility(View.VISIBLE);
					((ViewHolderVideoReceived) viewHolder).percent.setVisibility(View.VISIBLE);
					((ViewHolderVideoReceived) viewHolder).percent.setText("0%");
				}
			});
		} else {
			((ChatMessagesScreen) mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((ViewHolderAudioReceived) viewHolder).progressBar.getIndeterminateDrawable().setColorFilter(Color.BLACK, Mode.MULTIPLY);
					((ViewHolderAudioReceived) viewHolder).progressBar.setVisibility(View.VISIBLE);
				}
			});
		}

		// The request is enqueued asynchronously. The response body is then copied to disk inside
		// an AsyncTask, so the file I/O runs on a background thread.
		FileDownloadService downloadService = ServiceGenerator.createService(FileDownloadService.class);
		Call<ResponseBody> call = downloadService.downloadFileWithDynamicUrlAsync(url);
		call.enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
				if (response.isSuccessful()) {

					AsyncTask<Void, Long, Void> asyncTask = new AsyncTask<Void, Long, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							Log.d("imagelink 3", response.body().toString());
							// writeResponseBodyToDisk hides this row's spinner itself, in its
							// finally block, whether or not the copy succeeds.
							boolean didWrite = writeResponseBodyToDisk(response.body(), filePath, viewHolder, message.getMessageType());
							if (didWrite) {
								Log.d("imagelink 12", didWrite + "");
								// Only plain http: URLs cause a server-side delete after a
								// successful write. https: URLs do not contain "http:", so they
								// are left on the server.
								if (url != null && url.contains("http:")) {
									deleteFileFromServer(url);
								}
								// The database is updated before the in-memory item. The path is
								// replaced with the local file by type, so the next bind shows the
								// downloaded copy instead of the remote one.
								AppController.getInstance().getDbController().updateDownloadStatusAndPath(receiverDocid, filePath, message.getMessageId(), DOWNLOAD_DOWNLOADED);
								message.setDownloadStatus(DOWNLOAD_DOWNLOADED);

								int msgType = Integer.parseInt(message.getMessageType());
								if (msgType == 1 || (msgType >= 100 && msgType < 200))
									message.setImagePath(filePath);
								else if (msgType == 2)
									message.setVideoPath(filePath);
								else if (msgType == 5)
									message.setAudioPath(filePath);

								Log.d("imagelink 4", filePath);
								// The acknowledgement carries status "4" for this one message id,
								// which is the status that sent-media rows show with the eye view.
								final String deliveryStatus = "4";
								JSONObject obj = new JSONObject();
								try {
									obj.put("from", SessionMgr.getInstance(mContext).getPhoneNumberOfCurrentUser());
									obj.put("msgIds", new JSONArray(Arrays.asList(message.getMessageId())));
									obj.put("doc_id", message.getMsgDoc());
									obj.put("to", message.getReceiverUid());
									obj.put("status", deliveryStatus);

								} catch (JSONException e) {
									e.printStackTrace();
								}
								AppController.getInstance().emit(ServerEvents.messageAck.value, obj);

								((ChatMessagesScreen) mContext).runOnUiThread(new Runnable() {
									@Override
									public void run() {

										notifyDataSetChanged();

										// Each ispaid record's idpaid is compared with the message
										// id. A match anywhere skips both the reduceCredit emit
										// and the new record, so a message is not charged twice.
										ArrayList<Map<String, Object>> map = AppController.getInstance().getDbController().ifPaid(AppController.getInstance().getIsPaidDoc());

										if (map != null) {
											Log.d("Roshanimap", map.toString());
										}
										boolean ispaid = false;
										for (int i = 0; map != null && i < map.size(); i++) {
											if (map.get(i).get("idpaid").equals(message.getMessageId())) {
												ispaid = true;
											}
										}

										if (!ispaid) {
											// when user is a customer then
											// reduce credits
											if (!SessionMgr.getInstance(mContext).getIsAgent()) {
												JSONObject obj = new JSONObject();
												try {
													obj.put("to", AppController.getInstance().userIdSession);
													obj.put("type", message.getMessageType());
													obj.put("from", contactNumber);
													obj.put("msgIds", message.getMessageId());
													AppController.getInstance().emit("reduceCredit", obj);
												} catch (JSONException e) {
													e.printStackTrace();
												}
											}

											// The record is written for agents as well, even
											// though they emit no reduceCredit, so every later
											// pass for this message id sees it as paid.
											Map<String, String> myMap = new HashMap<String, String>();
											myMap.put("ispaid", "true");
											myMap.put("idpaid", message.getMessageId());
											AppController.getInstance().getDbController().addIspaid(AppController.getInstance().getIsPaidDoc(),
													myMap);
										}
									}
								});
							} else {
								// A failed write is routed into onFailure, so the status reverts
								// exactly as it does for a network error. onFailure touches views
								// only through runOnUiThread, so calling it from this background
								// thread is allowed.
								onFailure(call, new IOException("the file was not written"));
							}
							return null;
						}
					};
					asyncTask.execute();
				} else {
					// A response that is not successful, for example a 404, is turned into an
					// IOException naming the code and handled the same way as a transport failure.
					onFailure(call, new IOException("download answered " + response.code()));
				}
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
				t.printStackTrace();
				// the file waits for another tap, without the spinner
				message.setDownloadStatus(DOWNLOAD_WAIT);
				AppController.getInstance().getDbController().updateDownloadStatusAndPath(receiverDocid, url, message.getMessageId(), DOWNLOAD_WAIT);
				((ChatMessagesScreen) mContext).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The spinner is found by the id R.id.progress rather than through a typed
						// field, so one callback serves image, video and audio holders, as long as
						// each layout uses that id.
						viewHolder.itemView.findViewById(R.id.progress).setVisibility(View.GONE);
					}
				});
			}
		});
	}

	/**
	 * This streams the body to filePath in 4096-byte chunks and returns true only when the whole
	 * stream was copied and closed without an IOException. The finally block closes both streams
	 * and hides the spinner chosen by message type, whichever way the copy ends.
	 */
	private boolean writeResponseBodyToDisk(ResponseBody body, String filePath, final RecyclerView.ViewHolder viewHolder, final String messageType) {
		try {
			Log.d("saveFilePath", filePath);
			File file = new File(filePath);

			InputStream inputStream = null;
			OutputStream outputStream = null;

			try {
				if (!file.exists()) {
					file.createNewFile();
				}
				try {
					byte[] fileReader = new byte[4096];

					body.contentLength();
					long fileSizeDownloaded = 0;
					inputStream = body.byteStream();
					outputStream = new FileOutputStream(file);
					Log.d("inputStreme", inputStream.toString());
					while (true) {
						int read = inputStream.read(fileReader);
						Log.d("inputStreme", "" + read);

						// read returns -1 at the end of the stream. Any other value is the number
						// of bytes just placed in the buffer, and only those bytes are written.
						if (read == -1) {
							break;
						}

						outputStream.write(fileReader, 0, read);

						fileSizeDownloaded += read;
					}
					Log.d("imagelink 14", "");
					outputStream.flush();
				} catch (IOException e) {
					Log.d("inputStreme", e.toString());
					return false;
				} finally {
					if (inputStream != null) {
						// The streams are closed here so they are released on both the success
						// path and the early return false.
						inputStream.close();
					}

					if (outputStream != null) {
						outputStream.close();
					}
					int msgType = Integer.parseInt(messageType);
					if (msgType == 1 || (msgType >= 100 && msgType < 200)) {
						((ChatMessagesScreen) mContext).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								((ViewHolderImageReceived) viewHolder).progressBar.setVisibility(View.GONE);
							}
						});
					} else if (messageType.equals("2")) {
						((ChatMessagesScreen) mContext).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								((ViewHolderVideoReceived) viewHolder).progressBar.setVisibility(View.GONE);
							}
						});
					} else {
						((ChatMessagesScreen) mContext).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								((ViewHolderAudioReceived) viewHolder).progressBar.setVisibility(View.GONE);
							}
						});
					}
				}
				return true;
			} catch (IOException e) {
				Log.d("error mgs", e.toString());
				return false;
			}
		} catch (Throwable t) {
			// Anything else thrown, including unchecked exceptions and errors, is rethrown
			// unchanged through rethrow, which lets even a checked Throwable escape without a
			// throws clause.
			throw rethrow(t);
		}
	}

	/**
	 * Method to delete file from server Deletes the file from server after its
	 * downloaded in local storage
	 */
	private void deleteFileFromServer(String url) {
		// Only the last path segment is sent: a URL ending in uploads/abc.jpg sends ImageName
		// abc.jpg.
		String[] arr = url.split("/");
		JSONObject obj = new JSONObject();
		try {
			obj.put("ImageName", arr[arr.length - 1]);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JsonObjectRequest jsonObjReq = new JsonObjectRequest(Method.POST, Common.MAIN_LINK1 + "deleteImage", obj, new com.android.volley.Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
			}
		}, new com.android.volley.Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
			}
		});

		// The request has a 20-second timeout and 0 retries, so the delete is sent at most once.
		// Errors are only printed.
		jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		AppController.getInstance().addToRequestQueue(jsonObjReq, "deleteFileApiRequest");
	}

	/**
	 * The return type lets callers write throw rethrow(t), which satisfies the compiler's flow
	 * analysis. sneakyThrowHelper always throws before the return.
	 */
	private static RuntimeException rethrow(Throwable x) {
		ChatMessageAdapter.<RuntimeException> sneakyThrowHelper(x);

		return null; // Unreachable code
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> void sneakyThrowHelper(Throwable t) throws T {
		throw (T) t;
	}

	class CheckForConnection extends TimerTask {
		@Override
		public void run() {
		}
	}

	/**
	 * This downloads a received video over HttpURLConnection and copies the ids it needs from the
	 * item when it is built. Progress is published by looking the item up by message id on each
	 * update, so it reaches whichever Chat_Message_item holds that id now, even after the screen
	 * rebuilt its list.
	 */
	public class Downloading extends AsyncTask<Void, Void, Void> {
		String contactNumber;
		String url;
		String thumbnailPath;
		String filePath;
		String receiverDocid;
		String receiverid;
		String msgdoc;
		public String messageid;

		public Downloading(String contactNumber, String url, String thumbnailPath, String filePath, String receiverDocid, Chat_Message_item message) {

			this.contactNumber = contactNumber;
			this.url = url;
			this.thumbnailPath = thumbnailPath;
			this.filePath = filePath;
			this.receiverDocid = receiverDocid;
			msgdoc = message.getMsgDoc();
			receiverid = message.getReceiverUid();
			messageid = message.getMessageId();
			ChatMessageAdapter.downloading_recdocids.add(this);
		}

		/**
		 * The item is looked up on the live screen rather than kept as a reference. The result is
		 * null when the screen is gone, and each caller here checks for null.
		 */
		Chat_Message_item getMsgItem() {
			if (ChatMessagesScreen.instance != null) {
				return ChatMessagesScreen.instance.SearchByID(messageid);
			}
			return null;
		}

		/**
		 * This is called from onPreExecute on the calling thread and from doInBackground on a
		 * worker thread. It writes the item fields directly and moves only the view repaint onto
		 * the UI thread. The video path is set to url on every call, and url stays remote until
		 * doInBackground swaps in filePath for the DOWNLOADED update.
		 */
		void SetDownloadStatus(int dlstate, int totalsize, int csize) {
			final Chat_Message_item msg = getMsgItem();
			if (msg != null) {
				msg.setDownloadStatus(dlstate);
				msg.setDownloadedTotalSize(totalsize);
				msg.setDownloadedSize(csize);

				msg.setVideoPath(url);

				if (ChatMessagesScreen.instance != null) {
					if (msg.viewHolder != null) {
						final ViewHolderVideoReceived vhvr = (ViewHolderVideoReceived) msg.viewHolder;
						if (vhvr != null && vhvr.percent != null) {
							((ChatMessagesScreen) mContext).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										UpdateVideoUI(vhvr, msg);
									} catch (Exception e) {

									}
								}
							});
						}
					}
				}
			}
			// The database row is updated even when no item was found on screen, so the stored
			// status still follows the task.
			AppController.getInstance().getDbController().updateDownloadStatusAndPath(receiverDocid, url, messageid, dlstate);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// This runs on the thread that called execute, before doInBackground. A total of 100
			// and a size of 0 make the row show 0% immediately.
			SetDownloadStatus(DOWNLOAD_DOWNLOADING, 100, 0);
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			notifyDataSetChanged();

			((ChatMessagesScreen) mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ArrayList<Map<String, Object>> map = AppController.getInstance().getDbController().ifPaid(AppController.getInstance().getIsPaidDoc());

					if (map != null) {
						Log.d("Roshanimap", map.toString());
					}
					boolean ispaid = false;
					for (int i = 0; map != null && i < map.size(); i++) {
						if (map.get(i).get("idpaid").equals(messageid)) {
							ispaid = true;
						}
					}

					if (!ispaid) {
						Chat_Message_item message = getMsgItem();
						if (message == null) {
							SetDownloadStatus(DOWNLOAD_WAIT, 0, 0);
						} else {
							// when user is a customer then reduce credits
							if (!SessionMgr.getInstance(mContext).getIsAgent()) {
								JSONObject obj = new JSONObject();
								try {
									obj.put("to", AppController.getInstance().userIdSession);
									obj.put("type", message.getMessageType());
									obj.put("from", contactNumber);
									obj.put("msgIds", message.getMessageId());
									AppController.getInstance().emit("reduceCredit", obj);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							Map<String, String> myMap = new HashMap<String, String>();
							myMap.put("ispaid", "true");
							myMap.put("idpaid", message.getMessageId());
							AppController.getInstance().getDbController().addIspaid(AppController.getInstance().getIsPaidDoc(), myMap);
						}

					}
				}
			});
		}

		@Override
		protected Void doInBackground(Void... aVoid) {
			try {
				URL mUrl = new URL(url);
				HttpURLConnection urlConnection = (HttpURLConnection) mUrl.openConnection();
				urlConnection.setRequestMethod("GET");
				// nothing is sent: with output on, the platform would turn the GET into a POST
				urlConnection.setDoOutput(false);
				urlConnection.connect();

				// The status is set again after the connection opens. The size is still 0, so the
				// row keeps showing the spinner and 0%.
				SetDownloadStatus(DOWNLOAD_DOWNLOADING, 100, 0);

				File file = new File(filePath);
				if (file.createNewFile())
					file.createNewFile();
				FileOutputStream fileOutput = new FileOutputStream(file);
				InputStream inputStream = urlConnection.getInputStream();

				// getContentLength is -1 when the server sends no length. In that case the final
				// size comparison below can never match, so the task ends in WAIT.
				int totalSize = urlConnection.getContentLength();
				SetDownloadStatus(DOWNLOAD_DOWNLOADING, totalSize, 0);

				int downloadedSize = 0;
				byte[] buffer = new byte[32768];
				int bufferLength = 0;

				// Progress is pushed at most once every 1500 ms, so a ten-second download gives
				// about six updates instead of one database write and repaint per 32 KB chunk.
				long timer = Calendar.getInstance().getTimeInMillis();

				while ((bufferLength = inputStream.read(buffer)) > 0) {
					fileOutput.write(buffer, 0, bufferLength);
					downloadedSize += bufferLength;
					long ct = Calendar.getInstance().getTimeInMillis();
					if (ct - timer > 1500) {
						timer = ct;
						SetDownloadStatus(DOWNLOAD_DOWNLOADING, totalSize, downloadedSize);
					}
				}

				fileOutput.close();
				if (inputStream != null) {
					inputStream.close();
				}
				// Only a complete download from a plain http: URL is marked DOWNLOADED. url is
				// swapped to the local path first, so SetDownloadStatus stores the local file as
				// the video path and in the database. An https: URL or a short read ends in WAIT.
				if ((totalSize == downloadedSize) && (url.contains("http:"))) {
					deleteFileFromServer(url);
					url = filePath;
					SetDownloadStatus(DOWNLOAD_DOWNLOADED, totalSize, downloadedSize);
				} else {
					SetDownloadStatus(DOWNLOAD_WAIT, 0, 0);
				}

				// The task leaves the static list only after its final status is set. A later
				// rebind therefore treats any leftover DOWNLOADING status as stale.
				int pos = ChatMessageAdapter.downloading_recdocids.indexOf(this);
				ChatMessageAdapter.downloading_recdocids.remove(pos);

				Log.d("imagelink 4", filePath);
				// This sends the same "4" acknowledgement as the download method, built from the
				// ids captured when the task was constructed.
				final String deliveryStatus = "4";
				JSONObject obj = new JSONObject();
				try {
					obj.put("from", SessionMgr.getInstance(mContext).getPhoneNumberOfCurrentUser());
					obj.put("msgIds", new JSONArray(Arrays.asList(messageid)));
					obj.put("doc_id", msgdoc);
					obj.put("to", receiverid);
					obj.put("status", deliveryStatus);

				} catch (JSONException e) {
					e.printStackTrace();
				}
				AppController.getInstance().emit(ServerEvents.messageAck.value, obj);

				((ChatMessagesScreen) mContext).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						notifyDataSetChanged();

						ArrayList<Map<String, Object>> map = AppController.getInstance().getDbController().ifPaid(AppController.getInstance().getIsPaidDoc());

						if (map != null) {
							Log.d("Roshanimap", map.toString());
						}
						boolean ispaid = false;
						for (int i = 0; map != null && i < map.size(); i++) {
							if (map.get(i).get("idpaid").equals(messageid)) {
								ispaid = true;
							}
						}

						if (!ispaid) {
							// when user is a customer then reduce credits
							if (!SessionMgr.getInstance(mContext).getIsAgent()) {
								JSONObject obj = new JSONObject();
								try {
									obj.put("to", AppController.getInstance().userIdSession);
									// The type is fixed to "2" because only videos use this task.
									obj.put("type", "2");
									obj.put("from", contactNumber);
									obj.put("msgIds", messageid);
									AppController.getInstance().emit("reduceCredit", obj);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							Map<String, String> myMap = new HashMap<String, String>();
							myMap.put("ispaid", "true");
							myMap.put("idpaid", messageid);
							AppController.getInstance().getDbController().addIspaid(AppController.getInstance().getIsPaidDoc(), myMap);
						}
					}
				});

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				// the video waits for another tap, and nothing is charged for it
				SetDownloadStatus(DOWNLOAD_WAIT, 0, 0);
				ChatMessageAdapter.downloading_recdocids.remove(this);
				// Cancelling routes AsyncTask's completion to onCancelled instead of
				// onPostExecute.
				cancel(false);
			}
			return null;
		}
	}
}
