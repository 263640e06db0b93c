/*
 * Plays a web video inside a supplied WebView and offers dialogs to pick and close it. UrlDialog
 * puts the user's URL into the static video_url, then either asks an open chat or profile screen
 * to start an audio call or posts the URL as a chat message. The constructor reads that same
 * field, rewrites YouTube links into embed form and loads them in an autoplaying iframe. Once the
 * page finishes it dispatches a tap at the centre of the view. Close blanks and hides the view,
 * CloseDialog confirms before calling it, and readFromClipboard with coerceToText supplies the
 * dialog's default text.
 */
package com.zalvavik.fudtime.AudioVideoCall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.text.ClipboardManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zalvavik.fudtime.ChatModule_Socket.ChatMessagesScreen;
import com.zalvavik.fudtime.ChatModule_Socket.Chat_Message_item;
import com.zalvavik.fudtime.ChatModule_Socket.Utilities;
import com.zalvavik.fudtime.R;
import com.zalvavik.fudtime.deeplink.Deeplink;
import com.zalvavik.fudtime.supnew.BroadcastMessage;
import com.zalvavik.fudtime.supnew.BroadcastMessage_item;
import com.zalvavik.fudtime.supnew.profileIntermed;
import com.zalvavik.fudtime.utils.SessionMgr;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

public class WebVideoPlayer {


	String formatted_url;
	WebView webView;
	/**
	 * Written by UrlDialog (null on Cancel) and read by the constructor, which calls contains on
	 * it and so needs it set first.
	 */
	public static String video_url;

	public WebVideoPlayer(WebView web) {

		String url = video_url;

		AudioManager audioManager = (AudioManager) web.getContext()
				.getSystemService(Context.AUDIO_SERVICE);
		// Volume indexes are set outright, music to 2 and voice call to 20; flags 0 shows no
		// volume UI.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
		audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 20, 0);

		if (url.contains("youtu.be"))
			url = url.replace("youtu.be", "www.youtube.com/embed");
		if (url.contains("youtube.com")) {
			url = url.replace("watch?v=", "embed/");
			url = url.replace("m.youtube.com", "www.youtube.com");
			url += "?html5=1&fs=0&autoplay=1;";
		}
		this.formatted_url = url;
		Log.w("WebVidePlayer", url);
		this.webView = web;
		webView.setVisibility(View.VISIBLE);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.getSettings().setAppCacheEnabled(false);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(true);
		webView.setWebChromeClient(new WebChromeClient());
		// Navigations are loaded in this same view and reported as handled, so links stay inside
		// the player window.
		webView.setWebViewClient(new AutoPlayVideoWebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.contains("about:")) {
					view.loadUrl(url);
					return true;
				}
				if (formatted_url.equals(formatted_url)) {
					view.loadUrl(url);
					return true;
				}
				return false;
			}
		});

		// htmlEncode turns characters such as & into &amp;, so the URL cannot break out of the src
		// attribute; non-YouTube URLs load directly.
		if (formatted_url.contains("youtube.com")) {
			String data = "<iframe class=\"youtube-player\" style=\"border: 0; width: 100%; height: 95%; padding:0px; margin:0px\" id=\"ytplayer\" type=\"text/html\" src=\""
					+ TextUtils.htmlEncode(formatted_url) + "\" frameborder=\"0\">\n</iframe>\n";
			webView.loadData(data, "text/html", "utf-8");
		} else {
			webView.loadUrl(url);
		}
	}

	/**
	 * Loading about:blank stops playback; clearView runs only below API 18, then the view is
	 * hidden.
	 */
	public void Close() {
		webView.loadUrl("about:blank");
		if (Build.VERSION.SDK_INT < 18)
			webView.clearView();
		webView.setVisibility(View.GONE);
	}

	/**
	 * The entered text goes into video_url on Call now and Chat and is cleared on Cancel; Call now
	 * asks each open chat or profile screen to start an audio call.
	 */
	public static void UrlDialog(final Activity context,
			final String receiver, final String docid) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context,
				R.style.BroadcastMSGAlertDialog);
		builder.setTitle(R.string.callvideoshare_title);
		// Set up the input
		final EditText input = new EditText(context);
		LinearLayout container = new LinearLayout(context);
		container.addView(input);
		input.setWidth(9999);

		input.setBackgroundColor(Color.TRANSPARENT);

		// Density turns dp into px: at 3.0 the input gets 30 px padding and the container 60 px at
		// the sides and 120 px top and bottom.
		float scale = context.getResources().getDisplayMetrics().density;
		input.setBackground(context.getResources().getDrawable(android.R.drawable.editbox_background));
		input.setPadding((int) (10 * scale), (int) (10 * scale),
				(int) (10 * scale), (int) (10 * scale));
		container.setPadding((int) (20 * scale), (int) (40 * scale),
				(int) (20 * scale), (int) (40 * scale));
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE
				| InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		input.setId(R.id.edit_text);
		builder.setView(container);

		String txt = readFromClipboard(context);
		// A pending deeplink overrides the clipboard and is cleared, so it prefills only one
		// dialog; text is shown only when it is 1 to 199 characters long.
		if (Deeplink.deeplink != null) {
			txt = Deeplink.deeplink;
			Deeplink.deeplink = null;
		}
		if (txt != null && txt.length() > 0 && txt.length() < 200)
			input.setText(txt);
		// Set up the buttons
		builder.setPositiveButton(R.string.call_now,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						video_url = input.getText().toString();
						if (ChatMessagesScreen.instance != null) {
							ChatMessagesScreen.instance.StartAudioCall();
						}
						if (profileIntermed.instance != null) {
							profileIntermed.instance.StartAudioCall();
						}
					}
				});
		builder.setNegativeButton(R.string.chat, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				video_url = input.getText().toString();
				BroadcastMessage_item cm = new BroadcastMessage_item();
				cm.ReceiverUid = receiver;
				cm.DocumentId = docid;
				BroadcastMessage brm = new BroadcastMessage(context,
						SessionMgr.getInstance(context), true);
				brm.msgText = video_url;

				// One GMT timestamp is the sent message's id and the local chat item's id and
				// time.
				String id = Utilities.tsInGmt();
				brm.addMessageToSendInUi(
						brm.setMessageToSend(0, id, null, cm), 0, null, cm, 0);
				// An open chat screen also gets the message appended locally, marked as the user's
				// own with delivery status 0.
				ChatMessagesScreen cms=ChatMessagesScreen.instance;
				if (cms!=null){
					Chat_Message_item message = new Chat_Message_item();
					message.setSenderName("");
					message.setIsSelf(true);
					message.setTS(id);
					message.setIsclick(false);
					message.setIsDate(false);
					message.setDeliveryStatus("0");
					message.setMessageId(id);
					message.setTextMessage(video_url);
					message.setMessageType("0");
					cms.mChatData.add(message);
					// The refresh runs on the chat screen's UI thread, and the scroll to the new
					// last index follows 500 ms later.
					cms.runOnUiThread( new Runnable() {
						public void run() {
							cms.mAdapter.notifyDataSetChanged();
							new Handler().postDelayed(new Runnable() {

								@Override
								public void run() {
									cms.recyclerView_chat.scrollToPosition(cms.mChatData.size()-1);
								}
							},500);
						}
					});
				}
			}
		});
		builder.setNeutralButton(R.string.cancle, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				video_url = null;
				dialog.cancel();
			}
		});

		builder.show();
	}

	/**
	 * OK closes this player and hides btn1; Cancel only dismisses.
	 */
	public void CloseDialog(Context context, final View btn1) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context,
				R.style.BroadcastMSGAlertDialog);
		builder.setTitle(R.string.video_closepopup);
		// Set up the buttons
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Close();
						btn1.setVisibility(View.GONE);
					}
				});
		builder.setNegativeButton(R.string.cancle, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.show();
	}

	private class AutoPlayVideoWebViewClient extends WebViewClient {

		// simulates a tap in the middle of the page to start playback
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			// The tap point is the view's centre in its parent's coordinates; for a view at left 0
			// and 1080 px wide, x = 540. Down is stamped 100 ms after downTime and up 2 ms later,
			// both with the touchscreen source.
			long downTime = SystemClock.uptimeMillis();
			int globalx = (view.getLeft() + (view.getWidth() / 2));
			int globaly = (view.getTop() + (view.getHeight() / 2));
			MotionEvent tapEvent = MotionEvent.obtain(downTime,
					downTime + 100, MotionEvent.ACTION_DOWN, globalx, globaly,
					0);
			tapEvent.setSource(InputDevice.SOURCE_TOUCHSCREEN);
			MotionEvent tapEvent2 = MotionEvent.obtain(downTime,
					downTime + 100 + 2, MotionEvent.ACTION_UP, globalx,
					globaly, 0);
			tapEvent2.setSource(InputDevice.SOURCE_TOUCHSCREEN);

			view.dispatchTouchEvent(tapEvent);
			view.dispatchTouchEvent(tapEvent2);
		}
	}

	/**
	 * Read text from the clipboard.
	 */
	public static String readFromClipboard(Context ctx) {
		// Returns an empty string when there is no clip. Before Honeycomb only the old text
		// clipboard is read; later versions convert the first clip item with coerceToText.
		String p = "";
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			// noinspection deprecation
			android.text.ClipboardManager clipboard = (ClipboardManager) ctx
					.getSystemService(Context.CLIPBOARD_SERVICE);
			p = clipboard.getText().toString();
		} else {
			// Gets a handle to the clipboard service.
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) ctx
					.getSystemService(Context.CLIPBOARD_SERVICE);
			ContentResolver cr = ctx.getContentResolver();
			// Gets the clipboard data from the clipboard
			ClipData clip = clipboard.getPrimaryClip();
			String text = null;

			if (clip != null) {
				// Gets the first item from the clipboard data
				ClipData.Item item = clip.getItemAt(0);

				Uri uri = item.getUri();

				if (text == null) {
					text = coerceToText(ctx, item).toString();
				}
				p = text;
			} else
				p = "";
		}
		return p;
	}

	/**
	 * Every path returns a non-null value, which lets readFromClipboard call toString on the
	 * result without a check.
	 */
	public static CharSequence coerceToText(Context context,
			ClipData.Item item) {
		// If this Item has an explicit textual value, simply return that.
		CharSequence text = item.getText();
		if (text != null) {
			return text;
		}

		// If this Item has a URI value, try using that.
		Uri uri = item.getUri();
		if (uri != null) {

			// First see if the URI can be opened as a plain text stream
			// (of any sub-type). If so, this is the best textual
			// representation for it.
			FileInputStream stream = null;
			try {
				// Ask for a stream of the desired type.
				AssetFileDescriptor descr = context.getContentResolver()
						.openTypedAssetFileDescriptor(uri, "text/*", null);
				stream = descr.createInputStream();
				InputStreamReader reader = new InputStreamReader(stream,
						"UTF-8");

				// Got it... copy the stream into a local string and return it.
				StringBuilder builder = new StringBuilder(128);
				// Copies 8192 characters at a time until the reader reports end of stream.
				char[] buffer = new char[8192];
				int len;
				while ((len = reader.read(buffer)) > 0) {
					builder.append(buffer, 0, len);
				}
				return builder.toString();

			} catch (FileNotFoundException e) {
				// Unable to open content URI as text... not really an
				// error, just something to ignore.

			} catch (IOException e) {
				// Something bad has happened.
				Log.w("ClippedData", "Failure loading text", e);
				// The exception text becomes the result, so an I/O failure reaches the caller as
				// ordinary text.
				return e.toString();

			} finally {
				// Runs on success and on both caught exceptions; a failure to close is ignored.
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e) {
					}
				}
			}

			// If we couldn't open the URI as a stream, then the URI itself
			// probably serves fairly well as a textual representation.
			return uri.toString();
		}

		// Finally, if all we have is an Intent, then we can just turn that
		// into text. Not the most user-friendly thing, but it's something.
		Intent intent = item.getIntent();
		if (intent != null) {
			return intent.toUri(Intent.URI_INTENT_SCHEME);
		}

		// Shouldn't get here, but just in case...
		return "";
	}
}
