/*
 * Lets the signed-in user apply as an agent: the header shows their name, status and circular
 * profile picture from SessionMgr, and three spinners offer country, gender and language. The
 * country spinner is preselected from the user's stored country code. Pressing the validation
 * button checks the e-mail pair and both checkboxes, then passes the chosen values to
 * AppController.RegisterAgent and shows a confirmation dialog that only its OK button closes. The
 * profile picture is loaded twice, once by getBitmapFromurl and once by Glide, and both write into
 * profileImage.
 */
package com.zalvavik.fudtime.supnew;

import com.zalvavik.fudtime.utils.Common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.zalvavik.fudtime.ChatModule_Socket.AppController;
import com.zalvavik.fudtime.R;
import com.zalvavik.fudtime.utils.SessionMgr;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MakeAgent extends BaseActivity implements OnClickListener {
	/**
	 * Set in onCreate and onResume and cleared in onPause, so it is non-null only while this
	 * screen is in the foreground.
	 */
	public static MakeAgent instance;
	private ImageView profileImage;
	private TextView Username, Status;
	Spinner spr_gender,spr_country,spr_language;
	/**
	 * Filled from resource arrays in onCreate; langcodes and gendercodes are read by spinner
	 * position, so each must keep the same order and length as languages and genders.
	 */
	static String[] countries,genders,languages,langcodes,gendercodes;
	AlertDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.makeagent);
		setTitle(getResources().getString(R.string.makemenu));

		instance = this;

		// The checkbox label is HTML, and LinkMovementMethod makes the link inside it tappable
		// without toggling the box.
		Spanned result = Html.fromHtml(Common.TERMS_AND_CONDITIONS_LINK); 
		CheckBox cb = findViewById(R.id.checkBox_terms);
		cb.setText(result);
		cb.setMovementMethod(LinkMovementMethod.getInstance());

		final Typeface custom_font = Typeface.createFromAsset(getAssets(),"fonts/robotoregular.ttf");
		
		// An activity with no action bar returns null here, and the catch keeps onCreate running
		// in that case.
		try {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (NullPointerException e1) {
			e1.printStackTrace();
		}

		SessionMgr sessionMgr = SessionMgr.getInstance(this);
		String mycc = sessionMgr.getCountryCodeOfCurrentUser();
		
		String mypic = sessionMgr.getUserProfilePic();
		Log.d("Mira Image Url", sessionMgr.getUserProfilePic() + " " + mypic); 

		// onPostExecute is posted to the main thread and can only run after onCreate returns, so
		// profileImage has been assigned by then.
		if (mypic != null && !mypic.isEmpty()) {
			new getBitmapFromurl().execute(mypic);
		}
		// Get profile views from the header
		ViewGroup header = findViewById(R.id.profile);
		Username = header.findViewById(R.id.username);
		Status = header.findViewById(R.id.userstatus);
		
		Username.setTypeface(custom_font);
		Status.setTypeface(custom_font);


		// If the stored status is empty, the status view keeps its text from the layout.
		if(!SessionMgr.getInstance(this).getcurrentUserstatus().isEmpty()){
			Status.setText(SessionMgr.getInstance(this).getcurrentUserstatus());
		}

		Username.setText(SessionMgr.getInstance(this).getnameOfCurrentUser()); // Current user name
		profileImage = header.findViewById(R.id.userprofile);
		

		
		// Load profile pic for the current user 
		String pic = SessionMgr.getInstance(this).getUserProfilePic();
		// The placeholder shows until the download finishes; setResource then wraps the bitmap in
		// a circular drawable.
		if (pic != null && !pic.isEmpty()) {
			Glide.with(MakeAgent.this).load(pic).asBitmap()
					.fitCenter()
					.placeholder(R.mipmap.chat_attachment_profile_default_image_frame)
					.into(new BitmapImageViewTarget(profileImage) {
						@Override
						protected void setResource(Bitmap resource) {
							RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory
									.create(MakeAgent.this.getResources(),
											resource);
							circularBitmapDrawable.setCircular(true);
							profileImage.setImageDrawable(circularBitmapDrawable);
						}
					});
		}


		// load spinner entries
		Resources res = getApplicationContext().getResources();
		countries = res.getStringArray(R.array.country_list);
		genders = res.getStringArray(R.array.genders_list);
		languages = res.getStringArray(R.array.languages_list);
		langcodes = res.getStringArray(R.array.language_codes);
		gendercodes = res.getStringArray(R.array.genders_codes);


		// find the spinners
		spr_country = findViewById(R.id.spinner_country);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, countries);
		spr_country.setAdapter(adapter);

		// choose automatically the country
		String[] cclist = res.getStringArray(R.array.country_code);
		// country_code must line up index by index with country_list. The loop does not break, so
		// the last matching index wins. If nothing matches, including when mycc is null, the
		// spinner stays on its first entry.
		for (int i = 0; i < cclist.length; i++)
		{
			if (cclist[i].equals(mycc))
			{
				spr_country.setSelection(i);
			}
		}

		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, genders);
		spr_gender = findViewById(R.id.spinner_gender);
		spr_gender.setAdapter(adapter1);

		ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, languages);
		spr_language = findViewById(R.id.spinner_language);
		spr_language.setAdapter(adapter2);

		// set validation button
		findViewById(R.id.button_validation).setOnClickListener(this);
	}


	@Override
	protected void onPause() {
		super.onPause();
		// Clearing the static reference here means outside code that reads instance sees null
		// whenever this screen is paused.
		instance = null;
	}


	@Override
	protected void onResume() {
		super.onResume();
		instance = this;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId())
		{

		case R.id.button_validation:
		{

			// check E-mail
			EditText em1 = findViewById(R.id.email1);
			EditText em2 = findViewById(R.id.email2);
			if (em1.getText().toString().length() < 5 || !(em1.getText().toString().contains("@")) || !(em1.getText().toString().contains("."))) 
			{	
				Toast.makeText(this, R.string.error_email, Toast.LENGTH_SHORT).show();
				return;
			}
			// The confirmation must match exactly, including case and spaces, or registration
			// stops here.
			if (!em1.getText().toString().equals(em2.getText().toString())) 
			{
				Toast.makeText(this, R.string.error_email2, Toast.LENGTH_SHORT).show();
				return;
			}

			// check terms
			CheckBox cb = findViewById(R.id.checkBox_terms);
			if (!cb.isChecked()) 
			{
				Toast.makeText(this, R.string.error_terms, Toast.LENGTH_SHORT).show();
				return;
			}

			CheckBox cb1 = findViewById(R.id.checkBox_18);
			if (!cb1.isChecked()) 
			{
				Toast.makeText(this, R.string.error_18, Toast.LENGTH_SHORT).show();
				return;
			}

			// Sends the country's display name rather than its code and a fixed "18" for age. The
			// language and gender codes are taken by spinner position from the parallel code
			// arrays.
			AppController.getInstance().RegisterAgent(em1.getText().toString(),spr_country.getSelectedItem().toString(),"18", langcodes[spr_language.getSelectedItemPosition()],gendercodes[spr_gender.getSelectedItemPosition()]);

			// RegisterAgent has already been called before this block. Any exception while
			// building or showing the dialog, or while hiding the keyboard, is caught and ignored.
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(MakeAgent.this);
				builder.setMessage(R.string.makeagent_dialog) 
				.setTitle(R.string.makeagent_title) 
				.setCancelable(false)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) 
					{
						dialog.cancel();
						dialog.dismiss();
					}
				});	

				dialog = builder.create();
				dialog.show();

				// hide keyboard
				View view = MakeAgent.this.getCurrentFocus(); 
				if (view != null) 
				{ 
					InputMethodManager imm = (InputMethodManager) MakeAgent.this.getSystemService(Context.INPUT_METHOD_SERVICE); 
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0); 
				}
			
			} catch (Exception e) {
			
			}


			break;
		}
		default:
			break;
		}
	}

	/**
	 * Returns a square bitmap whose side is the source width. A 200x300 input gives a 200x200
	 * output that holds the circle cut from the top 200 rows.
	 */
	public static Bitmap getCircleBitmap(Bitmap bitmap) {

		final Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getWidth(), Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(output);

		final int color = Color.RED;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getWidth());
		final RectF rectF = new RectF(rect);

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawOval(rectF, paint);

		// SRC_IN keeps source pixels only where the red oval was drawn, so everything outside the
		// circle stays transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		// The input bitmap is recycled, so callers must not use it after this call.
		bitmap.recycle();
		return output;
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
		// Sets the exit animation for this screen as it closes.
		overridePendingTransition(R.anim.right_in, R.anim.left_out);
	}
	/**
	 * Downloads the image at params[0] off the main thread and decodes it into a Bitmap.
	 */
	private class getBitmapFromurl extends AsyncTask<String, Void, Bitmap>{

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap bitmap;
			try {

				URL img_value = new URL(params[0]);
				HttpURLConnection urlcon = (HttpURLConnection) img_value.openConnection();
				urlcon.setDoInput(true);
				urlcon.connect();
				InputStream in = urlcon.getInputStream();
				bitmap = BitmapFactory.decodeStream(in);

				in.close();

			} catch (Exception e) {
				// Any failure, whether a bad URL, a network error or an I/O error, leads to a null
				// result, which onPostExecute ignores.
				Log.e("Error", e.getMessage());
				e.printStackTrace();
				bitmap = null ;
			}

			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);

			// A null result, from a failed download or an undecodable image, leaves the current
			// picture as it is.
			if(result != null){
				Bitmap circularImage = MakeAgent.getCircleBitmap(result);
				profileImage.setImageBitmap(circularImage);
			}
		}

	}

}
