/*
 * Lets the user edit a name, prefilled from the "UserName" extra, with a panel for emoji that can
 * replace the keyboard. OK returns RESULT_OK with the text under "SetName"; cancel finishes with
 * no result data. The status flag records whether the emoji panel is showing: the smiley button
 * toggles it, a tap on the text field clears it, and back clears it before it leaves the screen.
 */
package com.zalvavik.fudtime.supnew;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.zalvavik.fudtime.ChatModule_Socket.MainActivity;
import com.zalvavik.fudtime.R;

import github.ankushsachdeva.emojicon.EmojiconEditText;

public class EnterURName extends FragmentActivity implements View.OnClickListener {
	
	  EmojiconEditText addName;
	  private Button ok, cancle;
	  FrameLayout emoji;
	  ImageButton happyFace;
	  private boolean status;
	
  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.enter_ur_name);
		
		this.getWindow().setSoftInputMode(               WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		// This call replaces the mode set just above, adding resize so the layout shrinks above
		// the keyboard.
		this.getWindow().setSoftInputMode(               WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		addName = findViewById(R.id.editText_addName);
		addName.setText(getIntent().getStringExtra("UserName"));
		
		ok = findViewById(R.id.okAddName);
		cancle = findViewById(R.id.cancleAddName);
		
		ok.setOnClickListener(this);
		cancle.setOnClickListener(this);
		
		emoji = findViewById(R.id.emojicons);
		happyFace=findViewById(R.id.happyFace);
		setEmojiconFragment(false);

		addName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Tapping the text field hides the emoji panel.
				status = false;
				emoji.setVisibility(View.GONE);
			}
		});

		final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
		happyFace.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// When the panel is showing, the keyboard is toggled back and the panel hidden;
				// otherwise the keyboard is hidden and the panel shown. The flag flips afterwards
				// to match.
				setEmojiconFragment(status);
				if (status)
				{
					inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
					emoji.setVisibility(View.GONE);

				} else {
					inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
					emoji.setVisibility(View.VISIBLE);

				}
				status = !status;
			}
		});
	}
	/**
	 * Commits a transaction with no operations; useSystemDefault is not read.
	 */
	private void setEmojiconFragment(boolean useSystemDefault) {
		getSupportFragmentManager()
				.beginTransaction()
				.commit();
	}
	
	@Override
	public void onClick(View v) {
		
		// The two checks are separate ifs matched on the clicked view's id; only these two buttons
		// use this listener.
		if(v.getId() == R.id.okAddName) {
			Intent returnIntent = new Intent();
			returnIntent.putExtra("SetName", addName.getText().toString());
			setResult(Activity.RESULT_OK, returnIntent);
			finish();
		}
		
		if(v.getId() == R.id.cancleAddName)
			finish();		
	}
	
	
	@Override
	public void onBackPressed() {
		// Back closes an open emoji panel first. Otherwise it goes to the main screen, and
		// CLEAR_TOP finishes any activities above an existing MainActivity instance.
		if (status) {
			 status = !status;
             emoji.setVisibility(View.GONE);
		} 
		else 
		{
		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
		}
	}
}
